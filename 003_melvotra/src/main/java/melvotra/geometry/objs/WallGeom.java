package melvotra.geometry.objs;

import java.util.Collection;

import javax.vecmath.Matrix4d;
import javax.vecmath.Point2d;
import javax.vecmath.Point3d;
import javax.vecmath.Vector3d;

import melvotra.geometry.AABox;
import melvotra.geometry.Util3D;
import melvotra.util.HashPool;

/**
 * Vertical wall on the line a-b from z = bottom to top; positive thickness lies to the left of a-b seen
 * from above, negative to the right. It explodes into six quads: the a-b face, the face opposite it, the
 * ends at a and b, the bottom and the top, each facing outward.
 */
public class WallGeom implements IGeom {
	private static final long serialVersionUID = 1L;

	public final Point2d a, b;
	public final double bottom, top, thickness;

	public WallGeom(Point2d a, Point2d b, double bottom, double top, double thickness) {
		this.a = a;
		this.b = b;
		this.bottom = bottom;
		this.top = top;
		this.thickness = thickness;
	}

	/** Offset from the a-b face to the opposite face. */
	private Vector3d offset() {
		Vector3d n = new Vector3d(-(b.y - a.y), b.x - a.x, 0);
		if (n.lengthSquared() > 0)
			n.normalize();
		n.scale(thickness);
		return n;
	}

	/** a, b, a', b' at the bottom, then the same at the top. */
	private Point3d[] corners() {
		Vector3d n = offset();
		Point3d[] c = new Point3d[8];
		for (int i = 0; i < 2; i++) {
			double z = i == 0 ? bottom : top;
			c[4 * i] = new Point3d(a.x, a.y, z);
			c[4 * i + 1] = new Point3d(b.x, b.y, z);
			c[4 * i + 2] = new Point3d(a.x + n.x, a.y + n.y, z);
			c[4 * i + 3] = new Point3d(b.x + n.x, b.y + n.y, z);
		}
		return c;
	}

	public AABox getBoundingBox(AABox aabb) {
		aabb.add(corners());
		return aabb;
	}

	public IDOG getDOG() {
		return IDOG.FREE;
	}

	/**
	 * A transform keeping z vertical and unscaled and the offset square to a-b gives a wall again;
	 * others wrap this wall.
	 */
	public IGeom transform(Matrix4d xform) {
		if (xform.m20 != 0 || xform.m21 != 0 || xform.m02 != 0 || xform.m12 != 0 || xform.m22 != 1)
			return new TransformedGeom(xform, this);
		Point3d[] c = GeomUtil.xformVerts(corners(), xform);
		Vector3d ab = Util3D.vector(c[0], c[1]), off = Util3D.vector(c[0], c[2]);
		if (Math.abs(ab.dot(off)) > 1e-9 * ab.length() * off.length())
			return new TransformedGeom(xform, this);
		double t = Util3D.cross(ab, off).z < 0 ? -off.length() : off.length();
		return new WallGeom(new Point2d(c[0].x, c[0].y), new Point2d(c[1].x, c[1].y), c[0].z, c[4].z, t);
	}

	public WallGeom optimize(HashPool<Point3d> pool) {
		return this;
	}

	public boolean isAxisAlignedBlock(Matrix4d parentXform) {
		if (parentXform != null && !GeomUtil.isAxisAlignedTransform(parentXform))
			return false;
		return a.x == b.x || a.y == b.y;
	}

	public boolean isShell() {
		return false;
	}

	public boolean canExplode() {
		return true;
	}

	public int getNumPrims(int types) {
		return (types & 1) != 0 ? 6 : 0;
	}

	public Collection<IGeom> explode(Collection<IGeom> prims, Matrix4d parentXform, double errorTol) {
		Point3d[] c = corners();
		if (parentXform != null)
			c = GeomUtil.xformVerts(c, parentXform);
		int[][] faces = { { 0, 1, 5, 4 }, { 2, 6, 7, 3 }, { 0, 4, 6, 2 }, { 1, 3, 7, 5 }, { 0, 2, 3, 1 }, { 4, 5, 7, 6 } };
		for (int[] f : faces) {
			if (thickness < 0)
				prims.add(new Quad(c[f[3]], c[f[2]], c[f[1]], c[f[0]]));
			else
				prims.add(new Quad(c[f[0]], c[f[1]], c[f[2]], c[f[3]]));
		}
		return prims;
	}
}
