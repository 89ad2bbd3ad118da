/*
 * A 3D polyline of at least two vertices, a minimum checked only when assertions are enabled,
 * offered to search as one line strip through all of its transformed vertices.
 */
package merlin.data.geom;

import java.io.Serializable;
import java.util.List;

import javax.vecmath.Point3d;

import merlin.geom.IGeomSource;
import merlin.geom.LineStripSearch;
import merlin.geom.SearchGeomCollector;

public class PolyLine3d extends Geom3D implements Serializable {
  private static final long serialVersionUID = 1L;

  public PolyLine3d(List<Point3d> points) {
    // Copies the list into an array and delegates to the varargs constructor.
    this(points.toArray(new Point3d[points.size()]));
  }
  
  public PolyLine3d(Point3d... points) {
    super(points);
    assert (points.length >= 2);
  }

  public boolean equals(Object that) {
    return that instanceof PolyLine3d && super.equals(that);
  }

  @Override
  public void getSearchGeom(IGeomSource source, SearchGeomCollector searchGeom, long searchFlags) {
    Point3d[] xformedPoints = getXformedPoints();
    searchGeom.add(new LineStripSearch(source, false, true, xformedPoints));  }

}
