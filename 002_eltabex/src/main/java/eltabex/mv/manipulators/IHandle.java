package eltabex.mv.manipulators;

import java.util.Collection;

import javax.vecmath.Point3d;
import javax.vecmath.Vector3d;

import eltabex.domain.IGeomSrc;

import melvotra.util.Keyable;

/**
 * A point of a manipulator that the user drags through one of its grips.
 * 
 * @param <T>
 *            Type of IGeomSrc that this handle modifies.
 */
public interface IHandle<T extends IGeomSrc> extends Keyable {

	IManipulator<T> getAttachedManipulator();

	/** 0 means nothing is displayed. */
	int getDisplayMode();

	void setDisplayMode(int displayMode);

	Point3d getLocation();

	/** The normals of the faces that this handle belongs to. */
	Collection<Vector3d> getAttachedFaceNormals();

	Collection<IHandleGrip<T>> getGrips();

	/**
	 * Moves the handle, and with it the geometry, to the given location.
	 * 
	 * @return whether anything changed.
	 */
	boolean modifyHandleLocation(Vector3d viewingDir, Point3d newLocation);
}
