package eltabex.mv;

import java.awt.Component;
import java.awt.Image;
import java.awt.Point;
import java.awt.Toolkit;
import java.awt.event.MouseEvent;

import javax.swing.ImageIcon;
import javax.vecmath.Point2d;

import melvotra.gui.colorscheme.ColorMgr;
import melvotra.gui.guiStatusMessage;
import melvotra.scene3d.nativebuffered.QuickSaveRestoreLayer;

/**
 * Cursor-style zoom tool - zooms the view as the cursor is dragged vertically
 *
 */
public class ZoomTool extends CursorTool {


  private double d_mouseYLast;
  private Point2d d_zoomLoc;

  public ZoomTool(Component attachedComponent, QuickSaveRestoreLayer qsr, ColorMgr colorManager, guiStatusMessage statusMessage) {
    super(attachedComponent, qsr, colorManager, statusMessage);

    Image img = new ImageIcon(ClassLoader.getSystemResource("melvotra/gui/graphics/Zoom32.gif")).getImage();
    setToolCursor(Toolkit.getDefaultToolkit().createCustomCursor(img, new Point(12, 12), "Zoom"));

  }

  @Override
  public boolean shouldSnap() {
    return false;
  }

  @Override
  protected void updateMouseProps() {

  }

  @Override
  public void mousePressed(MouseEvent e) {
    super.mousePressed(e);
    getView().getCamera();
    d_zoomLoc = getView().windowScreenToViewScreen( e.getPoint() );
    // Keep the press location as the starting y for the first drag delta.
    d_mouseYLast = d_zoomLoc.y;
  }

  @Override
  public void mouseReleased(MouseEvent e) {
  }

  @Override
  public void mouseMoved( MouseEvent e ) {
  }

  @Override
  public void mouseDragged( MouseEvent e ) {
    updateCurrentEvent(e);
    // Without vertical motion there is no zoom and no repaint.
    if( d_mouseYLast == getCurrentSnappedPos().y ) return;

    double mouseYCurr = getCurrentSnappedPos().y;

    double dy = d_mouseYLast - mouseYCurr;

    // use the X span of the viewport to scale the zoom

    // each third of the surface width dragged changes the zoom by a factor of two
    double factor = dy * 3 / getView().getSurface().getWidth();
    // For example, on a 900-pixel-wide surface, moving up 300 pixels gives dy = 300 and a factor
    // of 1/2. Moving down 300 pixels gives a factor of 2.
    factor = 1d/Math.pow( 2, factor);

    getView().zoom( factor );

    // Each drag applies only the change since the previous event.
    d_mouseYLast = mouseYCurr;
    getView().getSurface().repaint();
  }


  @Override
  protected boolean isDrawable() {
    return false;
  }
}
