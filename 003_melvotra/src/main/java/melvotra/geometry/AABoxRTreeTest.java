package melvotra.geometry;

/**
 * R-tree query for the boxes a AABox contains (0) or meets (1).
 */
public class AABoxRTreeTest implements RTree.IRTreeTest {
	private final AABox box;

	public AABoxRTreeTest(AABox box) {
		this.box = box;
	}

	public int testContainment(AABox b) {
		return box.contains(b);
	}
}
