package melvotra.geometry;

import java.io.Serializable;

/**
 * Single-precision axis-aligned box, for compact search trees. Containment codes as in AABox.
 */
public class AABoxf implements Serializable {
	private static final long serialVersionUID = 1L;

	public final float minx, miny, minz, maxx, maxy, maxz;

	/** Rounded outward, so the float box always encloses the double one. */
	public AABoxf(AABox box) {
		minx = down(box.min.x);
		miny = down(box.min.y);
		minz = down(box.min.z);
		maxx = up(box.max.x);
		maxy = up(box.max.y);
		maxz = up(box.max.z);
	}

	private static float down(double d) {
		float f = (float) d;
		return f > d ? Math.nextDown(f) : f;
	}

	private static float up(double d) {
		float f = (float) d;
		return f < d ? Math.nextUp(f) : f;
	}

	AABox toAABox() {
		return new AABox(minx, miny, minz, maxx, maxy, maxz);
	}

	public int contains(AABoxf b) {
		if (b.minx > maxx || b.maxx < minx || b.miny > maxy || b.maxy < miny || b.minz > maxz || b.maxz < minz)
			return AABox.OUTSIDE;
		if (b.minx >= minx && b.maxx <= maxx && b.miny >= miny && b.maxy <= maxy && b.minz >= minz && b.maxz <= maxz)
			return AABox.INSIDE;
		return AABox.INTERSECTING;
	}
}
