package eltabex.mv.manipulators;

import javax.vecmath.Point3d;
import javax.vecmath.Vector3d;

import eltabex.domain.IGeomSrc;

import melvotra.util.KeyableObject;

public abstract class AbstractHandleGrip<T extends IGeomSrc> extends KeyableObject implements IHandleGrip<T> {

    private IHandle<T> d_attachedHandle = null;
    private boolean d_active = false;

    private double d_distFromHandle = 0.;

    /**
     * The number of pixels away from the representative location render point
     * that this grip can be given and still be considered to be the
     * interpreted as the same location as the representative. This prevents the
     * user from having to put the mouse pointer exactly at the render point of
     * the handle in order to activate a grip.
     */
    private static final double GRIP_PIXEL_DISTANCE = 30.0;

    public AbstractHandleGrip(IHandle<T> attachedHandle) {
        d_attachedHandle = attachedHandle;
    }

    @Override
    public IHandle<T> getAttachedHandle() {
        return d_attachedHandle;
    }

    @Override
    public double getDistFromHandle() {
        return d_distFromHandle;
    }

    @Override
    public void setDistFromHandle(double distFromHandle) {
        d_distFromHandle = distFromHandle;
    }

    @Override
    public void setActive(boolean active) {
        d_active = active;
    }

    @Override
    public boolean isActive() {
        return d_active;
    }

    @Override
    public boolean modifyHandleLocation(Vector3d viewingDir,
            Point3d newHandleLocation) {

        Point3d constrainedLocation = constrainPoint(viewingDir,
                newHandleLocation);
        // A null from constrainPoint means the point is rejected; the handle is left unchanged and
        // false is returned.
        if (constrainedLocation == null)
            return false;

        return getAttachedHandle().modifyHandleLocation(viewingDir,
                constrainedLocation);
    }

    @Override
    public boolean modifyGripLocation(Vector3d viewingDir,
            Point3d newGripLocation) {

        Point3d gripLocation = getLocation();
        Point3d constrainedGripLocation = constrainPoint(viewingDir,
                newGripLocation);
        // Dragging to the grip's current location is a no-op, and the handle is not asked to move.
        if (constrainedGripLocation == null
                || constrainedGripLocation.equals(gripLocation)) {
            return false;
        }

        Vector3d gripDiffVec = new Vector3d();
        // The handle moves by the same offset as the grip. For example, a grip at (1,0,0)
        // constrained to (3,0,0) moves a handle at (0,0,0) to (2,0,0).
        gripDiffVec.sub(constrainedGripLocation, gripLocation);

        Point3d handleLocation = getAttachedHandle().getLocation();
        // The point from getLocation is shifted in place before it is passed back as the new
        // handle location.
        handleLocation.add(gripDiffVec);

        return getAttachedHandle()
                .modifyHandleLocation(viewingDir, handleLocation);
    }

    @Override
    public double getPixelDistFromHandle() {
        // This is the same pick tolerance for every grip unless a subclass overrides it.
        return GRIP_PIXEL_DISTANCE;
    }

    @Override
    public boolean modifiesObjects() {
        return true;
    }

}
