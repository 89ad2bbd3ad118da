/*
 * Pairs a geometry modelled around the origin with an attached-point location, and places that
 * geometry by the matrix the location returns. The bounding box, explode and transform methods
 * apply or move that placement. Primitive counts and the shell and block tests pass straight to
 * the inner geometry. Both fields are final, so optimize and transform return a new wrapper
 * instead of changing this one.
 */
package eltabex.domain.devices;

import java.util.Collection;

import javax.vecmath.Matrix4d;
import javax.vecmath.Point3d;

import eltabex.domain.geom.AttachedPointLoc;

import melvotra.geometry.AABox;
import melvotra.geometry.objs.IDOG;
import melvotra.geometry.objs.IGeom;
import melvotra.util.HashPool;

public class AttachedPointGeom implements IGeom {

	public final AttachedPointLoc loc;
	public final IGeom geom;

	public AttachedPointGeom(AttachedPointLoc loc, IGeom geom) {
		this.loc = loc;
		this.geom = geom;
	}
		
	@Override
	public AttachedPointGeom optimize(HashPool<Point3d> pool) {
		IGeom ngeom = geom.optimize(pool);
		// Reference comparison: when optimizing returns the same inner object, this wrapper is
		// reused as it is.
		return (ngeom != geom)
			? new AttachedPointGeom(loc, ngeom)
			: this;
	}

	@Override
	public AABox getBoundingBox(AABox aabb) {
		Matrix4d xform = loc.toTransform();
		// The inner box is built fresh and moved into place before the merge, so the caller's box
		// grows only by the placed bounds.
		AABox bb = geom.getBoundingBox(new AABox());
		bb.transformEq(xform);
		aabb.add(bb);
		return aabb;
	}

	@Override
	public boolean canExplode() {
		return true;
	}

	@Override
	public int getNumPrims(int types) {
		return geom.getNumPrims(types);
	}

	@Override
	public Collection<IGeom> explode(
			Collection<IGeom> prims, 
			Matrix4d parentXform,
			double errorTol) 
	{
		Matrix4d xform = loc.toTransform();
		if (parentXform != null) {
			// Copied so the caller's matrix stays unchanged. The product is parent times location,
			// so points get the location transform first and then the parent transform.
			parentXform = new Matrix4d(parentXform);
			parentXform.mul(xform);
		} else {
			parentXform = xform;
		}
		return geom.explode(prims, parentXform, errorTol);
	}

	@Override
	public IDOG getDOG() {
		return IDOG.FREE;
	}

	@Override
	public IGeom transform(Matrix4d xform) {
		// Only the location moves; the inner geometry stays defined about the origin.
		AttachedPointLoc newLoc = loc.transform(xform);
		return new AttachedPointGeom(newLoc, geom);
	}

	@Override
	public boolean isAxisAlignedBlock(Matrix4d parentXform) {
		return geom.isAxisAlignedBlock(parentXform);
	}

	@Override
	public boolean isShell() {
		return geom.isShell();
	}
	
}
