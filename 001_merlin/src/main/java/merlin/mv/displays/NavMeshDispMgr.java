/*
 * Manages one EgressCompDisp per egress component on top of AMerlinDispMgr, which hands out
 * displays through createDisplay and getDisplays. It keeps a shared color-by mode. New displays
 * receive that mode when they are created, and existing ones receive it when the mode changes.
 * When a color scheme change arrives, every display is refreshed.
 */
package merlin.mv.displays;

import java.awt.Color;
import java.util.Collection;

import merlin.data.Composite;
import merlin.data.IEgressComp;
import merlin.data.MerlinData;
import merlin.mv.ModelScene;
import merlin.mv.displays.scenefinders.DefSceneFinder;

import melvotra.gui.colorscheme.ColorChangedEvent;
import melvotra.gui.colorscheme.ColorChangedListener;

public class NavMeshDispMgr extends AMerlinDispMgr<IEgressComp, EgressCompDisp> implements ColorChangedListener {
	// TODO pull these colors out to config
	public static final Color FLOOR_COLOR = new Color(0.7f, 0.7f, 0.9f, 1);
	public static final Color GOAL_COLOR = new Color(50, 255, 50);
	public static final Color STAIR_COLOR = new Color(0.9f, 0.7f, 0.6f, 1);
	public static final Color DOORWAY_COLOR = new Color(0.9f, 0.7f, 0, 1);
	private final MerlinData d_data;
	private int d_colorByType = EgressCompDisp.COLORBY_SET_COLOR;

	public NavMeshDispMgr(MerlinData mdl, ModelScene sc) {
		// Scene lookup goes through a DefSceneFinder that wraps the given scene.
		super(mdl, new DefSceneFinder<>(sc));
		d_data = mdl;
	}

	protected Collection<? extends IEgressComp> getAllObjs(Composite c) {
		return null;
	}

	@Override
	public void colorChanged(ColorChangedEvent e) {
		for (EgressCompDisp i : getDisplays()) {
			i.update();
		}
	}

	/**
	 * An unchanged mode returns early, so no display is touched. Otherwise each existing display
	 * gets the new mode before its update, so it redraws with that mode.
	 */
	public void setColorByType(int colorByType) {
		if (colorByType == d_colorByType) return;
		d_colorByType = colorByType;
		for (EgressCompDisp i : getDisplays()) {
			i.setColorByType(d_colorByType);
			i.update();
		}
	}

	@Override
	protected EgressCompDisp createDisplay(IEgressComp t) {
		return new EgressCompDisp(t, d_colorByType);
	}

	@Override
	protected void addDisplays(ModelScene sc, Collection<EgressCompDisp> props) {
		sc.addSceneObjects(props);
	}

	@Override
	protected void removeDisplays(ModelScene sc, Collection<EgressCompDisp> props) {
		sc.removeSceneObjects(props);
	}

	@Override
	protected Class<IEgressComp> getType() {
		return IEgressComp.class;
	}
}
