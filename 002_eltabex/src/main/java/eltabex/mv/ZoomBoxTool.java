/*
 * Zooms the view so that a rectangle dragged out on screen fills the surface. Moves and drags
 * update the base tool's positions with snapping off, and each one repaints so the drag guides
 * follow the cursor. On release, the two snapped corners set both the zoom centre and the zoom
 * factor.
 */
package eltabex.mv;

import java.awt.Component;
import java.awt.Image;
import java.awt.Point;
import java.awt.Toolkit;
import java.awt.event.MouseEvent;

import javax.swing.ImageIcon;
import javax.vecmath.Point2d;

import eltabex.util.Rectifier;

import melvotra.gui.colorscheme.ColorMgr;
import melvotra.gui.guiStatusMessage;
import melvotra.scene3d.nativebuffered.IRenderSurface;
import melvotra.scene3d.nativebuffered.QuickSaveRestoreLayer;

/**
 * Zoom box tool - zooms the view to fit the box dragged out with the cursor
 *
 */
public class ZoomBoxTool extends CursorTool {

  public ZoomBoxTool(Component attachedComponent,
      QuickSaveRestoreLayer qsr, ColorMgr colorManager,
      guiStatusMessage statusMessage) {
    super(attachedComponent, qsr, colorManager, statusMessage);

    Image img = new ImageIcon(ClassLoader.getSystemResource("melvotra/gui/graphics/ZoomboxCur.gif")).getImage();
    setToolCursor(Toolkit.getDefaultToolkit().createCustomCursor(img, new Point(15, 15), "Zoom"));


  }

  @Override
  public boolean shouldSnap() {
    return false; // zoomBoxes shouldn't attach to points
  }

  @Override
  protected boolean showDragGuides() {
    return true;
  }

  @Override
  protected boolean useQuickRepaint() {
    return true;
  }

  @Override
  protected void updateMouseProps() {
    // do nothing
  }

  @Override
  public void mouseMoved( MouseEvent e ) {
    super.mouseMoved(e, false);

    repaintSurface();
  }

  @Override
  public void mouseDragged( MouseEvent e ) {
    super.mouseDragged( e, false );
    repaintSurface();
  }

  @Override
  public void mouseReleased( MouseEvent e ) {
    super.mouseReleased(e, false);

    Point2d initialPos = getInitialSnappedPos();
    Point2d currentPos = getCurrentSnappedPos();

    // If both corners share an x or a y, the box has zero width or height; dividing by that size
    // below would give an infinite zoom, so only a repaint is done.
    if( initialPos.x == currentPos.x || initialPos.y == currentPos.y ) {
      repaintSurface();
      return;  // the box has no area
    }
    IRenderSurface surface = getView().getSurface();
    Rectifier.rectify(initialPos, currentPos);
    Point2d zoomCenterSc = new Point2d();
    zoomCenterSc.add( currentPos, initialPos );
    // The zoom centre is the midpoint of the box. Example: corners (100,100) and (300,200) give a
    // centre of (200,150).
    zoomCenterSc.scale( 0.5 );

    double dx = (surface.getWidth() - (currentPos.x + initialPos.x))*.5;
    double dy = (surface.getHeight() - (currentPos.y + initialPos.y))*.5;

    // fit the box into the surface along the tighter axis
    double diffx = currentPos.x - initialPos.x;
    double diffy = currentPos.y - initialPos.y;
    double zoomH = surface.getWidth() / diffx;
    double zoomV = surface.getHeight() / diffy;
    // The smaller ratio is used so that the whole box stays visible. Example: an 800x600 surface
    // and a 200x100 box give zoomH=4 and zoomV=6, so the zoom is 4 and the box fills the width.
    double zoom = zoomH <= zoomV ? zoomH : zoomV;

    getView().zoom( zoom, zoomCenterSc );

    repaintSurface();


  }
}
