package melvotra.geometry;

import java.io.Serializable;

import javax.vecmath.Point3d;

/**
 * Planar four-cornered face, e.g. of a Box3d or ConvexHull.
 */
public class Quad3d implements Serializable {
	private static final long serialVersionUID = 1L;

	private final Point3d[] d_pts;
	private final Plane3d d_plane;

	public Quad3d(Point3d p1, Point3d p2, Point3d p3, Point3d p4) {
		d_pts = new Point3d[] { p1, p2, p3, p4 };
		d_plane = new Plane3d(d_pts);
	}

	public Point3d getPoint(int i) {
		return d_pts[i];
	}

	public Plane3d getPlane() {
		return d_plane;
	}
}
