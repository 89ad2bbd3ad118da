package melvotra.geometry.objs;

import java.util.Collection;

import javax.vecmath.Matrix4d;
import javax.vecmath.Point3d;

import melvotra.geometry.AABox;
import melvotra.geometry.Util3D;
import melvotra.util.HashPool;

/**
 * A straight segment from p1 to p2.
 */
public class LineSeg implements IGeom {
	private static final long serialVersionUID = 1L;

	public final Point3d p1, p2;

	public LineSeg(Point3d p1, Point3d p2) {
		this.p1 = p1;
		this.p2 = p2;
	}

	public AABox getBoundingBox(AABox aabb) {
		aabb.add(p1);
		aabb.add(p2);
		return aabb;
	}

	public IDOG getDOG() {
		return IDOG.FREE;
	}

	public LineSeg transform(Matrix4d xform) {
		return new LineSeg(Util3D.xform(xform, p1), Util3D.xform(xform, p2));
	}

	public LineSeg optimize(HashPool<Point3d> pool) {
		Point3d n1 = pool.getExisting(p1), n2 = pool.getExisting(p2);
		return n1 == p1 && n2 == p2 ? this : new LineSeg(n1, n2);
	}

	public boolean isAxisAlignedBlock(Matrix4d parentXform) {
		return false;
	}

	public boolean isShell() {
		return true;
	}

	public boolean canExplode() {
		return false;
	}

	public int getNumPrims(int types) {
		return (types & 2) != 0 ? 1 : 0;
	}

	public Collection<IGeom> explode(Collection<IGeom> prims, Matrix4d parentXform, double errorTol) {
		prims.add(parentXform == null ? this : transform(parentXform));
		return prims;
	}
}
