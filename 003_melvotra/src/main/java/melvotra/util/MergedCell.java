package melvotra.util;

/**
 * A box of grid cells carrying a value. Bounds are inclusive on every axis, so a single cell has
 * x1 == x2, y1 == y2 and z1 == z2.
 */
public class MergedCell<T> {
	public T val;
	public int x1, x2, y1, y2, z1, z2;

	public MergedCell(T val, int x1, int x2, int y1, int y2, int z1, int z2) {
		this.val = val;
		this.x1 = x1;
		this.x2 = x2;
		this.y1 = y1;
		this.y2 = y2;
		this.z1 = z1;
		this.z2 = z2;
	}

	int lo(AdjacencyMerger.Dir dir) {
		return dir == AdjacencyMerger.Dir.X ? x1 : dir == AdjacencyMerger.Dir.Y ? y1 : z1;
	}

	int hi(AdjacencyMerger.Dir dir) {
		return dir == AdjacencyMerger.Dir.X ? x2 : dir == AdjacencyMerger.Dir.Y ? y2 : z2;
	}

	@Override
	public String toString() {
		return "[" + x1 + ".." + x2 + ", " + y1 + ".." + y2 + ", " + z1 + ".." + z2 + "] " + val;
	}
}
