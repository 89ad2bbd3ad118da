/*
 * Polygon geometry exposing ordered vertices and a normal, with transform, optimize and
 * triangulate narrowed to polygon or Mesh results.
 */
package melvotra.geometry.objs;

import javax.vecmath.Matrix4d;
import javax.vecmath.Point3d;
import javax.vecmath.Vector3d;

import melvotra.util.HashPool;

public interface IPolygon extends IGeom {
	int getNumPoints();

	Point3d getPoint(int i);

	public Vector3d getNormal();

	IPolygon transform(Matrix4d xform);

	IPolygon optimize(HashPool<Point3d> pool);

	Mesh triangulate(Matrix4d parentXform, double errorTol);
}
