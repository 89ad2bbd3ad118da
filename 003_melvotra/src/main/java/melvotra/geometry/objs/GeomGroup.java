package melvotra.geometry.objs;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import javax.vecmath.Matrix4d;
import javax.vecmath.Point3d;

import melvotra.geometry.AABox;
import melvotra.util.HashPool;

/**
 * Several geometries taken as one; exploding yields the children.
 */
public class GeomGroup implements IGeom {
	private static final long serialVersionUID = 1L;

	public final List<IGeom> children;

	public GeomGroup(Collection<IGeom> children) {
		this.children = new ArrayList<IGeom>(children);
	}

	public AABox getBoundingBox(AABox aabb) {
		for (IGeom g : children)
			g.getBoundingBox(aabb);
		return aabb;
	}

	/** The strictest restriction of any child on each axis, else FREE. */
	public IDOG getDOG() {
		final int[] rot = { 2, 2, 2 };
		for (IGeom g : children)
			for (int axis = 0; axis < 3; axis++)
				rot[axis] = Math.min(rot[axis], g.getDOG().getAllowedRotation(axis));
		if (rot[0] == rot[1] && rot[0] == rot[2])
			return rot[0] == 0 ? IDOG.NONE : rot[0] == 1 ? IDOG.ALIGNED : IDOG.FREE;
		return new IDOG() {
			public int getAllowedRotation(int axis) {
				return rot[axis];
			}
		};
	}

	public GeomGroup transform(Matrix4d xform) {
		List<IGeom> n = new ArrayList<IGeom>(children.size());
		for (IGeom g : children)
			n.add(g.transform(xform));
		return new GeomGroup(n);
	}

	public GeomGroup optimize(HashPool<Point3d> pool) {
		boolean changed = false;
		List<IGeom> n = new ArrayList<IGeom>(children.size());
		for (IGeom g : children) {
			IGeom o = g.optimize(pool);
			changed |= o != g;
			n.add(o);
		}
		return changed ? new GeomGroup(n) : this;
	}

	public boolean isAxisAlignedBlock(Matrix4d parentXform) {
		return false;
	}

	public boolean isShell() {
		for (IGeom g : children)
			if (!g.isShell())
				return false;
		return true;
	}

	public boolean canExplode() {
		return true;
	}

	public int getNumPrims(int types) {
		int n = 0;
		for (IGeom g : children)
			n += g.getNumPrims(types);
		return n;
	}

	public Collection<IGeom> explode(Collection<IGeom> prims, Matrix4d parentXform, double errorTol) {
		for (IGeom g : children)
			prims.add(parentXform == null ? g : g.transform(parentXform));
		return prims;
	}
}
