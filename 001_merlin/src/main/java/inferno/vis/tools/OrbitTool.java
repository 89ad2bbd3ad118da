package inferno.vis.tools;

import java.awt.Image;
import java.awt.Point;
import java.awt.Toolkit;
import java.awt.event.MouseEvent;

import javax.swing.ImageIcon;
import javax.vecmath.Vector3d;

public class OrbitTool extends CursorTool {

  private Vector3d d_vLast;

  public OrbitTool(IToolController mv) {
    super(mv);

    d_vLast = new Vector3d();

    Image im = new ImageIcon(ClassLoader.getSystemResource("merlin/icons/orbit32.png")).getImage();
    setToolCursor(Toolkit.getDefaultToolkit().createCustomCursor(im, new Point(15, 15), "Drag"));
  }

  @Override
  public boolean shouldSnap() {
    return false;
  }

  protected void updateMouseProps() {
  }

  /**
   * Maps the mouse position onto a virtual sphere centered in the view.
   * 
   * @param evt
   * @param vec
   */
  private void turnMEIntoVec(MouseEvent evt, Vector3d vec) {
    // get the mouse position in the window coordinates system (flipping the y axis and sending the origin to the center)
    double x = evt.getX() - getView().getSurface().getWidth() / 2.0;
    double y = -(evt.getY() - getView().getSurface().getHeight() / 2.0);
    // The sphere radius is 0.4 of the surface width; for example, a surface 1000 pixels wide gives
    // 400.
    double radius = getView().getSurface().getWidth() / 2.5;

    // calculate z from the pythagorean theorem for a sphere
    double z;
    // Points on or outside the sphere get z = 0, which avoids the square root of a negative. With
    // radius 400, (300, 0) gives z = √70000 ≈ 264.6.
    if (radius * radius <= (x * x + y * y)) {
      // outside the sphere, z would be undefined
      z = 0;
    }
    else {
      z = Math.sqrt(radius * radius - (x * x + y * y));
    }

    // set the final result vector for returning
    vec.x = x;
    vec.y = y;
    vec.z = z;
  }

  public void mousePressed(MouseEvent evt) {
    super.mousePressed(evt);
    turnMEIntoVec(evt, d_vLast);
  }

  public void mouseReleased(MouseEvent evt) {
  }

  public void mouseMoved(MouseEvent evt) {
  }

  public void mouseDragged(MouseEvent evt) {

    updateCurrentEvent(evt);
    if (getPressedButton() != MouseEvent.BUTTON1) {
      return;
    }

    Vector3d vToSphereCurr = new Vector3d();
    Vector3d vDiff = new Vector3d();
    Vector3d vAxis = new Vector3d();

    turnMEIntoVec(evt, vToSphereCurr);
    vDiff.sub(vToSphereCurr, d_vLast);
    vAxis.cross(d_vLast, vToSphereCurr);

    // get out of here if the cross product is close to (0, 0, 0). That would mean angle too small
    if (vAxis.length() < 0.1)
      return;

    // |a × b| / (|a||b|) is sin θ. It is clamped to [-1, 1] because rounding can push it past 1,
    // and asin would then return NaN. Small moves ignored above leave d_vLast unchanged, so they
    // accumulate.
    double angle = vAxis.length() / (d_vLast.length() * vToSphereCurr.length());

    if (angle > 1) {
      angle = 1;
    }
    else if (angle < -1) {
      angle = -1;
    }

    // |cross product| / (magnitude1 * magnitude2) = sin theta... use Math.asin to isolate theta (in degrees)
    angle = Math.asin(angle) * 180 / 3.1415926;
    vAxis.normalize();
    // The -1.5 factor sets both the direction and the speed of the orbit relative to the pointer
    // motion.
    getView().getCamera().orbit(-1.5 * angle, vAxis.x, vAxis.y, vAxis.z);

    // set the last point equal to current point for use in rotation along next drag step
    d_vLast.set(vToSphereCurr);
    getView().getSurface().repaint();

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
