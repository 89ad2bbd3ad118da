package eltabex.mv.manipulators;

import java.util.Collection;

import javax.vecmath.Point3d;
import javax.vecmath.Vector3d;

import eltabex.domain.IGeomSrc;

import melvotra.util.Keyable;

/**
 * The part of a handle that is dragged; it constrains the movement of its handle.
 * 
 * @param <T>
 *            Type of IGeomSrc that this grip modifies.
 */
public interface IHandleGrip<T extends IGeomSrc> extends Keyable {

	IHandle<T> getAttachedHandle();

	/** Whether dragging this grip changes the attached objects. */
	boolean modifiesObjects();

	void setActive(boolean active);

	boolean isActive();

	/** Distance of the grip from its handle in world coordinates. */
	void setDistFromHandle(double distFromHandle);

	double getDistFromHandle();

	/** Distance of the grip from its handle in pixels. */
	double getPixelDistFromHandle();

	/** The directions along which this grip moves. */
	Collection<Vector3d> getConstrainingDirections();

	/**
	 * @return the point nearest to the given one that this grip allows, or null if it allows
	 *         none.
	 */
	Point3d constrainPoint(Vector3d viewingDir, Point3d point);

	Point3d getLocation();

	/** Moves the grip to the given location and the handle by the same offset. */
	boolean modifyGripLocation(Vector3d viewingDir, Point3d newGripLocation);

	/** Moves the attached handle to the constrained given location. */
	boolean modifyHandleLocation(Vector3d viewingDir, Point3d newHandleLocation);
}
