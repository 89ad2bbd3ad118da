package melvotra.geometry;

import java.util.ArrayList;
import java.util.List;

import javax.vecmath.Point2d;
import javax.vecmath.Vector2d;

/**
 * 2-D segment from p1 (t = 0) to p2 (t = 1).
 */
public class LineSeg2D implements IParametric2D {
	private static final long serialVersionUID = 1L;

	public Point2d p1, p2;

	public LineSeg2D(Point2d p1, Point2d p2) {
		this.p1 = p1;
		this.p2 = p2;
	}

	public Point2d get(double t) {
		return new Point2d(p1.x + t * (p2.x - p1.x), p1.y + t * (p2.y - p1.y));
	}

	public Vector2d getTangent(double t) {
		return new Vector2d(p2.x - p1.x, p2.y - p1.y);
	}

	public double length() {
		return p1.distance(p2);
	}

	public LineSeg2D reverse() {
		return new LineSeg2D(p2, p1);
	}

	/** Crossings with the line pt + s*dir, each as {t on this segment, s}; empty when parallel or apart. */
	public List<double[]> getLineIsects(Point2d pt, Vector2d dir, double eps) {
		List<double[]> res = new ArrayList<double[]>(1);
		double[] ts = Inter2D.isectLineLine(p1, getTangent(0), pt, dir, eps);
		if (ts != null && Util.checkRange(0, 1, ts[0], eps))
			res.add(new double[] { Util.clampT(ts[0], 0, 1), ts[1] });
		return res;
	}

	@Override
	public String toString() {
		return "LineSeg2D[" + p1 + " - " + p2 + "]";
	}
}
