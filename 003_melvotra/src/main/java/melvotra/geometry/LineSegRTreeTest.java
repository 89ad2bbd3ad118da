package melvotra.geometry;

import javax.vecmath.Point3d;
import javax.vecmath.Tuple3d;

/**
 * R-tree query for the boxes a segment passes through (1); others are outside (2).
 */
public class LineSegRTreeTest implements RTree.IRTreeTest {
	private final Point3d d_p1;
	private final double[] d_dir;

	public LineSegRTreeTest(Point3d p1, Tuple3d p2) {
		d_p1 = new Point3d(p1);
		d_dir = new double[] { p2.x - p1.x, p2.y - p1.y, p2.z - p1.z };
	}

	/** Slab test over t in [0, 1]. */
	public int testContainment(AABox b) {
		double[] o = { d_p1.x, d_p1.y, d_p1.z }, lo = { b.min.x, b.min.y, b.min.z }, hi = { b.max.x, b.max.y, b.max.z };
		double t0 = 0, t1 = 1;
		for (int i = 0; i < 3; i++) {
			if (d_dir[i] == 0) {
				if (o[i] < lo[i] || o[i] > hi[i])
					return AABox.OUTSIDE;
				continue;
			}
			double a = (lo[i] - o[i]) / d_dir[i], c = (hi[i] - o[i]) / d_dir[i];
			t0 = Math.max(t0, Math.min(a, c));
			t1 = Math.min(t1, Math.max(a, c));
			if (t0 > t1)
				return AABox.OUTSIDE;
		}
		return AABox.INTERSECTING;
	}
}
