/*
 * Geometry-editing tool that shares mouse input with a selection tool. While no manipulation runs,
 * presses go to the selection tool, and releases do too unless editing was started or cancelled.
 * Manipulators come from ManipUtil. Each key press outside a manipulation picks the translate tool
 * when Shift is held, the rotate tool when Alt is held, or none.
 */
package eltabex.mv.manipulators;

import java.awt.Component;
import java.awt.event.KeyEvent;
import java.awt.event.MouseEvent;
import java.util.Collection;

import eltabex.Intl;
import eltabex.domain.IGeomSrc;
import eltabex.mv.SelectionTool;

import melvotra.gui.colorscheme.ColorMgr;
import melvotra.gui.guiStatusMessage;
import melvotra.scene3d.nativebuffered.QuickSaveRestoreLayer;

/**
 * Input tool for editing the geometry of IGeomSrc objects; passes mouse input
 * to the selection tool while no manipulation is in progress.
 */
public class GeomManipTool extends AManipulationTool {

	private final RotateTool d_rotTool;
	private final TranslateTool d_transTool;
	private final SelectionTool d_selectionTool;

	/**
	 * Set only by performKeyPressed; null when neither Shift nor Alt is held.
	 */
	private ATransformTool d_currentXFormTool;

	public GeomManipTool(final Component attachedComponent,
			final QuickSaveRestoreLayer qsr, final ColorMgr colorManager,
			final guiStatusMessage statusMessage,
			final ManipulatorManager manipMan, final SelectionTool selTool,
			final RotateTool rt, final TranslateTool tt) {
		super(attachedComponent, qsr, colorManager, statusMessage, manipMan);
		d_selectionTool = selTool;
		d_rotTool = rt;
		d_transTool = tt;
	}

	@Override
	public void activate() {
		super.activate();
		// Hands this tool's pressed keys to the selection tool on every activation.
		d_selectionTool.setPressedKeys(getPressedKeys());
	}

	@Override
	protected String getTaskDesc() {
		return Intl.__("Edit Geometry");
	}

	@Override
	protected boolean showDragGuides() {
		// Drag guides come from the selection tool only when no manipulation is running and none
		// was just cancelled.
		if (d_selectionTool != null && !isManipulating()
				&& !wasEditingCancelled()) {
			return d_selectionTool.showDragGuides();
		}
		return false;
	}

	@Override
	public void mousePressed(final MouseEvent e) {
		super.mousePressed(e);

		// Checked after the base handler has seen the press; during a manipulation the selection
		// tool gets no press.
		if (!isManipulating()) {
			d_selectionTool.mousePressed(e);
		}
	}

	@Override
	public void mouseReleased(final MouseEvent e) {
		// the selection tool gets the release before the manipulation tool does
		if (!isManipulating() && !wasEditingCancelled()
				&& !wasEditingStarted()) {
			d_selectionTool.mouseReleased(e);
		}

		super.mouseReleased(e);
	}

	@Override
	public <T extends IGeomSrc> IManipulator<T> createManipulator(final Collection<? extends T> objects, final Class<T> type) {
		return ManipUtil.createManipulator(objects, type);
	}

	@Override
	protected void performKeyPressed(final KeyEvent e) {
		super.performKeyPressed(e);
		if (isManipulating()) {
			return;
		}

		// Shift is tested first, so it wins when both Shift and Alt are held.
		if ((e.getModifiersEx() & KeyEvent.SHIFT_DOWN_MASK) == KeyEvent.SHIFT_DOWN_MASK) {
			d_currentXFormTool = d_transTool;
		} else if ((e.getModifiersEx() & KeyEvent.ALT_DOWN_MASK) == KeyEvent.ALT_DOWN_MASK) {
			d_currentXFormTool = d_rotTool;
		} else {
			d_currentXFormTool = null;
		}
	}
}
