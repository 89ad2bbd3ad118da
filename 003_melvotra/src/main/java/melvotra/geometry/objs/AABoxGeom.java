/*
 * Represents an axis-aligned box by its min and max corners, plus a packed swizzle. The swizzle
 * records which of the six axis directions (indexes into GeomUtil.AXIS_VECS) the x, y and z min
 * faces map to. For matrices that GeomUtil treats as axis-aligned, transform keeps the box form by
 * moving the corners and re-snapping the swizzle axes. Any other matrix wraps the box in a
 * TransformedGeom. explode builds the eight corners, optionally transforms them, and uses the
 * decoded swizzle to choose which s_faces entry fills each quad slot of a single Mesh.
 */
package melvotra.geometry.objs;

import java.util.Collection;

import javax.vecmath.Matrix4d;
import javax.vecmath.Point3d;
import javax.vecmath.Vector3d;

import melvotra.geometry.AABox;
import melvotra.geometry.GeomConstants;
import melvotra.geometry.Util3D;
import melvotra.util.HashPool;

public class AABoxGeom implements IGeom {

	private static final long serialVersionUID = 1L;

	//Face indexes, one per axis-aligned normal. They come in min/max pairs; the opposite
	//	face of an index is found with oppositeix. Same indexing as GeomUtil.AXIS_VECS.
	public static final int MIN_X = 0;
	public static final int MAX_X = 1;
	public static final int MIN_Y = 2;
	public static final int MAX_Y = 3;
	public static final int MIN_Z = 4;
	public static final int MAX_Z = 5;
	/**
	 * Corner numbers follow the order built in explode: index = 4*xbit + 2*ybit + zbit, where a
	 * set bit means the max coordinate; for example MAX_Y {6,2,3,7} lists exactly the corners with
	 * the y bit set.
	 */
	private static final int s_faces[][]; //corner indexes of the four vertices of each face
	static {
		s_faces = new int[6 * 4 / 4][];
		s_faces[MIN_X] = new int[] { 2, 0, 1, 3 };
		s_faces[MAX_X] = new int[] { 4, 6, 7, 5 };
		s_faces[MIN_Y] = new int[] { 0, 4, 5, 1 };
		s_faces[MAX_Y] = new int[] { 6, 2, 3, 7 };
		s_faces[MIN_Z] = new int[] { 0, 2, 6, 4 };
		s_faces[MAX_Z] = new int[] { 5, 7, 3, 1 };
	}

	//minimum corner
	public final Point3d min;
	//max corner
	public final Point3d max;
	//encoded axis indexes (into GeomUtil.AXIS_VECS) for x, y and z, 4 bits each
	public final short swizzle;


	public AABoxGeom(AABox box) {
		this(box.getMin(), box.getMax(), 0);
	}

	public AABoxGeom(Point3d min, Point3d max, int swizzle) {
		this.min = min;
		this.max = max;
		// A swizzle of 0 selects the default MIN_X, MIN_Y, MIN_Z encoding, which is 0 | 2<<4 |
		// 4<<8 = 0x420.
		this.swizzle = (short) (swizzle == 0 ? encodeSwzl(MIN_X, MIN_Y, MIN_Z) : swizzle);// store as 4 bits from bottom
	}

	private static short encodeSwzl(int minx, int miny, int minz) {
		return (short) (minx | (miny << 4) | (minz << 8));
	}

	/**
	 * Reverses encodeSwzl: 0x420 decodes to {0, 2, 4}; each value has to be 0 to 5 to index
	 * AXIS_VECS and s_faces.
	 */
	private static int[] decodeSwzl(short s) {
		return new int[] { (s) & 0xF, (s & 0xF0) >> 4, (s & 0xF00) >> 8 };
	}


	@Override
	public int hashCode() {
		// Combines the same three fields that equals compares, so equal boxes hash equally.
		return 4739 + min.hashCode() + max.hashCode() + swizzle;
	}

	@Override
	public boolean equals(Object obj) {
		return obj == this
				|| ((obj instanceof AABoxGeom) && ((AABoxGeom) obj).min.equals(min) && ((AABoxGeom) obj).max.equals(max)
						&& ((AABoxGeom) obj).swizzle == swizzle);
	}

	@Override
	public AABoxGeom optimize(HashPool<Point3d> pool) {
		Point3d newMin = pool.getExisting(min);
		Point3d newMax = pool.getExisting(max);
		// Returning this when both corners are already the pooled instances lets callers detect no
		// change by identity.
		return newMin == min && newMax == max ? this : new AABoxGeom(newMin, newMax, swizzle);
	}

	@Override
	public AABox getBoundingBox(AABox aabb) {
		aabb.addForMin(min);
		aabb.addForMax(max);
		return aabb;
	}

	@Override
	public IDOG getDOG() {
		return IDOG.FREE;
	}

	@Override
	public IGeom transform(Matrix4d xform) {
		// Only matrices accepted by GeomUtil.isAxisAlignedTransform keep the box form; any other
		// matrix yields a TransformedGeom around this unchanged box.
		if (GeomUtil.obeysDOG(xform, IDOG.ALIGNED)) {
			Point3d newMin = Util3D.xform(xform, min);
			Point3d newMax = Util3D.xform(xform, max);
			Util3D.rectify(newMin, newMax);

			Vector3d[] swizzleVecs = getMinVecs();

			for (int i = 0; i < swizzleVecs.length; i++) {
				swizzleVecs[i] = Util3D.xform(xform, swizzleVecs[i]);
				// Zero-length results are left unnormalized, since normalizing a zero vector would
				// divide by zero.
				if (swizzleVecs[i].lengthSquared() != 0.0)
					swizzleVecs[i].normalize();
			}

			// Each transformed axis is snapped to the nearest of the six directions; e.g. the
			// default MIN_X vector (-1,0,0) under a 90 degree turn about z becomes (0,-1,0), which
			// is index MIN_Y.
			int axisx = getAxis(swizzleVecs[0]);
			int axisy = getAxis(swizzleVecs[1]);
			int axisz = getAxis(swizzleVecs[2]);

			short newSwizzle = encodeSwzl(axisx, axisy, axisz);
			return new AABoxGeom(newMin, newMax, newSwizzle);
		}
		else {
			return new TransformedGeom(xform, this);
		}
	}

	private int getAxis(Vector3d vec) {
		Vector3d closestAxis = GeomUtil.getClosestAxis(vec);
		for (int i = 0; i < GeomUtil.AXIS_VECS.length; i++)
			if (closestAxis.equals(GeomUtil.AXIS_VECS[i]))
				return i;
		// Falls back to MIN_X if nothing matched.
		return MIN_X;
	}

	//return the axis vectors encoded in the swizzle
	private Vector3d[] getMinVecs() {
		int[] ivecs = decodeSwzl(swizzle);
		Vector3d[] vecs = new Vector3d[ivecs.length];
		for (int i = 0; i < ivecs.length; i++)
			vecs[i] = GeomUtil.AXIS_VECS[ivecs[i]];
		return vecs;
	}

	@Override
	public boolean isAxisAlignedBlock(Matrix4d parentXform) {
		// Only a null or exactly identity parent transform counts as aligned here; any other
		// matrix, even an axis-aligned rotation, gives false.
		return parentXform == null || GeomConstants.IDENTITY4d.equals(parentXform);
	}

	@Override
	public boolean isShell() {
		return false;
	}

	@Override
	public boolean canExplode() {
		return true;
	}

	@Override
	public int getNumPrims(int types) {
		// When bit 1 of types is set the count is six, one per quad face; otherwise it is zero.
		return ((types & 1) != 0) ? 6 : 0;
	}

	@Override
	public Collection<IGeom> explode(Collection<IGeom> prims, Matrix4d parentXform, double errorTol) {
		//Build the 8 corners, then xform.
		Point3d vecs[] = new Point3d[] { min, new Point3d(min.x, min.y, max.z), new Point3d(min.x, max.y, min.z),
				new Point3d(min.x, max.y, max.z), new Point3d(max.x, min.y, min.z), new Point3d(max.x, min.y, max.z),
				new Point3d(max.x, max.y, min.z), max };
		// Corners 1 to 6 are fresh points and are transformed in place. Corners 0 and 7 are this
		// box's own min and max, so they get new references from Util3D.xform rather than going
		// through Matrix4d.transform, which would change them in place.
		if (parentXform != null) {
			for (int i = 1; i < 7; i++)
				parentXform.transform(vecs[i]);
			vecs[0] = Util3D.xform(parentXform, vecs[0]);
			vecs[7] = Util3D.xform(parentXform, vecs[7]);
		}

		int minixes[] = decodeSwzl(swizzle);
		int newIxes[] = new int[6];
		int xmin = minixes[0];
		// Each axis's max face is the paired opposite of its min face, e.g. MIN_Y 2 gives 3.
		int xmax = oppositeix(xmin);
		int ymin = minixes[1];
		int ymax = oppositeix(ymin);
		int zmin = minixes[2];
		int zmax = oppositeix(zmin);

		int ixes[] = new int[24];
		// Slot k of the 24 indexes receives the corners of the face the swizzle maps onto k; with
		// the default swizzle every slot gets its own face.
		setFaces(ixes, MIN_X, s_faces[xmin]);
		setFaces(ixes, MAX_X, s_faces[xmax]);
		setFaces(ixes, MIN_Y, s_faces[ymin]);
		setFaces(ixes, MAX_Y, s_faces[ymax]);
		setFaces(ixes, MIN_Z, s_faces[zmin]);
		setFaces(ixes, MAX_Z, s_faces[zmax]);

		// All six quads share the eight-corner array within one Mesh.
		prims.add(new Mesh(vecs, ixes, Mesh.PT_QUADS, false));
		return prims;
	}

	private static int oppositeix(int ix) {
		// Relies on min/max pairs being even/odd neighbours: 4 becomes 5 and 5 becomes 4.
		if (ix % 2 == 0)
			return ix + 1;
		else
			return ix - 1;
	}

	//offset designates which 'face/vertSet' of 6 possible
	private static void setFaces(int[] dstIxes, int foffset, int[] srcIxes) {
		// Each face occupies four consecutive indexes, so slot MAX_Z (5) fills positions 20 to 23.
		int offset = foffset * 4;
		dstIxes[offset + 0] = srcIxes[0];
		dstIxes[offset + 1] = srcIxes[1];
		dstIxes[offset + 2] = srcIxes[2];
		dstIxes[offset + 3] = srcIxes[3];
	}
}
