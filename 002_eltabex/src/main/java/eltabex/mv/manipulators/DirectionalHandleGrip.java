package eltabex.mv.manipulators;

import java.util.Arrays;
import java.util.Collection;

import javax.vecmath.Point3d;
import javax.vecmath.Vector3d;

import eltabex.domain.IGeomSrc;

/**
 * Grip that restricts movement of the underlying geometry to a single
 * direction.
 * 
 * @param <T>
 *            Type of IGeomSrc that this grip will modify.
 */
public class DirectionalHandleGrip<T extends IGeomSrc> extends AbstractHandleGrip<T> {

	public static final double DEFAULT_GRIP_DISTANCE = 1.;
	private Vector3d d_direction;

	/**
	 * The default distance from the handle is DEFAULT_GRIP_DISTANCE
	 */
	public DirectionalHandleGrip(final IHandle<T> attachedHandle, final Vector3d direction) {
		this(attachedHandle, direction, DEFAULT_GRIP_DISTANCE);
	}

	public DirectionalHandleGrip(final IHandle<T> attachedHandle, final Vector3d direction,
			final double distFromHandle) {
		super(attachedHandle);

		if (direction != null) {
			// The direction is copied and normalized so that the dot product in constrainPoint
			// gives a true distance. setDirection does the same.
			d_direction = new Vector3d(direction);
			d_direction.normalize();
		} else {
			// A null direction is used by subclasses that override getConstrainingDirections.
			d_direction = null;
		}
		setDistFromHandle(distFromHandle);
	}

	public void setDirection(final Vector3d direction) {
		if (direction != null) {
			d_direction = new Vector3d(direction);
			d_direction.normalize();
		} else {
			d_direction = null;
		}
	}

	@Override
	public Point3d getLocation() {
		// The grip sits at handle plus first direction times distance. For example, handle
		// (2,2,2), direction (0,0,1) and distance 1 give (2,2,3).
		Point3d location = new Point3d(
				getConstrainingDirections().iterator().next());
		location.scale(getDistFromHandle());
		location.add(getAttachedHandle().getLocation());

		return location;
	}

	@Override
	public Collection<Vector3d> getConstrainingDirections() {
		return Arrays.asList(d_direction);
	}

	@Override
	public Point3d constrainPoint(final Vector3d viewingDir, final Point3d point) {

		Point3d attachedHandleLocation = getAttachedHandle().getLocation();

		Vector3d attemptedDirection = new Vector3d();
		attemptedDirection.sub(point, attachedHandleLocation);

		Vector3d constrainingDirection = getConstrainingDirections().iterator()
				.next();
		// Projects the drag onto the direction. With handle (0,0,0), direction (1,0,0) and point
		// (3,4,0), the dot product is 3 and the result is (3,0,0).
		double distAlongDirection = constrainingDirection
				.dot(attemptedDirection);

		Point3d constrainedLocation = new Point3d(constrainingDirection);
		constrainedLocation.scale(distAlongDirection);
		constrainedLocation.add(attachedHandleLocation);
		return constrainedLocation;
	}

}
