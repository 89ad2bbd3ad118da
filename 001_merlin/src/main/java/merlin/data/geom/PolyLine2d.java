/*
 * Builds a 2D outline by appending lines, bulge-defined circular arcs and closures to a
 * Path2D.Double held as the shape. Every edit except moveTo raises changedEvt.
 */
package merlin.data.geom;

import java.awt.geom.AffineTransform;
import java.awt.geom.Path2D;
import java.awt.geom.PathIterator;
import java.awt.geom.Point2D;

import javax.vecmath.Point2d;

/** a class to support creation of a Path2D.Double */
public class PolyLine2d extends GeneralShape {
  private static final long serialVersionUID = 1L;

  public PolyLine2d() {
    super(new Path2D.Double());
  }
  
  public PolyLine2d(Path2D.Double path) {
    super(path);
  }

  public boolean equals(Object that) {
    return that instanceof PolyLine2d && super.equals(that);
  }

  public Path2D.Double getPath() {
    return (Path2D.Double) getShape();
  }
  
  public void moveTo(Point2d xy) {
    getPath().moveTo(xy.x, xy.y);
  }
  
  public void lineTo(Point2d xy) {
    getPath().lineTo(xy.x, xy.y);
    changedEvt();
  }
  
  public void bulgeTo(Point2d endPt, double bulge) {
    // Needs a current point, so moveTo must come first; on an empty path getCurrentPoint returns
    // null and this throws. The arc is mapped into plane coordinates and appended with connect set
    // to true, so its opening move becomes a line that joins the existing path.
    Path2D.Double path = getPath();
    Point2D priorPointd = path.getCurrentPoint();
    Point2d priorPoint = new Point2d(priorPointd.getX(), priorPointd.getY());
    CircularArc arc = new CircularArc(priorPoint, endPt, bulge);
    AffineTransform arcToWorld = arc.getLocalToPlaneXform(); 
    PathIterator arcpi = arc.getShape().getPathIterator(arcToWorld);
    path.append(arcpi, true);
    changedEvt();
  }
  
  public void close() {
    getPath().closePath();
    changedEvt();
  }
  
  public void clear() {
    getPath().reset();
    changedEvt();
  }
}
