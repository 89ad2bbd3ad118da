package melvotra.delaunay;

import javax.vecmath.Point2d;

/**
 * Orientation and in-circle predicates for the triangulator.
 */
public class GeomTests {

	/** Twice the signed area of a, b, c: positive when they turn counter-clockwise, 0 when collinear. */
	public static double orient2d(double ax, double ay, double bx, double by, double cx, double cy) {
		return (ax - cx) * (by - cy) - (ay - cy) * (bx - cx);
	}

	public static double orient2d(Point2d a, Point2d b, Point2d c) {
		return orient2d(a.x, a.y, b.x, b.y, c.x, c.y);
	}

	/** Positive when d lies inside the circle through counter-clockwise a, b, c, negative outside, 0 on it. */
	public static double inCircle(Point2d a, Point2d b, Point2d c, Point2d d) {
		double adx = a.x - d.x, ady = a.y - d.y;
		double bdx = b.x - d.x, bdy = b.y - d.y;
		double cdx = c.x - d.x, cdy = c.y - d.y;
		double alift = adx * adx + ady * ady, blift = bdx * bdx + bdy * bdy, clift = cdx * cdx + cdy * cdy;
		return alift * (bdx * cdy - cdx * bdy) + blift * (cdx * ady - adx * cdy) + clift * (adx * bdy - bdx * ady);
	}
}
