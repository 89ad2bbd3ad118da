/*
 * Forwards clicks and drags to a settable selection handler. On release, a drag longer than 200 ms
 * that moves at least 2 pixels on both axes goes to the handler as a multiple selection if it
 * accepts those; anything else is a single selection. The surface is then rendered once.
 */
package inferno.vis.tools;

import java.awt.event.MouseEvent;

/**
 * Defines the basic selection tool.
 */
public class SelectionTool extends CursorTool {

  private ISelectionHandler d_handler;

  public SelectionTool(IToolController mv) {
    super(mv);
  }

  public void activate() {
    super.activate();
    // Snapping is switched back on at every activation, so an earlier setSnappingEnabled(false)
    // does not carry over.
    setSnappingEnabled(true);
  }

  public void cancel() {
    if (d_handler != null) {
      d_handler.cancel();
    }
    super.cancel();
  }

  public void setHandler(ISelectionHandler handler) {
    d_handler = handler;
  }

  public ISelectionHandler getHandler() {
    return d_handler;
  }

  @Override
  public boolean showDragGuides() {
    // With no handler the guides still show; with one, only if it accepts multiple selections.
    return d_handler == null || d_handler.canHandleMultiple();
  }

  protected boolean useQuickRepaint() {
    return true;
  }

  public void mousePressed(MouseEvent e) {
    super.mousePressed(e);
  }

  /**
   * Passes the single or multiple selection to the handler, then repaints the surface.
   */
  public void mouseReleased(MouseEvent evt) {
    // Repainting is held back here so the surface renders once, after the handler has acted.
    super.mouseReleased(evt, false);

    if (d_handler != null && getInitialSnappedPos() != null) {
      if (d_handler != null && d_handler.canHandleMultiple() && dragAboveTolerance(TOLMODE_X_AND_Y)) {
        d_handler.handleSelectionMultiple(this, evt, getView(), getInitialSnappedPos(), getCurrentSnappedPos(), getP0(), getP1());
      }
      else {
        d_handler.handleSelectionSingle(this, evt, getView(), getCurrentSnappedPos(), getP1());
      }

      repaintSurface();
    }
    else {
      repaintSurface();
    }
  }
}
