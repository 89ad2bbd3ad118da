package melvotra.geometry;

import javax.vecmath.Point2d;
import javax.vecmath.Vector2d;

/**
 * 2-D Bezier curve given by its control points (Quadratic: 3, Cubic: 4), as Java 2-D paths draw them.
 */
public abstract class Spline2D extends AParametric2D {
	private static final long serialVersionUID = 1L;

	public final Point2d[] pts;

	protected Spline2D(Point2d... pts) {
		this.pts = pts;
	}

	/** de Casteljau evaluation. */
	public Point2d get(double t) {
		Point2d[] p = new Point2d[pts.length];
		for (int i = 0; i < p.length; i++)
			p[i] = new Point2d(pts[i]);
		for (int n = p.length - 1; n > 0; n--)
			for (int i = 0; i < n; i++)
				p[i].interpolate(p[i + 1], t);
		return p[0];
	}

	public Vector2d getTangent(double t) {
		int n = pts.length - 1;
		Point2d[] d = new Point2d[n];
		for (int i = 0; i < n; i++)
			d[i] = new Point2d((pts[i + 1].x - pts[i].x) * n, (pts[i + 1].y - pts[i].y) * n);
		for (int k = n - 1; k > 0; k--)
			for (int i = 0; i < k; i++)
				d[i].interpolate(d[i + 1], t);
		return new Vector2d(d[0]);
	}

	public static class Quadratic extends Spline2D {
		private static final long serialVersionUID = 1L;

		public Quadratic(Point2d p0, Point2d p1, Point2d p2) {
			super(p0, p1, p2);
		}

		public Quadratic reverse() {
			return new Quadratic(pts[2], pts[1], pts[0]);
		}
	}

	public static class Cubic extends Spline2D {
		private static final long serialVersionUID = 1L;

		public Cubic(Point2d p0, Point2d p1, Point2d p2, Point2d p3) {
			super(p0, p1, p2, p3);
		}

		public Cubic reverse() {
			return new Cubic(pts[3], pts[2], pts[1], pts[0]);
		}
	}
}
