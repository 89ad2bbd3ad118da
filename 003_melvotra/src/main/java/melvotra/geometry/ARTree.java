package melvotra.geometry;

/**
 * Spatial search tree of items keyed by boxes. A query's IRTreeTest classifies each box (AABox codes: 0
 * inside, 1 intersecting, 2 outside) and the IRTreeTestResult receives the items not outside; its
 * methods return false to stop the search.
 */
public interface ARTree<T> {

	interface IRTreeTest {
		int testContainment(AABox box);
	}

	interface IRTreeTestResult<T> {
		boolean markInside(T item);

		boolean markIntersecting(T item);
	}

	void insert(AABox box, T item);

	boolean remove(T item);

	/** False when the result stopped the search. */
	boolean find(IRTreeTest test, IRTreeTestResult<T> result);
}
