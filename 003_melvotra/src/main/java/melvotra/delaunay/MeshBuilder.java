package melvotra.delaunay;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.vecmath.Point2d;

/**
 * Collects segments for a triangulation Mesh. End points closer than the tolerance are merged into the
 * first one added; zero-length and repeated segments are dropped.
 */
public class MeshBuilder {
	private final double d_tol;
	private final List<Point2d> d_points = new ArrayList<Point2d>();
	private final Map<Long, List<Integer>> d_grid = new HashMap<Long, List<Integer>>();
	private final List<int[]> d_edges = new ArrayList<int[]>();
	private final Set<Long> d_edgeKeys = new HashSet<Long>();

	public MeshBuilder(double tolerance) {
		d_tol = tolerance;
	}

	public void addEdge(Point2d p1, Point2d p2) {
		int a = index(p1), b = index(p2);
		if (a == b)
			return;
		long key = ((long) Math.min(a, b) << 32) | Math.max(a, b);
		if (d_edgeKeys.add(key))
			d_edges.add(new int[] { a, b });
	}

	private static long cellKey(long cx, long cy) {
		return (cx << 32) ^ (cy & 0xffffffffL);
	}

	private int index(Point2d p) {
		long cx = (long) Math.floor(p.x / d_tol), cy = (long) Math.floor(p.y / d_tol);
		for (long i = cx - 1; i <= cx + 1; i++)
			for (long j = cy - 1; j <= cy + 1; j++) {
				List<Integer> cell = d_grid.get(cellKey(i, j));
				if (cell != null)
					for (int ix : cell)
						if (d_points.get(ix).distance(p) <= d_tol)
							return ix;
			}
		d_points.add(new Point2d(p));
		List<Integer> cell = d_grid.get(cellKey(cx, cy));
		if (cell == null)
			d_grid.put(cellKey(cx, cy), cell = new ArrayList<Integer>(2));
		cell.add(d_points.size() - 1);
		return d_points.size() - 1;
	}

	public Mesh build() {
		Mesh m = new Mesh();
		m.addPoints(d_points);
		for (int[] e : d_edges)
			m.addEdge(e[0], e[1]);
		return m;
	}
}
