package melvotra.util;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

/**
 * Packs grid cells into larger boxes: first runs along z, then slabs along x, then boxes along y.
 * Two boxes merge when they touch along the axis, have the same extent on the other two, and the
 * query gives a merged value for them.
 */
public interface AdjacencyMerger {

	enum Dir {
		X, Y, Z
	}

	/** Decides whether two adjacent cells merge along dir: their merged value, or null. */
	interface IMergeQuery<T> {
		T merge(T v1, T v2, Dir dir);
	}

	static <T> Collection<MergedCell<T>> mergeCells(Collection<MergedCell<T>> cells, IMergeQuery<T> query) {
		List<MergedCell<T>> merged = new ArrayList<MergedCell<T>>(cells);
		merged = Pass.merge(merged, Dir.Z, Dir.X, Dir.Y, query);
		merged = Pass.merge(merged, Dir.X, Dir.Y, Dir.Z, query);
		merged = Pass.merge(merged, Dir.Y, Dir.Z, Dir.X, query);
		return merged;
	}

	/** One greedy pass along an axis. */
	final class Pass {
		private Pass() {
		}

		static <T> List<MergedCell<T>> merge(List<MergedCell<T>> cells, final Dir dir, final Dir a, final Dir b,
				IMergeQuery<T> query) {
			// Boxes that may merge along dir sit together in ascending order along dir.
			Collections.sort(cells, new Comparator<MergedCell<T>>() {
				public int compare(MergedCell<T> c1, MergedCell<T> c2) {
					for (Dir d : new Dir[] { a, b }) {
						int diff = Integer.compare(c1.lo(d), c2.lo(d));
						if (diff == 0)
							diff = Integer.compare(c1.hi(d), c2.hi(d));
						if (diff != 0)
							return diff;
					}
					return Integer.compare(c1.lo(dir), c2.lo(dir));
				}
			});
			List<MergedCell<T>> result = new ArrayList<MergedCell<T>>();
			MergedCell<T> run = null;
			for (MergedCell<T> cell : cells) {
				if (run != null && run.lo(a) == cell.lo(a) && run.hi(a) == cell.hi(a) && run.lo(b) == cell.lo(b)
						&& run.hi(b) == cell.hi(b) && run.hi(dir) + 1 == cell.lo(dir)) {
					T val = query.merge(run.val, cell.val, dir);
					if (val != null) {
						run.val = val;
						if (dir == Dir.X)
							run.x2 = cell.x2;
						else if (dir == Dir.Y)
							run.y2 = cell.y2;
						else
							run.z2 = cell.z2;
						continue;
					}
				}
				run = new MergedCell<T>(cell.val, cell.x1, cell.x2, cell.y1, cell.y2, cell.z1, cell.z2);
				result.add(run);
			}
			return result;
		}
	}
}
