/*
 * Base grip that leaves handle movement free. It reports the positive X, Y and Z axes as its
 * constraining directions and returns any proposed point unchanged.
 */
package eltabex.mv.manipulators;

import java.util.Collection;
import java.util.Vector;

import javax.vecmath.Point3d;
import javax.vecmath.Vector3d;

import eltabex.domain.IGeomSrc;

import melvotra.geometry.GeomConstants;

public abstract class AUnconstrainedHandleGrip<T extends IGeomSrc> extends AbstractHandleGrip<T> {

	private final Collection<Vector3d> d_dirs = new Vector<Vector3d>(3);
	
	public AUnconstrainedHandleGrip(IHandle<T> attachedHandle) {
		super(attachedHandle);
		d_dirs.add(GeomConstants.VEC3D_XPOS);
		d_dirs.add(GeomConstants.VEC3D_YPOS);
		d_dirs.add(GeomConstants.VEC3D_ZPOS);
	}

	@Override
	public Collection<Vector3d> getConstrainingDirections() {
		return d_dirs;
	}

	@Override
	public Point3d constrainPoint(Vector3d viewingDir,
								  Point3d point) {
		// Returns the caller's own instance, not a copy, so modifyHandleLocation forwards exactly
		// the point it was given.
		return point;
	}

}
