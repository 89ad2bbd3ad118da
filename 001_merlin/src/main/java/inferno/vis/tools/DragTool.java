/*
 * Pans the camera by dragging with the primary mouse button, and treats a press and release
 * without a real drag as a single selection sent to the handler. A press stores the world point
 * under the mouse at the screen depth of the camera distance; each drag step moves the camera by
 * the offset from the current constrained point back to that point, then repaints.
 */
package inferno.vis.tools;

import java.awt.Image;
import java.awt.Point;
import java.awt.Toolkit;
import java.awt.event.MouseEvent;

import javax.swing.ImageIcon;
import javax.vecmath.Point2d;
import javax.vecmath.Point3d;
import javax.vecmath.Vector3d;

import melvotra.scene3d.nativebuffered.Camera;

public class DragTool extends CursorTool {

  /**
   * Drag anchor in world coordinates, assigned only on a primary-button press.
   */
  private Point3d d_dragLast;
  private ISelectionHandler d_selHandler;

  public DragTool(IToolController mv, ISelectionHandler selHandler) {
    super(mv);

    Image im = new ImageIcon(ClassLoader.getSystemResource("melvotra/gui/graphics/DRAG.gif")).getImage();
    setToolCursor(Toolkit.getDefaultToolkit().createCustomCursor(im, new Point(15, 15), "Drag"));
    d_selHandler = selHandler;
  }

  @Override
  public boolean shouldSnap() {
    return false;
  }

  /**
   * Left empty so that setPointerVisible never swaps the drag cursor for the system or invisible
   * cursor.
   */
  protected void updateMouseProps() {
  }

  public void mousePressed(MouseEvent evt) {
    super.mousePressed(evt);
    if (getPressedButton() != MouseEvent.BUTTON1) {
      return;
    }

    Camera cam = getView().getCamera();
    double zVal = cam.calcScreenZValue(cam.getDistance());

    Point2d tmpPt = getView().windowScreenToViewScreen(evt.getPoint());

    d_dragLast = getView().screenToWorld(new Point3d(tmpPt.x, tmpPt.y, zVal));
  }

  public void mouseDragged(MouseEvent evt) {
    updateCurrentEvent(evt);
    // The current event is recorded before this check so that P1 stays current for the tolerance
    // test at release, even for other buttons.
    if (getPressedButton() != MouseEvent.BUTTON1) {
      return;
    }

    Point2d tmpPt = getView().windowScreenToViewScreen(evt.getPoint());
    Point3d tmpPt3D = getView().screenToWorld(new Point3d(tmpPt.x, tmpPt.y, 0.0));

    Point3d part2 = getView().constrainPointToView(d_dragLast, tmpPt3D);

    Vector3d dragVec = new Vector3d();
    dragVec.sub(d_dragLast, part2);
    getView().getCamera().translateWorld(dragVec, true);

    getView().getSurface().repaint();

  }

  public void mouseReleased(MouseEvent evt) {
    super.mouseReleased(evt);
    // A release counts as a click when at most 200 ms passed since the press or neither screen
    // axis moved 2 pixels.
    if (!dragAboveTolerance(TOLMODE_X_OR_Y) && d_selHandler != null) {
      d_selHandler.handleSelectionSingle(this, evt, getView(), getCurrentSnappedPos(), getP1());
    }
  }

  /**
   * Plain mouse movement is ignored
   */
  public void mouseMoved(MouseEvent evt) {
  }

  @Override
  public String getStatusMessage() {
    return " ";
  }

  @Override
  protected boolean isDrawable() {
    return false;
  }
}
