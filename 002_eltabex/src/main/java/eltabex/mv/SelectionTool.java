/*
 * Picks objects where the mouse is released and hands them to a MouseSelectionLogic. A press
 * remembers the window point. On release, a drag that passes aboveTolerance picks inside the
 * rectangle from that point to the release point, and otherwise a single ray pick is made. In both
 * cases the picked displays are replaced by their selection objects before the array and the
 * pressed keys go to the logic.
 */
package eltabex.mv;

import java.awt.Component;
import java.awt.Point;
import java.awt.event.KeyEvent;
import java.awt.event.MouseEvent;

import eltabex.gui.MouseSelectionLogic;
import eltabex.mv.displays.IObjectDisplay;

import melvotra.gui.colorscheme.ColorMgr;
import melvotra.gui.guiStatusMessage;
import melvotra.scene3d.nativebuffered.QuickSaveRestoreLayer;

/**
 * A tool that picks objects under the mouse and passes them to a MouseSelectionLogic.
 *
 */
public class SelectionTool extends CursorTool
{
	private final Object3DPicker       d_picker;
	private final MouseSelectionLogic  d_selLogic;
	/**
	 * Set on each press and used as the first corner of the rectangle pick.
	 */
	private Point                      d_iniPoint;
	
	
	public SelectionTool(Component attachedComponent, QuickSaveRestoreLayer qsr,
		ColorMgr colorManager, guiStatusMessage statusMessage, Object3DPicker picker,
		MouseSelectionLogic selLogic)
	{
		super(attachedComponent, qsr, colorManager, statusMessage);
		
		d_picker   = picker;
		d_selLogic = selLogic;
	}
	
	
	public boolean showDragGuides() { return true; }

	protected boolean useQuickRepaint() { return true; }
	
	public void mousePressed(MouseEvent e)
	{
		super.mousePressed(e);
		d_iniPoint = e.getPoint();
	}
	
	public void mouseReleased(MouseEvent e)
	{
		super.mouseReleased(e, false);
		// If the press produced no snapped position, the tool only repaints and makes no
		// selection.
		if (getInitialSnappedPos() == null) { repaintSurface(); return; }
		if (aboveTolerance())
			handleSelectionMultiple(e, d_iniPoint, e.getPoint());
		else
			handleSelectionSingle(e);
	}
	
	/**
	 * Holding G while releasing turns on grid selection in both pick kinds.
	 */
	private boolean gridSelEnabled() { return getPressedKeys().isPressed(KeyEvent.VK_G); }
	
	private void handleSelectionSingle(MouseEvent e)
	{
		Object[] hitObjs = d_picker.pickObjects(e.getPoint(), gridSelEnabled());
		getObjectsFromDisplays(hitObjs);
		d_selLogic.handleSelectionSingle(e, getPressedKeys(), hitObjs);
	}
	
	private void handleSelectionMultiple(MouseEvent e, Point p1, Point p2)
	{
		Object[] hitObjs = d_picker.pickObjects(p1, p2, false, gridSelEnabled());
		getObjectsFromDisplays(hitObjs);
		d_selLogic.handleSelectionMultiple(e, getPressedKeys(), hitObjs);
	}
	
	/**
	 * Replaces entries in place and keeps the array length. Entries that are not IObjectDisplay
	 * become null, so the selection logic can receive null elements.
	 */
	private void getObjectsFromDisplays(Object[] objects)
	{
		for (int i=0; i<objects.length; ++i)
		{
			Object obj = objects[i];
			if (obj instanceof IObjectDisplay)
				objects[i] = ((IObjectDisplay)obj).getSelectionObject();
			else
				objects[i] = null;
		}
	}
}
