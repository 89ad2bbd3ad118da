package melvotra.geometry.objs;

import java.util.Collection;

import javax.vecmath.Matrix4d;
import javax.vecmath.Point3d;

import melvotra.geometry.AABox;
import melvotra.geometry.Util3D;
import melvotra.util.HashPool;

/**
 * A single point.
 */
public class Point implements IGeom {
	private static final long serialVersionUID = 1L;

	public final Point3d loc;

	public Point(Point3d loc) {
		this.loc = loc;
	}

	public AABox getBoundingBox(AABox aabb) {
		aabb.add(loc);
		return aabb;
	}

	public IDOG getDOG() {
		return IDOG.FREE;
	}

	public Point transform(Matrix4d xform) {
		return new Point(Util3D.xform(xform, loc));
	}

	public Point optimize(HashPool<Point3d> pool) {
		Point3d p = pool.getExisting(loc);
		return p == loc ? this : new Point(p);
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
		return (types & 4) != 0 ? 1 : 0;
	}

	public Collection<IGeom> explode(Collection<IGeom> prims, Matrix4d parentXform, double errorTol) {
		prims.add(parentXform == null ? this : transform(parentXform));
		return prims;
	}
}
