/*
 * Combines a selection tool with drag, zoom and rotate child tools into one cursor tool, and picks
 * the active child from the modifier keys. A mouse press goes to the drag, zoom and rotate tools.
 * During a left-button drag, Alt selects zoom, Shift selects drag and no modifier selects rotate.
 * When a release follows a press with almost no movement, it is replayed as a click on the
 * selection tool unless Shift is held. Guide, pointer and view settings on this tool are copied to
 * each non-null child, and d_dragging stops key presses from switching tools while a button is
 * down.
 */
package inferno.vis.tools;

import java.awt.Cursor;
import java.awt.event.KeyEvent;
import java.awt.event.MouseEvent;

import melvotra.scene3d.nativebuffered.View;

public class ViewCompositeTool extends CursorTool {

	private final CursorTool d_dragTool;
	private final SelectionTool d_selectionTool;
	private final CursorTool d_zoomTool;
	private final CursorTool d_rotateTool;

	private CursorTool d_currentTool;
	private boolean d_dragging = false;

	public ViewCompositeTool(
			IToolController toolController,
			SelectionTool selectionTool,
			CursorTool dragTool,
			CursorTool zoomTool,
			CursorTool rotateTool)
	{
		super(toolController);
		d_dragTool = dragTool;
		d_selectionTool = selectionTool;
		d_zoomTool = zoomTool;
		d_rotateTool = rotateTool;
		
		// Copies this tool's settings into the children at construction, so they start with the
		// same guide, pointer and view state.
		updateAllToolSettings();
		
		// Starts with no active child, which also sets the default cursor.
		setCurrentTool(null);
	}

	public SelectionTool getSelectionTool() {
		return d_selectionTool;
	}
	
	@Override
	public boolean shouldSnap() {
		return false;
	}

	@Override
	protected void updateMouseProps() {

	}

	/**
	 * True when Shift is held, going by the extended modifier mask.
	 */
	private boolean dragKeyPressed(int modifiers) {
		return (modifiers & KeyEvent.SHIFT_DOWN_MASK) == KeyEvent.SHIFT_DOWN_MASK;
	}
	
	private boolean zoomKeyPressed(int modifiers) {
		return (modifiers & KeyEvent.ALT_DOWN_MASK) == KeyEvent.ALT_DOWN_MASK;
	}

	@Override
	public void keyPressed(KeyEvent event) {
		// While a button is down, the child chosen by mouseDragged is kept, whatever keys are
		// pressed.
		if (isDragging()) {
			return;
		}

		int modifiers = event.getModifiersEx();

		if (dragKeyPressed(modifiers)) {
			setCurrentTool(d_dragTool);
		}
	}


	@Override
	public void keyReleased(KeyEvent event) {
		if (isDragging()) {
			return;
		}

		// Releasing any key, not only Shift, drops the active child and restores the default
		// cursor.
		setCurrentTool(null);
	}

	@Override
	public void mousePressed(MouseEvent event) {
		super.mousePressed(event);
		
		d_dragging = true;

		// The drag, zoom and rotate tools are called here without null checks, so they must be
		// non-null.
		d_dragTool.mousePressed(event);
		d_zoomTool.mousePressed(event);
		d_rotateTool.mousePressed(event);
	}

	@Override
	public void mouseMoved(MouseEvent event) {
	}

	@Override
	public void mouseDragged(MouseEvent event) {

		updateCurrentEvent(event);

		// Only left-button drags do anything; drags with other buttons are ignored.
		if (getPressedButton() != MouseEvent.BUTTON1) {
			return;
		}

		int modifiers = event.getModifiersEx();
		
		CursorTool newTool;

		// Alt is checked before Shift, so Alt+Shift zooms.
		if (zoomKeyPressed(modifiers)) {
			newTool = d_zoomTool;
		} else if (dragKeyPressed(modifiers)) {
			newTool = d_dragTool;
		} else {
			newTool = d_rotateTool;
		}

		if (newTool != d_currentTool) {
			setCurrentTool(newTool);
			// Replaying the press makes the new child start its drag at the current point. For
			// ZoomTool this resets its last y, so the view does not jump.
			d_currentTool.mousePressed(event);
		}

		d_currentTool.mouseDragged(event);
	}

	@Override
	public void mouseReleased(MouseEvent event) {
		super.mouseReleased(event);
		
		d_dragging = false;

		// Kept in a local because setCurrentTool(null) below clears the field.
		CursorTool currentTool = d_currentTool;

		if (currentTool != null) {
			currentTool.mouseReleased(event);
		}

		//this will cause the onscreen mouse guides to be cleared
		setCurrentTool(null);

		//if no drag then handle a select event here...
		if (!dragAboveTolerance(TOLMODE_X_OR_Y) && currentTool != d_selectionTool) {
			// A Shift click with no movement returns here, skipping the selection and the repaint
			// below.
			if (dragKeyPressed(event.getModifiersEx())) {
				return;
			}

			// Sending press and then release with the same event makes the selection tool handle a
			// click at this point.
			if (d_selectionTool != null) {
				d_selectionTool.mousePressed(event);
				d_selectionTool.mouseReleased(event);
			}

		}

		//need this now (since no mouseMove event having happened yet)
		markNativeDirty();
		repaintSurface();

	}

	@Override
	public boolean isDragging() {
		return d_dragging;
	}

	/**
	 * A null tool means no active child and the default arrow cursor; either way the cursor is
	 * shown again.
	 */
	public void setCurrentTool(CursorTool currentTool) {
		d_currentTool = currentTool;

		if (d_currentTool != null) {
			setToolCursor(d_currentTool.getToolCursor());
		} else {
			setToolCursor(new Cursor(Cursor.DEFAULT_CURSOR));
		}

		showToolCursor();
	}

	////////////////////////////////
	//override parent methods to 
	//copy settings to all child tools
	//
	private void updateAllToolSettings()
	{
		updateToolSettings(d_dragTool);
		updateToolSettings(d_selectionTool);
		updateToolSettings(d_zoomTool);
		updateToolSettings(d_rotateTool);
	}
	
	/**
	 * Null children are skipped; the selection tool is also null-checked in mouseReleased.
	 */
	private void updateToolSettings(CursorTool tool) 
	{
		if (tool != null)
		{
			tool.setGuidesVisible(areGuidesVisible());		
			tool.setPointerVisible(isPointerVisible());
			tool.setView(getView());
		}
	}
	
	@Override
	public void setGuidesVisible(boolean visible)
	{
		super.setGuidesVisible(visible);
		// Each setter updates this tool first and then pushes the new value to every child.
		updateAllToolSettings();
	}

	@Override
	public void setPointerVisible(boolean visible)
	{
		super.setPointerVisible(visible);
		updateAllToolSettings();
	}

	@Override
	public void setView(View view) 
	{
		super.setView(view);
		updateAllToolSettings();
	}


	@Override
	public boolean showDragGuides() {
		// Guides and drawing come from the active child; with no child, neither is shown.
		if (d_currentTool != null) {
			return d_currentTool.showDragGuides();
		}

		return false;
	}

	@Override
	protected boolean isDrawable() {
		if (d_currentTool != null) {
			return d_currentTool.isDrawable();
		}

		return false;
	}



}
