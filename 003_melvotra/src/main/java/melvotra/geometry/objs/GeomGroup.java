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

	/** The first child's restriction that is not FREE, else FREE. */
	public IDOG getDOG() {
		for (IGeom g : children)
			if (g.getDOG() != IDOG.FREE)
				return g.getDOG();
		return IDOG.FREE;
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
