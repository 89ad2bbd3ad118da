package melvotra.geometry.objs;

import java.io.Serializable;
import java.util.Collection;

import javax.vecmath.Matrix4d;
import javax.vecmath.Point3d;

import melvotra.geometry.AABox;
import melvotra.util.HashPool;

/**
 * Immutable geometry of a model object. Primitive type bits: 1 surfaces, 2 curves, 4 points.
 */
public interface IGeom extends Serializable {

	/** Adds this geometry's bounds to aabb and returns it. */
	AABox getBoundingBox(AABox aabb);

	/** The transforms this geometry may undergo and stay itself. */
	IDOG getDOG();

	/** A transformed copy (this geometry is not changed). */
	IGeom transform(Matrix4d xform);

	/** This geometry with its points swapped for the pool's equal instances; this when none changed. */
	IGeom optimize(HashPool<Point3d> pool);

	boolean isAxisAlignedBlock(Matrix4d parentXform);

	/** True for surfaces without volume, false for solids. */
	boolean isShell();

	boolean canExplode();

	int getNumPrims(int types);

	/** Adds the parts of this geometry, carried by parentXform (null for none), to prims and returns prims. */
	Collection<IGeom> explode(Collection<IGeom> prims, Matrix4d parentXform, double errorTol);
}
