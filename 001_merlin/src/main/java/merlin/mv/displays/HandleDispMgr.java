package merlin.mv.displays;

import java.awt.Color;
import java.util.ArrayList;
import java.util.IdentityHashMap;
import java.util.Map;
import java.util.Observable;
import java.util.Observer;
import java.util.Set;

import merlin.MerlinApp;
import merlin.data.MerlinData;
import merlin.data.MerlinSelectionModel;
import merlin.manip.HandleCache;
import merlin.manip.HandleManip;
import merlin.manip.IHandle;
import merlin.manip.IManipulatable;
import merlin.mv.ModelScene;

import melvotra.scene3d.nativebuffered.GenericActor;
import melvotra.util.EventChannel;
import melvotra.util.Events;

/**
 * Scene node storage per-manipulatable. Responds to global selection change or manipulator selection change.
 */
public class HandleDispMgr implements Observer {
	private final ModelScene d_scene;
	/**
	 * This is an identity map, so keys are matched by reference. Two equal but distinct
	 * manipulatables each get their own actor. Presence in the map means the handles are being
	 * shown.
	 */
	private final Map<IManipulatable, GenericActor> d_manipActorMap; // owned by this class
	private final HandleManip d_props;
	private IHandle d_selHandle = null; // the locally selected handle, which may not correspond to anything in the manip actor map

	public HandleDispMgr(ModelScene sc, HandleManip hm) {
		d_scene = sc;
		d_manipActorMap = new IdentityHashMap<IManipulatable, GenericActor>();
		d_props = hm;
		d_props.addWeakObserver(this);
	}

	// -------------
	// Observer
	// -------------
	@Override
	public void update(Observable o, Object arg) {
		// Only the first Events entry among the changes is processed.
		for (Object o1 : d_props.getChanges()) {
			if (o1 instanceof Events) {
				update((Events) o1);
				break;
			}
		}
		// Redraw the old handle's object first, then the new one. This turns the old handle blue
		// and the new one yellow.
		if (d_props.aPropChanged(HandleManip.HANDLE_SELECTED)) {
			// update the selected handle
			if (d_selHandle != null) {
				updateDisplay(d_selHandle.getAttachedObj());
			}
			d_selHandle = d_props.getSelectedHandle();
			if (d_selHandle != null) {
				updateDisplay(d_selHandle.getAttachedObj());
			}
		}
	}

	/** Compute our data model and make any updates necessary. */
	public void update(Events events) {
		MerlinSelectionModel sel = MerlinApp.getApp().getData().selection;
		ArrayList<IManipulatable> toAdd = new ArrayList<IManipulatable>(); // need a global selection event or an added event
		ArrayList<IManipulatable> toRemove = new ArrayList<IManipulatable>(); // need a global selection event
		ArrayList<IManipulatable> toUpdate = new ArrayList<IManipulatable>(); // need any change event besides global selection change

		// first build our data model
		for (EventChannel<? extends IManipulatable> ec : events.getAffectedChannels(IManipulatable.class)) {
			for (IManipulatable m : ec.getAddedObjs()) {
				if (sel.isSelected(m)) {
					// new selected object
					toAdd.add(m);
				}
			}
			for (IManipulatable m : ec.getChangedObjs(MerlinData.SELECTION_CHANGED)) {
				// some objects just had their selection changed
				boolean isSel = sel.isSelected(m);
				boolean isInMap = d_manipActorMap.containsKey(m);

				if (isSel && !isInMap) {
					// newly selected object
					toAdd.add(m);
				} else if (!isSel && isInMap) {
					// newly deselected object
					toRemove.add(m);
				}
			}
			for (IManipulatable m : ec.getRemovedObjs()) {
				if (d_manipActorMap.containsKey(m)) {
					// previously selected object
					toRemove.add(m);
				}
			}
			for (IManipulatable m : ec.getChangedNotOfType(MerlinData.SELECTION_CHANGED)) {
				boolean isInMap = d_manipActorMap.containsKey(m);
				if (isInMap) {
					// previously selected object, has other stuff change
					toUpdate.add(m);
				}
			}
		}

		// now fix the display
		for (IManipulatable m : toAdd) {
			// TODO make this less hard coded
			GenericActor ga = new GenericActor();
			ga.setPointSize(7);
			d_manipActorMap.put(m, ga);
			updateDisplay(m, ga);
			// The actor is filled before it joins the scene.
			d_scene.addRenderableObjects(ga);
		}
		for (IManipulatable m : toRemove) {
			GenericActor ga = d_manipActorMap.remove(m);
			assert ga != null;
			d_scene.removeRenderableObjects(ga);
		}
		// Updates run after adds and removes, so only objects still in the map are redrawn.
		for (IManipulatable m : toUpdate) {
			updateDisplay(m);
		}
	}

	private void updateDisplay(IManipulatable m) {
		GenericActor ga = d_manipActorMap.get(m);
		if (ga == null) return; // not being shown
		updateDisplay(m, ga);
	}

	private void updateDisplay(IManipulatable m, GenericActor ga) {
		HandleCache handles = d_props.getHandles(m);
		assert handles != null;
		// Data is rebuilt from scratch: reset, add every handle, then finalize.
		ga.resetData();
		for (IHandle h : handles.getHandles()) {
			// The selected handle is yellow and all others are blue, compared by reference with
			// the manip's current selection.
			Color c = (h == d_props.getSelectedHandle()) ? Color.YELLOW : Color.BLUE;
			ga.addPoint(h.getLocation(), c);
		}
		ga.finalizeData();
	}
}
