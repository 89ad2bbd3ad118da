package melvotra.geometry.objs;

import java.util.Collection;

import javax.vecmath.Matrix4d;
import javax.vecmath.Point3d;

import melvotra.geometry.AABox;
import melvotra.util.HashPool;

/**
 * Geometry with nothing in it.
 */
public class EmptyGeom implements IGeom {
	private static final long serialVersionUID = 1L;

	public static final EmptyGeom INSTANCE = new EmptyGeom();

	private EmptyGeom() {
	}

	private Object readResolve() {
		return INSTANCE;
	}

	public AABox getBoundingBox(AABox aabb) {
		return aabb;
	}

	public IDOG getDOG() {
		return IDOG.FREE;
	}

	public EmptyGeom transform(Matrix4d xform) {
		return this;
	}

	public EmptyGeom optimize(HashPool<Point3d> pool) {
		return this;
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
		return 0;
	}

	public Collection<IGeom> explode(Collection<IGeom> prims, Matrix4d parentXform, double errorTol) {
		return prims;
	}
}
