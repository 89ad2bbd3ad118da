package melvotra.geometry.nmt;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.vecmath.Point2d;
import javax.vecmath.Point3d;
import javax.vecmath.Vector3d;

import melvotra.geometry.Inter2D;

/**
 * Solid tests on models, and the planar arrangement that splits coplanar faces and edges against each
 * other.
 */
public class NmtUtil {

	/**
	 * True when the face lies inside the closed solid: a ray from a point inside the face crosses the
	 * solid's faces an odd number of times.
	 */
	public static boolean faceInSolid(Model solid, Model faceModel, Face face) {
		Point3d p = faceModel.findPointInFace(face);
		if (p == null)
			return false;
		// a direction unlikely to graze edges of axis-aligned models
		Vector3d dir = new Vector3d(face.plane.x + 0.1234, face.plane.y + 0.2345, face.plane.z + 0.3456);
		return solid.crossings(p, dir) % 2 == 1;
	}

	/** Even-odd test of p against the loops, points within tol of a loop counting as inside. */
	static boolean inside(List<Point2d[]> loops, Point2d p, double tol) {
		boolean in = false;
		for (Point2d[] loop : loops)
			for (int i = 0, j = loop.length - 1; i < loop.length; j = i++) {
				Point2d a = loop[i], b = loop[j];
				if (Inter2D.distSqToNearestPtOnLineSeg(a.x, a.y, b.x, b.y, p.x, p.y) <= tol * tol)
					return true;
				if ((a.y > p.y) != (b.y > p.y) && p.x < (b.x - a.x) * (p.y - a.y) / (b.y - a.y) + a.x)
					in = !in;
			}
		return in;
	}

	/** A segment in a plane's frame, with the groups its edge carries and its source. */
	static final class Seg {
		final Point2d a, b;
		final int[] groups;
		final Object src;

		Seg(Point2d a, Point2d b, int[] groups, Object src) {
			this.a = a;
			this.b = b;
			this.groups = groups;
			this.src = src;
		}
	}

	/**
	 * The area inside an odd number of its segments' loops; faces there get its groups, and face away
	 * from the plane when it is flipped.
	 */
	static final class Region {
		final List<Seg> segs;
		final int[] groups;
		final boolean flipped;

		Region(List<Seg> segs, int[] groups) {
			this(segs, groups, false);
		}

		Region(List<Seg> segs, int[] groups, boolean flipped) {
			this.segs = segs;
			this.groups = groups;
			this.flipped = flipped;
		}

		boolean contains(Point2d p) {
			boolean in = false;
			for (Seg s : segs)
				if ((s.a.y > p.y) != (s.b.y > p.y) && p.x < (s.b.x - s.a.x) * (p.y - s.a.y) / (s.b.y - s.a.y) + s.a.x)
					in = !in;
			return in;
		}
	}

	/** A face of an arrangement: its loops of half-edges (outer first), groups, and facing (that of its first region). */
	static final class Piece {
		final List<int[]> loops = new ArrayList<int[]>();
		int[] groups = new int[0];
		boolean flipped;
	}

	/**
	 * The planar subdivision the segments form: points, edges (point index pairs; half-edge 2k runs
	 * edges[k][0] to [1], 2k+1 back), each edge's groups, each segment's points in order along it, and
	 * the faces lying inside at least one region.
	 */
	static final class Arrangement {
		final List<Point2d> pts = new ArrayList<Point2d>();
		final List<int[]> edges = new ArrayList<int[]>();
		final List<int[]> edgeGroups = new ArrayList<int[]>();
		int[][] segPts;
		final List<Piece> faces = new ArrayList<Piece>();
		private final double tol;

		Arrangement(double tol) {
			this.tol = tol;
		}

		int point(Point2d p) {
			for (int i = 0; i < pts.size(); i++)
				if (pts.get(i).distance(p) <= tol)
					return i;
			pts.add(new Point2d(p));
			return pts.size() - 1;
		}
	}

	static Arrangement arrange(List<Seg> segs, List<Region> regions, double tol) {
		Arrangement arr = new Arrangement(tol);
		int n = segs.size();
		List<List<Integer>> on = new ArrayList<List<Integer>>(n);
		for (Seg s : segs) {
			List<Integer> l = new ArrayList<Integer>();
			l.add(arr.point(s.a));
			l.add(arr.point(s.b));
			on.add(l);
		}
		for (int i = 0; i < n; i++)
			for (int j = i + 1; j < n; j++) {
				Seg s = segs.get(i), t = segs.get(j);
				double[][] ov = Inter2D.lineSeglineSegOverlap(s.a, s.b, t.a, t.b, tol);
				if (ov != null) {
					for (double u : ov[0]) {
						int p = arr.point(new Point2d(s.a.x + u * (s.b.x - s.a.x), s.a.y + u * (s.b.y - s.a.y)));
						on.get(i).add(p);
						on.get(j).add(p);
					}
					continue;
				}
				double[] st = Inter2D.isectLineSegLineSeg(s.a, s.b, t.a, t.b, tol);
				if (st != null) {
					int p = arr.point(new Point2d(s.a.x + st[0] * (s.b.x - s.a.x), s.a.y + st[0] * (s.b.y - s.a.y)));
					on.get(i).add(p);
					on.get(j).add(p);
				}
			}
		// points lying on a segment split it
		arr.segPts = new int[n][];
		Map<Long, Integer> edgeIx = new HashMap<Long, Integer>();
		for (int i = 0; i < n; i++) {
			final Seg s = segs.get(i);
			List<Integer> l = on.get(i);
			for (int p = 0; p < arr.pts.size(); p++) {
				Point2d q = arr.pts.get(p);
				if (!l.contains(p) && Inter2D.distSqToNearestPtOnLineSeg(s.a.x, s.a.y, s.b.x, s.b.y, q.x, q.y) <= tol * tol)
					l.add(p);
			}
			final double dx = s.b.x - s.a.x, dy = s.b.y - s.a.y;
			final List<Point2d> pts = arr.pts;
			Collections.sort(l, (p, q) -> Double.compare((pts.get(p).x - s.a.x) * dx + (pts.get(p).y - s.a.y) * dy,
					(pts.get(q).x - s.a.x) * dx + (pts.get(q).y - s.a.y) * dy));
			List<Integer> ordered = new ArrayList<Integer>();
			for (int p : l)
				if (ordered.isEmpty() || ordered.get(ordered.size() - 1) != p)
					ordered.add(p);
			arr.segPts[i] = new int[ordered.size()];
			for (int k = 0; k < ordered.size(); k++) {
				arr.segPts[i][k] = ordered.get(k);
				if (k == 0)
					continue;
				int u = ordered.get(k - 1), v = ordered.get(k);
				long key = (long) Math.min(u, v) << 32 | Math.max(u, v);
				Integer e = edgeIx.get(key);
				if (e == null) {
					edgeIx.put(key, arr.edges.size());
					arr.edges.add(new int[] { u, v });
					arr.edgeGroups.add(s.groups);
				}
				else
					arr.edgeGroups.set(e, AModelObj.union(arr.edgeGroups.get(e), s.groups));
			}
		}
		traceFaces(arr, regions);
		return arr;
	}

	private static int from(Arrangement arr, int h) {
		return arr.edges.get(h / 2)[h % 2];
	}

	private static int to(Arrangement arr, int h) {
		return arr.edges.get(h / 2)[1 - h % 2];
	}

	private static double angle(Arrangement arr, int h) {
		Point2d a = arr.pts.get(from(arr, h)), b = arr.pts.get(to(arr, h));
		return Math.atan2(b.y - a.y, b.x - a.x);
	}

	/** Walks the half-edges keeping each face on the left; counter-clockwise cycles bound faces. */
	private static void traceFaces(final Arrangement arr, List<Region> regions) {
		int nh = arr.edges.size() * 2;
		List<List<Integer>> out = new ArrayList<List<Integer>>();
		for (int i = 0; i < arr.pts.size(); i++)
			out.add(new ArrayList<Integer>());
		for (int h = 0; h < nh; h++)
			out.get(from(arr, h)).add(h);
		final double[] ang = new double[nh];
		for (int h = 0; h < nh; h++)
			ang[h] = angle(arr, h);
		for (List<Integer> l : out)
			Collections.sort(l, (a, b) -> Double.compare(ang[a], ang[b]));
		int[] next = new int[nh];
		for (int h = 0; h < nh; h++) {
			List<Integer> l = out.get(to(arr, h));
			int k = l.indexOf(h ^ 1);
			next[h] = l.get((k - 1 + l.size()) % l.size());
		}
		boolean[] seen = new boolean[nh];
		List<int[]> pos = new ArrayList<int[]>(), neg = new ArrayList<int[]>();
		List<Double> posArea = new ArrayList<Double>();
		for (int h0 = 0; h0 < nh; h0++) {
			if (seen[h0])
				continue;
			List<Integer> cyc = new ArrayList<Integer>();
			for (int h = h0; !seen[h]; h = next[h]) {
				seen[h] = true;
				cyc.add(h);
			}
			int[] c = new int[cyc.size()];
			double area = 0;
			for (int i = 0; i < c.length; i++) {
				c[i] = cyc.get(i);
				Point2d a = arr.pts.get(from(arr, c[i])), b = arr.pts.get(to(arr, c[i]));
				area += a.x * b.y - b.x * a.y;
			}
			if (area > 0) {
				pos.add(c);
				posArea.add(area);
			}
			else
				neg.add(c);
		}
		List<List<int[]>> holes = new ArrayList<List<int[]>>();
		for (int i = 0; i < pos.size(); i++)
			holes.add(new ArrayList<int[]>());
		for (int[] c : neg) {
			Point2d p = arr.pts.get(from(arr, c[0]));
			int best = -1;
			for (int i = 0; i < pos.size(); i++)
				if ((best < 0 || posArea.get(i) < posArea.get(best)) && strictlyInside(arr, pos.get(i), p))
					best = i;
			if (best >= 0)
				holes.get(best).add(c);
		}
		for (int i = 0; i < pos.size(); i++) {
			List<Point2d[]> loops = new ArrayList<Point2d[]>();
			loops.add(points(arr, pos.get(i)));
			for (int[] h : holes.get(i))
				loops.add(points(arr, h));
			Point2d p = samplePoint(arr, pos.get(i), loops);
			if (p == null)
				continue;
			Piece piece = null;
			for (Region r : regions)
				if (r.contains(p)) {
					if (piece == null) {
						piece = new Piece();
						piece.flipped = r.flipped;
					}
					piece.groups = AModelObj.union(piece.groups, r.groups);
				}
			if (piece == null)
				continue;
			piece.loops.add(pos.get(i));
			piece.loops.addAll(holes.get(i));
			arr.faces.add(piece);
		}
	}

	private static Point2d[] points(Arrangement arr, int[] cyc) {
		Point2d[] p = new Point2d[cyc.length];
		for (int i = 0; i < p.length; i++)
			p[i] = arr.pts.get(from(arr, cyc[i]));
		return p;
	}

	private static boolean strictlyInside(Arrangement arr, int[] cyc, Point2d p) {
		List<Point2d[]> l = Arrays.<Point2d[]> asList(points(arr, cyc));
		for (Point2d[] loop : l)
			for (int i = 0, j = loop.length - 1; i < loop.length; j = i++)
				if (Inter2D.distSqToNearestPtOnLineSeg(loop[i].x, loop[i].y, loop[j].x, loop[j].y, p.x, p.y) <= arr.tol * arr.tol)
					return false;
		return inside(l, p, 0);
	}

	/** A point just inside the face, off its edges, or null for a face with no room inside. */
	private static Point2d samplePoint(Arrangement arr, int[] outer, List<Point2d[]> loops) {
		Integer[] order = new Integer[outer.length];
		final double[] len = new double[outer.length];
		for (int i = 0; i < outer.length; i++) {
			order[i] = i;
			len[i] = arr.pts.get(from(arr, outer[i])).distance(arr.pts.get(to(arr, outer[i])));
		}
		Arrays.sort(order, (a, b) -> Double.compare(len[b], len[a]));
		for (int i : order) {
			Point2d a = arr.pts.get(from(arr, outer[i])), b = arr.pts.get(to(arr, outer[i]));
			for (double f = 1e-3; f > 1e-7; f /= 10) {
				Point2d p = new Point2d((a.x + b.x) / 2 - (b.y - a.y) * f, (a.y + b.y) / 2 + (b.x - a.x) * f);
				if (clearOf(arr, p) && inside(loops, p, 0))
					return p;
			}
		}
		return null;
	}

	private static boolean clearOf(Arrangement arr, Point2d p) {
		for (int[] e : arr.edges) {
			Point2d a = arr.pts.get(e[0]), b = arr.pts.get(e[1]);
			if (Inter2D.distSqToNearestPtOnLineSeg(a.x, a.y, b.x, b.y, p.x, p.y) <= arr.tol * arr.tol)
				return false;
		}
		return true;
	}
}
