package melvotra.geometry;

import javax.vecmath.Point2d;
import javax.vecmath.Vector2d;

/**
 * Helpers in 2-D.
 */
public class Util2D {

	/** p2 - p1. */
	public static Vector2d vector(Point2d p1, Point2d p2) {
		return new Vector2d(p2.x - p1.x, p2.y - p1.y);
	}

	/** Signed angle from v1 to v2, counter-clockwise positive, in (-PI, PI]. */
	public static double angle(Vector2d v1, Vector2d v2) {
		return sAngle(v1.x, v1.y, v2.x, v2.y);
	}

	/** Signed angle from (x1, y1) to (x2, y2), counter-clockwise positive, in (-PI, PI]. */
	public static double sAngle(double x1, double y1, double x2, double y2) {
		return Math.atan2(x1 * y2 - y1 * x2, x1 * x2 + y1 * y2);
	}

	public static Point2d linePoint(Point2d p, Vector2d v, double t) {
		return new Point2d(p.x + t * v.x, p.y + t * v.y);
	}

	/** The point snapped to the nearest multiple of dt. */
	public static Point2d round(Point2d p, double dt) {
		return new Point2d(Math.round(p.x / dt) * dt, Math.round(p.y / dt) * dt);
	}

	/** Signed area, positive for counter-clockwise points. */
	public static double simplePolygonArea(Point2d[] pts) {
		double a = 0;
		for (int i = 0; i < pts.length; i++) {
			Point2d p = pts[i], q = pts[(i + 1) % pts.length];
			a += p.x * q.y - q.x * p.y;
		}
		return a / 2;
	}
}
