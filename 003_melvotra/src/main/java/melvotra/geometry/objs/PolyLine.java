package melvotra.geometry.objs;

import java.util.Collection;

import javax.vecmath.Matrix4d;
import javax.vecmath.Point3d;

import melvotra.geometry.AABox;
import melvotra.util.HashPool;

/**
 * Connected line segments through verts. A continuous polyline is one primitive; otherwise each
 * segment is.
 */
public class PolyLine implements IGeom {
	private static final long serialVersionUID = 1L;

	public final Point3d[] verts;
	public final boolean continuous;

	public PolyLine(Point3d[] verts, boolean continuous) {
		this.verts = verts;
		this.continuous = continuous;
	}

	public AABox getBoundingBox(AABox aabb) {
		aabb.add(verts);
		return aabb;
	}

	public IDOG getDOG() {
		return IDOG.FREE;
	}

	public PolyLine transform(Matrix4d xform) {
		return new PolyLine(GeomUtil.xformVerts(verts, xform), continuous);
	}

	public PolyLine optimize(HashPool<Point3d> pool) {
		boolean changed = false;
		Point3d[] n = new Point3d[verts.length];
		for (int i = 0; i < n.length; i++) {
			n[i] = pool.getExisting(verts[i]);
			changed |= n[i] != verts[i];
		}
		return changed ? new PolyLine(n, continuous) : this;
	}

	public boolean isAxisAlignedBlock(Matrix4d parentXform) {
		return false;
	}

	public boolean isShell() {
		return true;
	}

	public boolean canExplode() {
		return !continuous;
	}

	public int getNumPrims(int types) {
		if ((types & 2) == 0 || verts.length < 2)
			return 0;
		return continuous ? 1 : verts.length - 1;
	}

	public Collection<IGeom> explode(Collection<IGeom> prims, Matrix4d parentXform, double errorTol) {
		Point3d[] v = parentXform == null ? verts : GeomUtil.xformVerts(verts, parentXform);
		if (continuous)
			prims.add(new PolyLine(v, true));
		else
			for (int i = 0; i + 1 < v.length; i++)
				prims.add(new LineSeg(v[i], v[i + 1]));
		return prims;
	}
}
