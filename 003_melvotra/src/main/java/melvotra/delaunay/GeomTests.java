package melvotra.delaunay;

import java.math.BigDecimal;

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
		double det = alift * (bdx * cdy - cdx * bdy) + blift * (cdx * ady - adx * cdy) + clift * (adx * bdy - bdx * ady);
		double permanent = alift * (Math.abs(bdx * cdy) + Math.abs(cdx * bdy)) + blift * (Math.abs(cdx * ady) + Math.abs(adx * cdy))
			+ clift * (Math.abs(adx * bdy) + Math.abs(bdx * ady));
		// Within rounding error of 0 (e.g. the four corners of a grid square) the sign is taken exactly.
		if (Math.abs(det) > 1e-14 * permanent)
			return det;
		BigDecimal Adx = exact(a.x).subtract(exact(d.x)), Ady = exact(a.y).subtract(exact(d.y));
		BigDecimal Bdx = exact(b.x).subtract(exact(d.x)), Bdy = exact(b.y).subtract(exact(d.y));
		BigDecimal Cdx = exact(c.x).subtract(exact(d.x)), Cdy = exact(c.y).subtract(exact(d.y));
		BigDecimal Alift = Adx.multiply(Adx).add(Ady.multiply(Ady)), Blift = Bdx.multiply(Bdx).add(Bdy.multiply(Bdy)), Clift = Cdx.multiply(Cdx).add(Cdy.multiply(Cdy));
		return Alift.multiply(Bdx.multiply(Cdy).subtract(Cdx.multiply(Bdy))).add(Blift.multiply(Cdx.multiply(Ady).subtract(Adx.multiply(Cdy))))
			.add(Clift.multiply(Adx.multiply(Bdy).subtract(Bdx.multiply(Ady)))).signum();
	}

	private static BigDecimal exact(double v) {
		return new BigDecimal(v);
	}
}
