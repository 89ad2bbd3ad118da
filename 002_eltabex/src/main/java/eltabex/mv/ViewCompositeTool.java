/*
 * Gives one view tool whose mouse drags pan, zoom or orbit, depending on the modifiers held. Shift
 * chooses panning (the drag tool), Alt chooses zooming, and anything else orbits; the choice is
 * made again on each drag event. A press is forwarded to all three navigation tools, and a click
 * without Shift is forwarded to the optional selection tool as a press/release pair. Every
 * settings change on this tool is copied to each sub-tool, so they all share one view, snapper and
 * visibility flags. Key events are ignored while a drag is in progress.
 */
package eltabex.mv;

import java.awt.Component;
import java.awt.event.KeyEvent;
import java.awt.event.MouseEvent;

import eltabex.mv.snappers.Snapper;

import melvotra.gui.colorscheme.ColorMgr;
import melvotra.gui.guiStatusMessage;
import melvotra.scene3d.nativebuffered.QuickSaveRestoreLayer;
import melvotra.scene3d.nativebuffered.View;

public class ViewCompositeTool extends CursorTool {
  private final DragTool d_dragTool;
  private final SelectionTool d_selectionTool;
  private final ZoomTool d_zoomTool;
  private final OrbitTool d_rotateTool;
  /**
   * The sub-tool that receives drag events and supplies the cursor and drawability; null when no
   * drag or Shift key is active.
   */
  private CursorTool d_currentTool;

  /**
   * True from mouse press to mouse release; key events consult it so they cannot switch tools in
   * the middle of a drag.
   */
  private boolean d_dragging = false;



  public ViewCompositeTool( Component attachedComponent, QuickSaveRestoreLayer qsr, ColorMgr colorManager, guiStatusMessage statusMessage,
                            SelectionTool selectionTool,
                            DragTool dragTool,
                            ZoomTool zoomTool,
                            OrbitTool rotateTool
                            ) {
    super( attachedComponent, qsr, colorManager, statusMessage);

    // Any navigation tool passed as null is replaced by a default one, so drag, zoom and orbit are
    // never null. The selection tool may stay null and is checked before each use.
    d_dragTool = dragTool != null ? dragTool : new DragTool( attachedComponent, qsr, colorManager, statusMessage );
    d_selectionTool = selectionTool;
    d_zoomTool = zoomTool != null ? zoomTool : new ZoomTool( attachedComponent, qsr, colorManager, statusMessage );
    d_rotateTool = rotateTool != null ? rotateTool : new OrbitTool( attachedComponent, qsr, colorManager, statusMessage );

    // Sub-tools take their settings before the first use; setCurrentTool(null) then clears the
    // cursor.
    updateAllToolSettings();

    setCurrentTool( null );
  }

  @Override
  public void activate() {
    super.activate();

    if (d_selectionTool != null) {
      d_selectionTool.setPressedKeys(getPressedKeys());
    }
  }

  @Override
  public boolean shouldSnap() {
    return false;
  }

  @Override
  protected void updateMouseProps() {
    //nothing here, we just delegate.
  }

  private boolean dragKeyPressed(int eventModifiers) {
    if ( (eventModifiers & MouseEvent.SHIFT_DOWN_MASK) == MouseEvent.SHIFT_DOWN_MASK ) {
      return true;
    }

    return false;
  }

  private boolean zoomKeyPressed(int eventModifiers) {

    if ((eventModifiers & MouseEvent.ALT_DOWN_MASK) == MouseEvent.ALT_DOWN_MASK) {
      return true;
    }
    return false;
  }

  @Override
  public void keyPressed(KeyEvent e) {
    if ( isDragging() ) {
      return;
    }

    // Shift shows the drag tool's cursor before any press. When the key is released, keyReleased
    // clears the tool again.
    if ( dragKeyPressed(e.getModifiersEx()) ) {
      setCurrentTool( d_dragTool );
    }

    getPressedKeys().keyPressed(e);

  }

  @Override
  public void keyReleased(KeyEvent e) {
    if ( isDragging() ) {
      return;
    }
    setCurrentTool(null);

    getPressedKeys().keyReleased( e );
  }

  @Override
  public void mousePressed(MouseEvent e) {
    super.mousePressed(e);
    d_dragging=true;

    d_dragTool.mousePressed(e);
    // Every navigation tool gets the press, so whichever one the first drag chooses already has
    // its anchor.
    d_zoomTool.mousePressed(e);
    d_rotateTool.mousePressed(e);
  }

  @Override
  public void mouseMoved( MouseEvent e ) {
  }

  @Override
  public void mouseDragged( MouseEvent e ) {
    updateCurrentEvent(e);

    CursorTool newTool;
    // Alt is tested first, so Alt+Shift zooms instead of panning.
    if ( zoomKeyPressed( e.getModifiersEx() ) ) {
      newTool = d_zoomTool;
    } else if ( dragKeyPressed( e.getModifiersEx() ) ) {
      newTool= d_dragTool;
    } else {
      newTool= d_rotateTool;
    }

    // When the modifiers change in the middle of a drag, the new tool gets a press at the current
    // point first. It then measures from here rather than from a stale position.
    if ( newTool != d_currentTool ) {
      setCurrentTool(newTool);
      //Send it a mouse press before the drag.
      d_currentTool.mousePressed(e);
    }

    d_currentTool.mouseDragged(e);
  }

  @Override
  public void mouseReleased( MouseEvent e ) {
    updateCurrentEvent(e);
    d_dragging=false;
    // The tool is cleared even if Shift is still held, so the drag cursor will not show until the
    // next key event.
    setCurrentTool(null);  //If keys are still down, need to restore the right tool here.
  }

  @Override
  public boolean isDragging() {
    //if the dragging flag is not set, we are not dragging.
    return d_dragging;
  }

  @Override
  public void mouseClicked(MouseEvent e) {
    updateCurrentEvent(e);
    // A Shift-click belongs to panning and is not forwarded as a selection.
    if ( dragKeyPressed(e.getModifiersEx()) ) {
      return;
    }

    if (d_selectionTool != null) {
      d_selectionTool.mousePressed( e );
      d_selectionTool.mouseReleased(e);
    }
  }

  public void setCurrentTool( CursorTool tool ) {
    d_currentTool = tool;

    if (d_currentTool != null) {
      setToolCursor(d_currentTool.getToolCursor());
    } else {
      setToolCursor(null);
    }

    showToolCursor();
  }

  private void updateAllToolSettings() {
    updateToolSettings( d_dragTool );
    updateToolSettings( d_selectionTool );
    updateToolSettings( d_zoomTool );
    updateToolSettings( d_rotateTool );
  }

  private void updateToolSettings( CursorTool tool ){
    if ( tool != null ) {
      tool.setGuidesVisible(areGuidesVisible() );
      tool.setPointerVisible( isPointerVisible() );
      tool.setSnapper( getSnapper() );
      tool.setSnappingEnabled( shouldSnap() );
      tool.setView( getView() );
    }
  }

  @Override
  public void setGuidesVisible(boolean visible) {
    super.setGuidesVisible(visible);
    updateAllToolSettings();
  }

  @Override
  public void setPointerVisible(boolean visible) {
    super.setPointerVisible(visible);
    updateAllToolSettings();
  }

  @Override
  public void setSnapper(Snapper snapper) {
    super.setSnapper(snapper);
    updateAllToolSettings();
  }

  @Override
  public void setSnappingEnabled(boolean enabled) {
    super.setSnappingEnabled(enabled);
    updateAllToolSettings();
  }

  @Override
  public void setView(View view) {
    super.setView(view);
    updateAllToolSettings();
  }

  @Override
  protected boolean isDrawable() {
    // Drawing follows the sub-tool in use; with none active there is nothing to draw.
    if ( d_currentTool != null ) {
      return d_currentTool.isDrawable();
    }

    return false;
  }

}
