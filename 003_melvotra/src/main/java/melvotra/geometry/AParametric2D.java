package melvotra.geometry;

import javax.vecmath.Point2d;

/**
 * Base of curved 2-D parametrics: length and nearest parameter found numerically.
 */
public abstract class AParametric2D implements IParametric2D {
	private static final long serialVersionUID = 1L;

	private static final int SAMPLES = 64;

	public double length() {
		double len = 0;
		Point2d prev = get(0);
		for (int i = 1; i <= SAMPLES; i++) {
			Point2d p = get((double) i / SAMPLES);
			len += p.distance(prev);
			prev = p;
		}
		return len;
	}

	/** Parameter of the curve point nearest pt: coarse sampling, then bisection refinement. */
	public double getClosestT(Point2d pt) {
		double best = 0, bestD = Double.MAX_VALUE;
		for (int i = 0; i <= SAMPLES; i++) {
			double t = (double) i / SAMPLES, d = get(t).distanceSquared(pt);
			if (d < bestD) {
				bestD = d;
				best = t;
			}
		}
		double step = 1.0 / SAMPLES;
		while (step > 1e-12) {
			step /= 2;
			for (double t : new double[] { best - step, best + step }) {
				if (t < 0 || t > 1)
					continue;
				double d = get(t).distanceSquared(pt);
				if (d < bestD) {
					bestD = d;
					best = t;
				}
			}
		}
		return best;
	}
}
