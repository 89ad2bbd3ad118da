package melvotra.geometry;

import java.util.ArrayList;
import java.util.List;

import javax.vecmath.Matrix4d;
import javax.vecmath.Point2d;
import javax.vecmath.Point3d;
import javax.vecmath.Tuple3d;
import javax.vecmath.Vector3d;

import melvotra.scene3d.Rectifier;

/**
 * Vector, point and polygon helpers in 3-D. Results are new objects unless a method says otherwise.
 */
public class Util3D {

	public static Point3d add(Point3d p, Vector3d v) {
		return new Point3d(p.x + v.x, p.y + v.y, p.z + v.z);
	}

	public static Point3d sub(Point3d p, Vector3d v) {
		return new Point3d(p.x - v.x, p.y - v.y, p.z - v.z);
	}

	public static Vector3d sub(Vector3d a, Vector3d b) {
		return new Vector3d(a.x - b.x, a.y - b.y, a.z - b.z);
	}

	public static Vector3d cross(Vector3d a, Vector3d b) {
		Vector3d c = new Vector3d();
		c.cross(a, b);
		return c;
	}

	public static Vector3d scale(Vector3d v, double s) {
		return new Vector3d(v.x * s, v.y * s, v.z * s);
	}

	public static Vector3d negate(Vector3d v) {
		return new Vector3d(-v.x, -v.y, -v.z);
	}

	/** A unit copy; a zero vector stays zero. */
	public static Vector3d normalize(Vector3d v) {
		Vector3d n = new Vector3d(v);
		if (n.lengthSquared() > 0)
			n.normalize();
		return n;
	}

	public static boolean isVecZero(Vector3d v) {
		return v.x == 0 && v.y == 0 && v.z == 0;
	}

	/** p2 - p1. */
	public static Vector3d vector(Point3d p1, Point3d p2) {
		return new Vector3d(p2.x - p1.x, p2.y - p1.y, p2.z - p1.z);
	}

	/** Unit vector from p1 to p2. */
	public static Vector3d vectorN(Point3d p1, Point3d p2) {
		return normalize(vector(p1, p2));
	}

	public static Point3d getMidPoint(Point3d p1, Point3d p2) {
		return new Point3d((p1.x + p2.x) / 2, (p1.y + p2.y) / 2, (p1.z + p2.z) / 2);
	}

	/** p + t*v. */
	public static Point3d linePoint(Point3d p, Vector3d v, double t) {
		Point3d r = new Point3d();
		linePoint(p, v, t, r);
		return r;
	}

	public static void linePoint(Point3d p, Vector3d v, double t, Point3d out) {
		out.set(p.x + t * v.x, p.y + t * v.y, p.z + t * v.z);
	}

	/** p1 + t*(p2-p1). */
	public static Point3d linesegPoint(Point3d p1, Tuple3d p2, double t) {
		return new Point3d(p1.x + t * (p2.x - p1.x), p1.y + t * (p2.y - p1.y), p1.z + t * (p2.z - p1.z));
	}

	/** Parameter of the point on line p + t*v nearest pt. */
	public static double tOnLine(Point3d p, Vector3d v, Point3d pt) {
		double l2 = v.lengthSquared();
		if (l2 == 0)
			return 0;
		return ((pt.x - p.x) * v.x + (pt.y - p.y) * v.y + (pt.z - p.z) * v.z) / l2;
	}

	/** Parameter (unclamped) of the point on the line through p1, p2 nearest pt, 0 at p1 and 1 at p2. */
	public static double tOnLineSeg(Point3d p1, Tuple3d p2, Tuple3d pt) {
		return tOnLine(p1, new Vector3d(p2.x - p1.x, p2.y - p1.y, p2.z - p1.z), new Point3d(pt));
	}

	/** Length of a curve, summed over 64 chords. */
	static double length(IParametric3D c) {
		double len = 0;
		Point3d prev = c.get(0);
		for (int i = 1; i <= 64; i++) {
			Point3d p = c.get(i / 64.0);
			len += p.distance(prev);
			prev = p;
		}
		return len;
	}

	/** Transforms a point (with translation). */
	public static Point3d xform(Matrix4d m, Point3d p) {
		Point3d r = new Point3d();
		m.transform(p, r);
		return r;
	}

	/** Transforms a direction (no translation). */
	public static Vector3d xform(Matrix4d m, Vector3d v) {
		Vector3d r = new Vector3d();
		m.transform(v, r);
		return r;
	}

	public static Point3d xform(Matrix4d m, Tuple3d t) {
		return xform(m, new Point3d(t));
	}

	/** Transforms the point and drops z. */
	public static Point2d xform2d(Matrix4d m, Point3d p) {
		Point3d r = xform(m, p);
		return new Point2d(r.x, r.y);
	}

	/** Swaps coordinates so min holds the smaller and max the larger of each. */
	public static void rectify(Point3d min, Point3d max) {
		Rectifier.rectify(min, max);
	}

	/** 0, 1 or 2 for the axis x, y or z nearest the vector's direction (its largest component). */
	public static int getClosestAxis(Vector3d v) {
		double ax = Math.abs(v.x), ay = Math.abs(v.y), az = Math.abs(v.z);
		if (ax >= ay && ax >= az)
			return 0;
		return ay >= az ? 1 : 2;
	}

	/** Angle from v1 to v2, counter-clockwise about axis, in (-PI, PI]. */
	public static double angle(Vector3d v1, Vector3d v2, Vector3d axis) {
		Vector3d c = cross(v1, v2);
		return Math.atan2(c.dot(normalize(axis)), v1.dot(v2));
	}

	/** Angle from v1 to v2, counter-clockwise about axis, in [0, 2PI). */
	public static double angle0To2PI(Vector3d v1, Vector3d v2, Vector3d axis) {
		double a = angle(v1, v2, axis);
		return a < 0 ? a + 2 * Math.PI : a;
	}

	/** Angle between two lines, in [0, PI/2]. */
	public static double lineAngle(Vector3d v1, Vector3d v2) {
		double a = v1.angle(v2);
		return a > Math.PI / 2 ? Math.PI - a : a;
	}

	/** Angle between a direction and a plane, 0 when it lies in the plane, up to PI/2. */
	public static double angleWithPlane(Plane3d plane, Vector3d v, double eps) {
		double len = v.length();
		if (len <= eps)
			return 0;
		double s = Math.abs(plane.getNormal().dot(v)) / len;
		return Math.asin(Math.min(1, s));
	}

	/** True when the two directions are parallel or opposite within eps. */
	public static boolean areParallel(Vector3d a, Vector3d b, double eps) {
		double l = a.length() * b.length();
		return l == 0 || cross(a, b).length() / l <= eps;
	}

	/** True when the direction lies in (is parallel to) the plane. */
	public static boolean areParallel(Plane3d plane, Vector3d v, double eps) {
		double l = v.length();
		return l == 0 || Math.abs(plane.getNormal().dot(v)) / l <= eps;
	}

	/** True when the planes' normals are parallel or opposite within eps. */
	public static boolean areParallel(Plane3d a, Plane3d b, double eps) {
		return areParallel(a.getNormal(), b.getNormal(), eps);
	}

	public static boolean areParallel(Vector3d v, Plane3d plane, double eps) {
		return areParallel(plane, v, eps);
	}

	/** True when the two lines are the same line within eps. */
	public static boolean areAligned(Point3d p1, Vector3d v1, Point3d p2, Vector3d v2, double eps) {
		if (!areParallel(v1, v2, eps))
			return false;
		Point3d near = linePoint(p1, v1, tOnLine(p1, v1, p2));
		return near.distance(p2) <= eps;
	}

	/** True when a and b point the same way (positive dot product beyond eps). */
	public static boolean pointSameDir(Vector3d a, Vector3d b, double eps) {
		return a.dot(b) > eps;
	}

	static Vector3d newellNormal(List<Point3d> pts) {
		Vector3d n = new Vector3d();
		int num = pts.size();
		for (int i = 0; i < num; i++) {
			Point3d a = pts.get(i), b = pts.get((i + 1) % num);
			n.x += (a.y - b.y) * (a.z + b.z);
			n.y += (a.z - b.z) * (a.x + b.x);
			n.z += (a.x - b.x) * (a.y + b.y);
		}
		return n;
	}

	static Point3d centroid(List<Point3d> pts) {
		Point3d c = new Point3d();
		for (Point3d p : pts)
			c.add(p);
		c.scale(1.0 / pts.size());
		return c;
	}

	/** Unit normal of a simple polygon (counter-clockwise points face it), null when degenerate. */
	public static Vector3d simplePolygonNormal(List<Point3d> pts) {
		if (pts.size() < 3)
			return null;
		Vector3d n = newellNormal(pts);
		double len = n.length();
		if (len < 1e-12 || Double.isNaN(len))
			return null;
		n.scale(1 / len);
		return n;
	}

	/** Plane of a simple polygon, null when degenerate. */
	public static Plane3d simplePolygonPlane(List<Point3d> pts) {
		Vector3d n = simplePolygonNormal(pts);
		return n == null ? null : new Plane3d(n, centroid(pts));
	}

	/** Indexes of the points off the plane of the polygon (empty when all are coplanar within eps). */
	public static int[] getNonCoplanar(double eps, Point3d[] pts) {
		Plane3d plane = simplePolygonPlane(java.util.Arrays.asList(pts));
		if (plane == null)
			return new int[0];
		List<Integer> off = new ArrayList<Integer>();
		for (int i = 0; i < pts.length; i++)
			if (plane.distance(pts[i]) > eps)
				off.add(i);
		int[] r = new int[off.size()];
		for (int i = 0; i < r.length; i++)
			r[i] = off.get(i);
		return r;
	}

	/** True for a planar polygon whose corners all turn the same way. */
	public static boolean isConvex(double eps, Point3d[] pts) {
		Vector3d n = simplePolygonNormal(java.util.Arrays.asList(pts));
		if (n == null || getNonCoplanar(eps, pts).length > 0)
			return false;
		int num = pts.length;
		for (int i = 0; i < num; i++) {
			Vector3d c = cross(vector(pts[i], pts[(i + 1) % num]), vector(pts[(i + 1) % num], pts[(i + 2) % num]));
			if (c.dot(n) < -eps)
				return false;
		}
		return true;
	}
}
