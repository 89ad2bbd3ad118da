package melvotra.geometry;

import java.io.Serializable;

import javax.vecmath.Point3d;

/**
 * Planar convex polygon with its plane (normal by the points' counter-clockwise order).
 */
public class ConvexPolygon implements Serializable {
	private static final long serialVersionUID = 1L;

	public final Point3d[] d_points;
	public final Plane3d d_plane;

	public ConvexPolygon(Point3d[] points) {
		d_points = points;
		d_plane = new Plane3d(points);
	}
}
