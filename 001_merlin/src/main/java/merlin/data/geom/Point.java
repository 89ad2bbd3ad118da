/*
 * A single-vertex geometry: the inherited point array holds one point, read at index 0 before or
 * after the transform, and search uses the transformed point.
 */
package merlin.data.geom;

import java.io.Serializable;

import javax.vecmath.Point3d;

import merlin.geom.IGeomSource;
import merlin.geom.PointSearch;
import merlin.geom.SearchGeomCollector;

public class Point extends Geom3D implements Serializable {
  static final long serialVersionUID = 1L;

  public Point(Point3d point) {
    super(point);
  }
  
  public boolean equals(Object that) {
    // Equality also requires the other object to be a Point.
    return that instanceof Point && super.equals(that);
  }
  
  public Point3d getXformedPoint() {
    return getXformedPoints()[0];
  }

  public Point3d getUnXformedPoint() {
    return getUnXformedPoints()[0];
  }
  
  @Override
  public void getSearchGeom(IGeomSource source, SearchGeomCollector searchGeom, long searchFlags) {
    searchGeom.add(new PointSearch(source, getXformedPoint()));
  }
}
