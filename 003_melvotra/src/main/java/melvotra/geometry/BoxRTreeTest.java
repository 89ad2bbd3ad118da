package melvotra.geometry;

/**
 * R-tree query for the boxes a Box3d contains (0) or meets (1).
 */
public class BoxRTreeTest implements RTree.IRTreeTest {
	private final Box3d box;

	public BoxRTreeTest(Box3d box) {
		this.box = box;
	}

	public int testContainment(AABox b) {
		return box.contains(b);
	}
}
