package eltabex.mv.manipulators;

import java.util.Collection;

import javax.vecmath.Vector3d;

import eltabex.domain.IGeomSrc;

/**
 * Grip that moves along the normals of the faces attached to its handle.
 * 
 * @param <T>
 *            Type of IGeomSrc that this grip will modify.
 */
public class ExtrudeFaceGrip<T extends IGeomSrc> extends DirectionalHandleGrip<T> {

	public ExtrudeFaceGrip(final IHandle<T> attachedHandle, final double distFromHandle) {
		// There is no direction of its own; location and constraint use the first normal of the
		// handle's attached faces.
		super(attachedHandle, null, distFromHandle);
	}

	@Override
	public Collection<Vector3d> getConstrainingDirections() {
		return getAttachedHandle().getAttachedFaceNormals();
	}
}
