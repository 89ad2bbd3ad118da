/*
 * Keeps one FloorDisplay per floor and decides whether its background image is shown. Displays are
 * updated straight after being added, every display is updated when the ModelImage filter changes,
 * and each Floor event channel adds, updates and removes displays.
 */
package eltabex.mv.displays;

import java.util.Collection;

import eltabex.PyroMod;
import eltabex.domain.Floor;
import eltabex.domain.texture.ModelImage;
import eltabex.mv.ModelScene;
import eltabex.mv.ModelView;

import melvotra.scene3d.nativebuffered.PerspectiveCamera;
import melvotra.util.EventChannel;
import melvotra.util.Events;

public class FloorDisplayManager extends ADisplayManager<Floor, FloorDisplay> {

	/**
	 * May be null, in which case updateDisplay does nothing and displays keep their construction
	 * state.
	 */
	private final ModelView d_mv;

	public FloorDisplayManager(PyroMod mod, ModelScene scene, ModelView mv, DisplayFilter filter) {
		super(mod, scene, Floor.class, filter);
		d_mv = mv;
	}

	@Override
	public FloorDisplay createDisplay(Floor obj) {
		return new FloorDisplay(obj);
	}

	@Override
	protected Class[] getFilterTypes() {
		return new Class[] {ModelImage.class};
	}

	@Override
	protected void filterChanged(DisplayFilter filter, Class type) {
		updateAll();
	}

	@Override
	public void updateDisplay(Floor f, FloorDisplay fd) {
		if (d_mv != null) {
			ModelImage bgImage = fd.getObject().getBgImage();
			// Shown only if the floor has an image and the filter does not hide it.
			boolean bgEnabled = bgImage != null && !isFiltered(bgImage);
			boolean isPersp = getScene().getCamera() instanceof PerspectiveCamera;
			/* in a perspective view every floor's image is shown, otherwise only the current floor's */
			fd.setVisible(bgEnabled && (isPersp || f == d_mv.getCurrentFloor()));
			fd.update();
		}
	}

	@Override
	public void addAll() {
		addDisplays(getMediator().getFloorManager().toCollection());
	}

	@Override
	public void processEvents(Events events, EventResult result) {

		for (EventChannel<? extends Floor> chan : events.getAffectedChannels(Floor.class)) {
			addDisplays(chan.getAddedObjs());
			updateDisplays(chan.getChangedObjs());
			removeDisplays(chan.getRemovedObjs());
		}
	}

	@Override
	public void addDisplays(Collection<? extends Floor> objs) {
		// Updating straight after adding gives new floors their visibility from the filter, the
		// camera and the current floor.
		super.addDisplays(objs);
		updateDisplays(objs);
	}

}
