package melvotra.geometry;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import javax.vecmath.Point2d;
import javax.vecmath.Point3d;
import javax.vecmath.Vector2d;
import javax.vecmath.Vector3d;

/**
 * Intersection and proximity tests in 2-D. Lines are p + t*d; segments run from t = 0 to t = 1.
 */
public class Inter2D {

	/** Parameters {t1, t2} where p1 + t1*d1 meets p2 + t2*d2, or null when parallel within eps. */
	public static double[] isectLineLine(Point2d p1, Vector2d d1, Point2d p2, Vector2d d2, double eps) {
		double den = d1.x * d2.y - d1.y * d2.x;
		if (Math.abs(den) <= eps * d1.length() * d2.length())
			return null;
		double ex = p2.x - p1.x, ey = p2.y - p1.y;
		return new double[] { (ex * d2.y - ey * d2.x) / den, (ex * d1.y - ey * d1.x) / den };
	}

	/** Parameters {s, t} where segments a1-a2 and b1-b2 cross within eps of their ends, else null. */
	public static double[] isectLineSegLineSeg(Point2d a1, Point2d a2, Point2d b1, Point2d b2, double eps) {
		Vector2d da = Util2D.vector(a1, a2), db = Util2D.vector(b1, b2);
		double[] ts = isectLineLine(a1, da, b1, db, 1e-12);
		if (ts == null)
			return null;
		double ea = eps / Math.max(da.length(), 1e-300), eb = eps / Math.max(db.length(), 1e-300);
		if (!Util.checkRange(0, 1, ts[0], ea) || !Util.checkRange(0, 1, ts[1], eb))
			return null;
		return new double[] { Util.clampT(ts[0], 0, 1), Util.clampT(ts[1], 0, 1) };
	}

	/**
	 * For collinear overlapping segments, {{s start, s end}, {t start, t end}}: the overlap as parameters
	 * of each segment. Null when not collinear within eps or not overlapping over a length.
	 */
	public static double[][] lineSeglineSegOverlap(Point2d a1, Point2d a2, Point2d b1, Point2d b2, double eps) {
		Vector2d da = Util2D.vector(a1, a2);
		double len = da.length();
		if (len <= eps || distSqToNearestPtOnLine2(a1.x, a1.y, a2.x, a2.y, b1.x, b1.y) > eps * eps
				|| distSqToNearestPtOnLine2(a1.x, a1.y, a2.x, a2.y, b2.x, b2.y) > eps * eps)
			return null;
		double tb1 = tOnLine(a1, da, b1), tb2 = tOnLine(a1, da, b2);
		double s0 = Math.max(0, Math.min(tb1, tb2)), s1 = Math.min(1, Math.max(tb1, tb2));
		if ((s1 - s0) * len <= eps)
			return null;
		Vector2d db = Util2D.vector(b1, b2);
		Point2d o0 = Util2D.linePoint(a1, da, s0), o1 = Util2D.linePoint(a1, da, s1);
		return new double[][] { { s0, s1 }, { tOnLine(b1, db, o0), tOnLine(b1, db, o1) } };
	}

	/**
	 * The stretches {t0, t1} of the line start + t*vec inside the region the curves bound (even-odd),
	 * in order; curved pieces are followed as 16 chords, and pieces parallel to the line within tol skipped.
	 */
	public static List<double[]> trimLineToPoly(List<? extends IParametric2D> curves, Point2d start, Vector2d vec, double tol) {
		List<Double> ts = new ArrayList<Double>();
		for (IParametric2D c : curves) {
			int steps = c instanceof LineSeg2D ? 1 : 16;
			for (int i = 0; i < steps; i++) {
				Point2d a = c.get((double) i / steps), b = c.get((double) (i + 1) / steps);
				double[] st = isectLineLine(a, Util2D.vector(a, b), start, vec, tol);
				if (st != null && st[0] >= 0 && st[0] < 1)
					ts.add(st[1]);
			}
		}
		Collections.sort(ts);
		List<double[]> res = new ArrayList<double[]>();
		for (int i = 0; i + 1 < ts.size(); i += 2)
			res.add(new double[] { ts.get(i), ts.get(i + 1) });
		return res;
	}

	private static double tOnLine(Point2d p, Vector2d d, Point2d q) {
		return ((q.x - p.x) * d.x + (q.y - p.y) * d.y) / d.lengthSquared();
	}

	/**
	 * The segment p1-p2 with the end nearer the line q + t*d moved onto that line; the ends unchanged
	 * when parallel.
	 */
	public static Point2d[] extendSeg(Point2d p1, Point2d p2, Point2d q, Vector2d d, double eps) {
		double[] ts = isectLineLine(p1, Util2D.vector(p1, p2), q, d, eps);
		if (ts == null)
			return new Point2d[] { new Point2d(p1), new Point2d(p2) };
		Point2d x = Util2D.linePoint(p1, Util2D.vector(p1, p2), ts[0]);
		return ts[0] < 0.5 ? new Point2d[] { x, new Point2d(p2) } : new Point2d[] { new Point2d(p1), x };
	}

	/** Squared distance from (px, py) to the infinite line through (x1, y1) and (x2, y2). */
	public static double distSqToNearestPtOnLine2(double x1, double y1, double x2, double y2, double px, double py) {
		double dx = x2 - x1, dy = y2 - y1, l2 = dx * dx + dy * dy;
		if (l2 == 0)
			return (px - x1) * (px - x1) + (py - y1) * (py - y1);
		double c = dx * (py - y1) - dy * (px - x1);
		return c * c / l2;
	}

	/** Squared distance from (px, py) to the segment (x1, y1)-(x2, y2). */
	public static double distSqToNearestPtOnLineSeg(double x1, double y1, double x2, double y2, double px, double py) {
		double dx = x2 - x1, dy = y2 - y1, l2 = dx * dx + dy * dy;
		double t = l2 == 0 ? 0 : Util.clampT(((px - x1) * dx + (py - y1) * dy) / l2, 0, 1);
		double nx = x1 + t * dx - px, ny = y1 + t * dy - py;
		return nx * nx + ny * ny;
	}

	/** The point of segment a-b nearest p. */
	public static Point2d nearestToLineSeg(Point2d p, Point2d a, Point2d b) {
		Vector2d d = Util2D.vector(a, b);
		double t = d.lengthSquared() == 0 ? 0 : Util.clampT(tOnLine(a, d, p), 0, 1);
		return Util2D.linePoint(a, d, t);
	}

	/**
	 * Parameters {t1, t2}, t1 <= t2, where the line (ox, oy) + t*(dx, dy) meets the circle about
	 * (cx, cy) of radius r; a tangent gives two equal values. Null when it misses (beyond eps).
	 */
	public static double[] lineCircleIsect(double ox, double oy, double dx, double dy, double cx, double cy, double r,
			double eps) {
		return Inter3D.raySphereIsectT(new Point3d(ox, oy, 0), new Vector3d(dx, dy, 0), new Point3d(cx, cy, 0), r * r, eps);
	}
}
