package eltabex.mv.manipulators;

import java.util.ArrayList;
import java.util.Collection;

import javax.vecmath.Point3d;
import javax.vecmath.Vector3d;

import eltabex.domain.IGeomSrc;

/**
 * A grip that allows the constraint directions of multiple grips to be combined
 * into one; the composite grip is constrained to the union of the directions.
 * 
 * This grip has no location; it follows its attached handle.
 * 
 * @param <T>
 *            Type of IGeomSrc that this grip will modify.
 */
public class CompositeHandleGrip<T extends IGeomSrc> extends AbstractHandleGrip<T> {
	/**
	 * The collection is held by reference, not copied.
	 */
	private Collection<? extends IHandleGrip<T>> d_grips;

	public CompositeHandleGrip(final IHandle<T> attachedHandle,
			final Collection<? extends IHandleGrip<T>> grips) {
		super(attachedHandle);
		d_grips = grips;
	}

	public void setGrips(final Collection<IHandleGrip<T>> grips) {
		d_grips = grips;
	}

	@Override
	public Point3d getLocation() {
		return getAttachedHandle().getLocation();
	}

	/**
	 * @return The constraining directions of all of the grips.
	 */
	@Override
	public Collection<Vector3d> getConstrainingDirections() {
		Collection<Vector3d> l = new ArrayList<Vector3d>();
		for (final IHandleGrip<T> grip : d_grips) {
			l.addAll(grip.getConstrainingDirections());
		}
		return l;
	}

	/**
	 * @param active
	 *            true to activate all of the grips; false to deactivate them
	 *            all.
	 */
	@Override
	public void setActive(boolean active) {
		super.setActive(active);
		for (final IHandleGrip<T> grip : d_grips) {
			grip.setActive(active);
		}
	}

	/**
	 * Imposes the constraint direction in all of the grips.
	 */
	@Override
	public Point3d constrainPoint(final Vector3d viewingDir, final Point3d unconstrainedPoint) {
		// sum of the offsets from the handle allowed by each grip:
		Point3d handleLoc = new Point3d(getLocation());
		// Sums each grip's offset from the handle. Example: handle (0,0,0), point (2,3,5); an X
		// grip gives (2,0,0) and a Y grip gives (0,3,0), so the result is (2,3,0).
		Point3d constrainedPoint = new Point3d(0.0, 0.0, 0.0);

		for (final IHandleGrip<T> grip : d_grips) {
			Point3d dirConstrainedPoint = grip.constrainPoint(viewingDir,
					unconstrainedPoint);
			// A grip returning null adds nothing. With no grips, the result is the handle
			// location.
			if (dirConstrainedPoint != null) {
				dirConstrainedPoint.sub(handleLoc);
				constrainedPoint.add(dirConstrainedPoint);
			}
		}
		constrainedPoint.add(handleLoc);
		return constrainedPoint;
	}
}
