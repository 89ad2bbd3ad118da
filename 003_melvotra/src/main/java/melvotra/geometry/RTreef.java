package melvotra.geometry;

/**
 * R-tree keyed by single-precision boxes; the search tree itself is an RTree.
 */
public class RTreef<T> {

	/** Classifies a box as AABoxf.contains does: 0 inside, 1 intersecting, 2 outside. */
	public abstract static class ITest {
		public abstract int testContainment(AABoxf box);
	}

	private final int d_min, d_max;
	private RTree<T> d_tree;

	public RTreef(int minChildren, int maxChildren) {
		d_min = minChildren;
		d_max = maxChildren;
		d_tree = new RTree<T>(minChildren, maxChildren);
	}

	public void clear() {
		d_tree = new RTree<T>(d_min, d_max);
	}

	public void insert(AABoxf box, T item) {
		d_tree.insert(box.toAABox(), item);
	}

	public boolean remove(T item) {
		return d_tree.remove(item);
	}

	public boolean find(final ITest test, ARTree.IRTreeTestResult<T> result) {
		return d_tree.find(new RTree.IRTreeTest() {
			public int testContainment(AABox box) {
				return test.testContainment(new AABoxf(box));
			}
		}, result);
	}
}
