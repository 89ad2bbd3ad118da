/*
 * Keeps a single triangulated navmesh display in the scene and decides from incoming events when
 * to rebuild it. Events only set a dirty flag. update() then rebuilds while the display is
 * visible, or just drops the cached data while it is hidden, and only a rebuild clears the flag.
 * As a result, turning visibility on rebuilds the mesh before the display is shown.
 */
package merlin.mv.displays;

import java.util.Set;

import merlin.data.IEgressComp;
import merlin.data.MerlinData;
import merlin.mv.ModelScene;

import melvotra.util.EventChannel;
import melvotra.util.Events;
import melvotra.util.Sets;

/**
 * Makes triangles out of polygons to make navmesh visualization easier.
 */
public class NavMeshTriDispMgr implements IMerlinDispMgr {
	private final MerlinData d_data;
	private final NavMeshTriDisplay d_display;
	private boolean d_visible = false;
	private boolean d_dirty = true;

	public NavMeshTriDispMgr(MerlinData mdl, ModelScene sc) {
		d_data = mdl;

		d_display = new NavMeshTriDisplay();
		d_display.setVisible(d_visible);

		sc.addRenderableObjects(d_display);
	}

	public void setVisSel(boolean visible, boolean selected) {
		setVisible(visible);
		setSelected(selected);
	}

	public void setVisible(boolean visible) {
		if (visible == d_visible) return;
		d_visible = visible;
		update();
		d_display.setVisible(d_visible);
	}

	public void setSelected(boolean selected) {
		// nothing
	}

	@Override
	public void update(Events data) {
		for (EventChannel e : data.getAffectedChannels(MerlinData.class)) {
			if (e.containsChange(MerlinData.MESH_CHANGED)) {
				d_dirty = true;
				break;
			}
		}
		// Adding or removing egress components, or any change to them other than selection, marks
		// the mesh dirty; pure selection changes leave the flag as it was.
		for (EventChannel e : data.getAffectedChannels(IEgressComp.class)) {
			if (!e.getAddedObjs().isEmpty() || !e.getRemovedObjs().isEmpty()) {
				// structure changed
				d_dirty = true;
			} else if (!e.areChangesExclusiveTo(Sets.fromArrayIHS(MerlinData.SELECTION_CHANGED))) {
				// anything other than selection and structure changed
				d_dirty = true;
			}
		}
		update();
	}

	/**
	 * A hidden display keeps d_dirty set after its data is reset, so it is rebuilt when it next
	 * becomes visible.
	 */
	public void update() {
		if (d_dirty) {
			if (d_visible) {
				// recalc the tri display
				regenerateDisplay();
			} else {
				// delete the tri display's cache
				d_display.resetData();
			}
		}
	}

	private void regenerateDisplay() {
		d_display.regenerateDisplay(d_data);
		d_dirty = false;
	}

	public Object getSelectionObj() {
		return null;
	}
}
