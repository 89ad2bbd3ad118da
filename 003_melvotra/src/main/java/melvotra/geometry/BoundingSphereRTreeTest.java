package melvotra.geometry;

/**
 * R-tree query for the boxes a BoundingSphere contains (0) or meets (1).
 */
public class BoundingSphereRTreeTest implements RTree.IRTreeTest {
	private final BoundingSphere sphere;

	public BoundingSphereRTreeTest(BoundingSphere sphere) {
		this.sphere = sphere;
	}

	public int testContainment(AABox b) {
		return sphere.contains(b);
	}
}
