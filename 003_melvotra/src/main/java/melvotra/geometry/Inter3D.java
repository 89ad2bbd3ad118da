package melvotra.geometry;

import javax.vecmath.Point3d;
import javax.vecmath.Tuple3d;
import javax.vecmath.Vector3d;

/**
 * Intersection and proximity tests in 3-D. Lines are p + t*d; segments run from t = 0 (p1) to t = 1 (p2).
 * Containment codes as in AABox: 0 inside, 1 intersecting, 2 outside.
 */
public class Inter3D {

	public static double nearestTOnLine(Point3d p, Vector3d d, Point3d pt) {
		return Util3D.tOnLine(p, d, pt);
	}

	public static Point3d nearestPointOnLine(Point3d p, Vector3d d, Point3d pt) {
		return Util3D.linePoint(p, d, nearestTOnLine(p, d, pt));
	}

	/** Parameter, clamped to [0, 1], of the point of segment p1-p2 nearest pt. */
	public static double nearestTOnLineSeg(Point3d p1, Tuple3d p2, Tuple3d pt) {
		if (p1.x == p2.x && p1.y == p2.y && p1.z == p2.z)
			return 0;
		return Util.clampT(Util3D.tOnLineSeg(p1, p2, pt), 0, 1);
	}

	public static Point3d nearestPointOnLineSeg(Point3d p1, Tuple3d p2, Point3d pt) {
		return Util3D.linesegPoint(p1, p2, nearestTOnLineSeg(p1, p2, pt));
	}

	/** True when pt lies within eps of the line p + t*dirN. */
	public static boolean linePointIntersect(Point3d p, Vector3d dirN, Point3d pt, double eps) {
		return nearestPointOnLine(p, dirN, pt).distance(pt) <= eps;
	}

	/** True when pt projects onto the line p1 + t*dirN between p1 and p2. */
	public static boolean pointWithinSeg(Point3d pt, Point3d p1, Point3d p2, Vector3d dirN) {
		double t = Util3D.vector(p1, pt).dot(dirN);
		return t >= 0 && t <= Util3D.vector(p1, p2).dot(dirN);
	}

	/** Parameters {s, t} of the closest points of p0 + s*v0 and p1 + t*v1, or null when parallel within eps. */
	public static double[] lineLineProximityT(Point3d p0, Vector3d v0, Point3d p1, Vector3d v1, double eps) {
		double a = v0.dot(v0), b = v0.dot(v1), c = v1.dot(v1);
		Vector3d w = Util3D.vector(p1, p0);
		double d = v0.dot(w), e = v1.dot(w);
		double den = a * c - b * b;
		if (den <= eps * a * c || a == 0 || c == 0)
			return null;
		return new double[] { (b * e - c * d) / den, (a * e - b * d) / den };
	}

	/**
	 * Closest points of two lines: out1 on the first, out2 on the second (either may be null). False when
	 * parallel.
	 */
	public static boolean lineLineProximity(Point3d out1, Point3d out2, Point3d p1, Vector3d d1, Point3d p2, Vector3d d2) {
		double[] st = lineLineProximityT(p1, d1, p2, d2, 1e-12);
		if (st == null)
			return false;
		if (out1 != null)
			Util3D.linePoint(p1, d1, st[0], out1);
		if (out2 != null)
			Util3D.linePoint(p2, d2, st[1], out2);
		return true;
	}

	public static boolean lineLineSegProximity(Point3d outLine, Point3d outSeg, Point3d p, Vector3d d, Point3d a, Point3d b) {
		return lineLineSegProximity(outLine, outSeg, p, d, a, b, Util3D.vector(a, b));
	}

	/**
	 * Closest points of the line p + t*d and the segment a-b (ab = b - a): outLine on the line, outSeg on
	 * the segment. False when parallel or when the closest point falls outside the segment.
	 */
	public static boolean lineLineSegProximity(Point3d outLine, Point3d outSeg, Point3d p, Vector3d d, Point3d a, Point3d b,
			Vector3d ab) {
		double[] st = lineLineProximityT(p, d, a, ab, 1e-12);
		if (st == null || st[1] < 0 || st[1] > 1)
			return false;
		if (outLine != null)
			Util3D.linePoint(p, d, st[0], outLine);
		if (outSeg != null)
			Util3D.linePoint(a, ab, st[1], outSeg);
		return true;
	}

	/** For coplanar lines, their crossing as parameters in ts {t on first, t on second}; false when parallel. */
	public static boolean copLineLine(Point3d p1, Vector3d d1, Point3d p2, Vector3d d2, double[] ts, double eps) {
		double[] st = lineLineProximityT(p1, d1, p2, d2, eps);
		if (st == null)
			return false;
		ts[0] = st[0];
		ts[1] = st[1];
		return true;
	}

	/**
	 * For a coplanar line and segment, their crossing as {t on the line, t on the segment} in st; false when
	 * parallel (eps) or when the crossing is off the segment (segEps).
	 */
	public static boolean copLineLineSeg(Point3d p, Vector3d d, Point3d a, Point3d b, double[] st, double eps,
			double segEps) {
		if (!copLineLine(p, d, a, Util3D.vector(a, b), st, eps))
			return false;
		return Util.checkRange(0, 1, st[1], segEps);
	}

	/** Parameters {s, t} where segments p1-p2 and q1-q2 meet within eps, or null. */
	public static double[] lineSegLineSegIntersection(Point3d p1, Tuple3d p2, Point3d q1, Point3d q2, double eps) {
		Vector3d d1 = new Vector3d(p2.x - p1.x, p2.y - p1.y, p2.z - p1.z), d2 = Util3D.vector(q1, q2);
		double[] st = lineLineProximityT(p1, d1, q1, d2, 1e-12);
		if (st == null)
			return null;
		double e1 = eps / Math.max(d1.length(), 1e-300), e2 = eps / Math.max(d2.length(), 1e-300);
		if (!Util.checkRange(0, 1, st[0], e1) || !Util.checkRange(0, 1, st[1], e2))
			return null;
		st[0] = Util.clampT(st[0], 0, 1);
		st[1] = Util.clampT(st[1], 0, 1);
		if (Util3D.linePoint(p1, d1, st[0]).distance(Util3D.linePoint(q1, d2, st[1])) > eps)
			return null;
		return st;
	}

	/** Parameter where p + t*d meets the plane, NaN when parallel within eps. */
	public static double linePlaneIntersectionT(Point3d p, Vector3d d, Plane3d plane, double eps) {
		double den = plane.x * d.x + plane.y * d.y + plane.z * d.z;
		if (Math.abs(den) <= eps)
			return Double.NaN;
		return -plane.dot(p) / den;
	}

	public static Point3d linePlaneIntersection(Point3d p, Vector3d d, Plane3d plane, double eps) {
		double t = linePlaneIntersectionT(p, d, plane, eps);
		return Double.isNaN(t) ? null : Util3D.linePoint(p, d, t);
	}

	/** The line p + t*d meets the plane at out; false when parallel. */
	public static boolean linePlaneIntersection(Point3d out, Point3d p, Vector3d d, Plane3d plane, double eps) {
		double t = linePlaneIntersectionT(p, d, plane, eps);
		if (Double.isNaN(t))
			return false;
		Util3D.linePoint(p, d, t, out);
		return true;
	}

	/** The line through p1 and p2 meets the plane at out; false when parallel. */
	public static boolean linePlaneIntersection(Point3d out, Point3d p1, Point3d p2, Plane3d plane, double eps) {
		return linePlaneIntersection(out, p1, Util3D.vector(p1, p2), plane, eps);
	}

	/** Where the ray p + t*d, t >= 0, meets the plane, or null. */
	public static Point3d rayPlaneIntersection(Point3d p, Vector3d d, Plane3d plane, double eps) {
		double t = linePlaneIntersectionT(p, d, plane, eps);
		return Double.isNaN(t) || t < -eps ? null : Util3D.linePoint(p, d, Math.max(t, 0));
	}

	/** Where the segment p1-p2 meets the plane, or null. */
	public static Point3d lineSegPlaneIntersection(Point3d p1, Point3d p2, Plane3d plane, double eps) {
		Vector3d d = Util3D.vector(p1, p2);
		double t = linePlaneIntersectionT(p1, d, plane, eps);
		return Double.isNaN(t) || !Util.checkRange(0, 1, t, eps) ? null : Util3D.linePoint(p1, d, Util.clampT(t, 0, 1));
	}

	public static boolean lineXPlaneIntersection(Point3d out, Point3d p, Vector3d d, double x, double eps) {
		return linePlaneIntersection(out, p, d, new Plane3d(1, 0, 0, -x), eps);
	}

	public static boolean lineYPlaneIntersection(Point3d out, Point3d p, Vector3d d, double y, double eps) {
		return linePlaneIntersection(out, p, d, new Plane3d(0, 1, 0, -y), eps);
	}

	public static boolean lineZPlaneIntersection(Point3d out, Point3d p, Vector3d d, double z, double eps) {
		return linePlaneIntersection(out, p, d, new Plane3d(0, 0, 1, -z), eps);
	}

	/**
	 * True when pt lies inside the planar polygon or within eps of its boundary, judged in the polygon's
	 * plane (pt's distance from the plane is not checked).
	 */
	public static boolean pointInPoly(double eps, Point3d pt, Point3d[] poly) {
		Vector3d n = Util3D.newellNormal(java.util.Arrays.asList(poly));
		int ax = Util3D.getClosestAxis(n);
		int i0 = ax == 0 ? 1 : 0, i1 = ax == 2 ? 1 : 2;
		double px = get(pt, i0), py = get(pt, i1);
		boolean in = false;
		for (int i = 0, j = poly.length - 1; i < poly.length; j = i++) {
			double xi = get(poly[i], i0), yi = get(poly[i], i1), xj = get(poly[j], i0), yj = get(poly[j], i1);
			if (Inter2D.distSqToNearestPtOnLineSeg(xi, yi, xj, yj, px, py) <= eps * eps)
				return true;
			if ((yi > py) != (yj > py) && px < (xj - xi) * (py - yi) / (yj - yi) + xi)
				in = !in;
		}
		return in;
	}

	private static double get(Tuple3d t, int i) {
		return i == 0 ? t.x : (i == 1 ? t.y : t.z);
	}

	/** The line p + t*d meets the planar polygon (in plane) at out. */
	public static boolean linePolyIntersection(Point3d out, Point3d p, Vector3d d, Plane3d plane, double eps, Point3d[] poly) {
		return linePlaneIntersection(out, p, d, plane, eps) && pointInPoly(eps, out, poly);
	}

	/** True when the convex planar face and the box overlap (separating-axis test, eps slack). */
	public static boolean faceAABoxIsect(double eps, AABox box, Point3d[] face) {
		Vector3d[] axes = { GeomConstants.VEC3D_XPOS, GeomConstants.VEC3D_YPOS, GeomConstants.VEC3D_ZPOS };
		java.util.List<Vector3d> tests = new java.util.ArrayList<Vector3d>(java.util.Arrays.asList(axes));
		tests.add(Util3D.newellNormal(java.util.Arrays.asList(face)));
		for (int i = 0; i < face.length; i++) {
			Vector3d e = Util3D.vector(face[i], face[(i + 1) % face.length]);
			for (Vector3d a : axes)
				tests.add(Util3D.cross(e, a));
		}
		Point3d[] corners = box.getVerts();
		for (Vector3d a : tests) {
			double len = a.length();
			if (len < 1e-12)
				continue;
			double[] f = project(a, face), b = project(a, corners);
			if (f[0] > b[1] + eps * len || b[0] > f[1] + eps * len)
				return false;
		}
		return true;
	}

	private static double[] project(Vector3d a, Point3d[] pts) {
		double min = Double.POSITIVE_INFINITY, max = Double.NEGATIVE_INFINITY;
		for (Point3d p : pts) {
			double d = a.x * p.x + a.y * p.y + a.z * p.z;
			min = Math.min(min, d);
			max = Math.max(max, d);
		}
		return new double[] { min, max };
	}

	/**
	 * AABox.INSIDE when the box lies within the sphere of squared radius rsq, OUTSIDE when apart,
	 * else INTERSECTING.
	 */
	public static int sphereContainsAABB(Point3d c, double rsq, Point3d min, Point3d max) {
		double near = 0, far = 0;
		double[] cc = { c.x, c.y, c.z }, lo = { min.x, min.y, min.z }, hi = { max.x, max.y, max.z };
		for (int i = 0; i < 3; i++) {
			double dn = cc[i] < lo[i] ? lo[i] - cc[i] : (cc[i] > hi[i] ? cc[i] - hi[i] : 0);
			double df = Math.max(Math.abs(cc[i] - lo[i]), Math.abs(cc[i] - hi[i]));
			near += dn * dn;
			far += df * df;
		}
		if (near > rsq)
			return AABox.OUTSIDE;
		return far <= rsq ? AABox.INSIDE : AABox.INTERSECTING;
	}

	public static boolean sphereSphereIsect(Point3d c1, double r1, Point3d c2, double r2, double eps) {
		return c1.distance(c2) <= r1 + r2 + eps;
	}

	/**
	 * Parameters {t1 <= t2} where the line o + t*d meets the sphere about c with squared radius rsq (a
	 * tangent within eps gives two equal values), or null.
	 */
	public static double[] raySphereIsectT(Point3d o, Vector3d d, Point3d c, double rsq, double eps) {
		Vector3d w = Util3D.vector(c, o);
		double a = d.dot(d), b = 2 * w.dot(d), cc = w.dot(w) - rsq;
		if (a == 0)
			return null;
		double disc = b * b - 4 * a * cc;
		if (disc < 0) {
			if (disc < -eps)
				return null;
			disc = 0;
		}
		double s = Math.sqrt(disc);
		return new double[] { (-b - s) / (2 * a), (-b + s) / (2 * a) };
	}

	/**
	 * Times {t1 <= t2} at which a sphere of radius r1 starting at p1 with velocity v touches the fixed
	 * sphere of radius r2 at p2, or null when it never does.
	 */
	public static double[] movingSphereSphereIsect(Point3d p1, double r1, Vector3d v, Point3d p2, double r2, double eps) {
		double r = r1 + r2;
		return raySphereIsectT(p1, v, p2, r * r, eps);
	}

	/**
	 * Entry and exit parameters, in ts, of the line o + t*d through the capsule of the given radius about
	 * the segment centred at c along unit axis u with length len. False when it misses.
	 */
	public static boolean rayCapsuleIsect(double ox, double oy, double oz, double dx, double dy, double dz, double cx,
			double cy, double cz, double ux, double uy, double uz, double len, double radius, double[] ts, double eps) {
		Point3d o = new Point3d(ox, oy, oz), c = new Point3d(cx, cy, cz);
		Vector3d d = new Vector3d(dx, dy, dz), u = new Vector3d(ux, uy, uz);
		double lo = Double.POSITIVE_INFINITY, hi = Double.NEGATIVE_INFINITY;
		double rsq = radius * radius;
		for (int end = -1; end <= 1; end += 2) {
			double[] s = raySphereIsectT(o, d, Util3D.linePoint(c, u, end * len / 2), rsq, eps);
			if (s != null) {
				lo = Math.min(lo, s[0]);
				hi = Math.max(hi, s[1]);
			}
		}
		Vector3d w = Util3D.vector(c, o);
		double du = d.dot(u), wu = w.dot(u);
		Vector3d dp = Util3D.sub(d, Util3D.scale(u, du)), wp = Util3D.sub(w, Util3D.scale(u, wu));
		double a = dp.dot(dp), b = 2 * wp.dot(dp), cc = wp.dot(wp) - rsq, disc = b * b - 4 * a * cc;
		if (a > 1e-300 && disc >= 0) {
			double t1 = (-b - Math.sqrt(disc)) / (2 * a), t2 = (-b + Math.sqrt(disc)) / (2 * a);
			if (Math.abs(du) > 1e-300) {
				double s1 = (-len / 2 - wu) / du, s2 = (len / 2 - wu) / du;
				t1 = Math.max(t1, Math.min(s1, s2));
				t2 = Math.min(t2, Math.max(s1, s2));
			}
			else if (Math.abs(wu) > len / 2)
				t1 = Double.POSITIVE_INFINITY;
			if (t1 <= t2) {
				lo = Math.min(lo, t1);
				hi = Math.max(hi, t2);
			}
		}
		if (lo > hi)
			return false;
		ts[0] = lo;
		ts[1] = hi;
		return true;
	}
}
