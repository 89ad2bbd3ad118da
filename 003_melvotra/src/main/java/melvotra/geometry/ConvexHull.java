package melvotra.geometry;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.vecmath.Point3d;
import javax.vecmath.Vector3d;

/**
 * Convex region bounded by planes whose normals point outward: a point is inside when its dot with every
 * plane is at most 0. No planes means all of space.
 */
public class ConvexHull implements Serializable {
	private static final long serialVersionUID = 1L;

	/** Contains no point: z <= -1 and z >= 1. */
	public static final ConvexHull ACCEPT_NONE = new ConvexHull(
			new ArrayList<Plane3d>(Arrays.asList(new Plane3d(0, 0, 1, 1), new Plane3d(0, 0, -1, 1))));

	protected Plane3d[] d_planes;

	public ConvexHull(ArrayList<Plane3d> planes) {
		d_planes = planes.toArray(new Plane3d[planes.size()]);
	}

	protected ConvexHull() {
	}

	public Plane3d[] getPlanes() {
		return d_planes;
	}

	public boolean contains(Point3d p) {
		return contains(p, 0);
	}

	public boolean contains(Point3d p, double eps) {
		for (Plane3d pl : d_planes)
			if (pl.dot(p) > eps)
				return false;
		return true;
	}

	/** 0 when the box lies inside, 2 when wholly outside some plane, else 1. */
	public int contains(AABox box) {
		Point3d[] corners = box.getVerts();
		boolean inside = true;
		for (Plane3d pl : d_planes) {
			int out = 0;
			for (Point3d c : corners)
				if (pl.dot(c) > 0)
					out++;
			if (out == corners.length)
				return AABox.OUTSIDE;
			inside &= out == 0;
		}
		return inside ? AABox.INSIDE : AABox.INTERSECTING;
	}

	/** True unless the sphere lies wholly outside one of the planes. */
	public boolean containsAtLeastPart(BoundingSphere s) {
		for (Plane3d pl : d_planes)
			if (pl.dot(s.center) > s.radius)
				return false;
		return true;
	}

	/**
	 * The boundary faces, each the hull's part of one plane (within 1e6 of the origin when unbounded),
	 * fanned into quads (a triangle repeats its last corner).
	 */
	public List<Quad3d> getFaces() {
		List<Quad3d> faces = new ArrayList<Quad3d>();
		for (Plane3d pl : d_planes) {
			List<Point3d> poly = new ArrayList<Point3d>();
			java.util.Collections.addAll(poly, square(pl, 1e6));
			for (Plane3d other : d_planes)
				if (other != pl)
					poly = clip(poly, other);
			for (int i = 1; i + 1 < poly.size(); i += 2) {
				Point3d last = i + 2 < poly.size() ? poly.get(i + 2) : poly.get(i + 1);
				faces.add(new Quad3d(poly.get(0), poly.get(i), poly.get(i + 1), last));
			}
		}
		return faces;
	}

	private static Point3d[] square(Plane3d pl, double size) {
		javax.vecmath.Matrix4d lw = Util.getLocalToWorldXform(pl);
		Point3d[] pts = { new Point3d(-size, -size, 0), new Point3d(size, -size, 0), new Point3d(size, size, 0),
				new Point3d(-size, size, 0) };
		Vector3d x = new Vector3d(lw.m00, lw.m10, lw.m20), y = new Vector3d(lw.m01, lw.m11, lw.m21);
		boolean outward = Util3D.cross(x, y).dot(pl.getNormal()) > 0;
		for (Point3d p : pts)
			lw.transform(p);
		if (!outward)
			java.util.Collections.reverse(Arrays.asList(pts));
		return pts;
	}

	/** Sutherland-Hodgman: the part of the polygon on the inner side of the plane. */
	private static List<Point3d> clip(List<Point3d> poly, Plane3d pl) {
		List<Point3d> res = new ArrayList<Point3d>();
		for (int i = 0; i < poly.size(); i++) {
			Point3d a = poly.get(i), b = poly.get((i + 1) % poly.size());
			double da = pl.dot(a), db = pl.dot(b);
			if (da <= 0)
				res.add(a);
			if ((da < 0 && db > 0) || (da > 0 && db < 0))
				res.add(Util3D.linesegPoint(a, b, da / (da - db)));
		}
		return res;
	}
}
