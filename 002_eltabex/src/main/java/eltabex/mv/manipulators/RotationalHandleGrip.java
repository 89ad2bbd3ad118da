/*
 * Grip that slides on a circle around its handle. Its arm is a vector from the handle location
 * whose length is the grip distance. A drag intersects the cursor ray with the plane through the
 * handle normal to the axis, pushes the hit point out onto the circle, stores the new arm and
 * notifies arm listeners. setArm and setAxis change the arm without notifying anyone, and getArm
 * and getAxis return the live vectors.
 */
package eltabex.mv.manipulators;

import java.util.Arrays;
import java.util.Collection;
import java.util.Set;

import javax.vecmath.AxisAngle4d;
import javax.vecmath.Matrix3d;
import javax.vecmath.Point3d;
import javax.vecmath.Vector3d;

import eltabex.domain.IGeomSrc;

import melvotra.geometry.Inter3D;
import melvotra.geometry.Plane3d;
import melvotra.util.IdentityHashSet;
import melvotra.util.theUtil;

public class RotationalHandleGrip<T extends IGeomSrc> 
    extends AbstractHandleGrip<T>
{
    
    ////////////////////////////////////////////////////////
    // fields
    ////////////////////////////////////////////////////////

    private final Vector3d d_rotAxis;
    /**
     * Arm offset from the handle. It is mutated in place, never replaced, so references handed out
     * by getArm stay current.
     */
    private final Vector3d d_armature;
    /**
     * Identity-based set: adding the same listener twice keeps one entry, while equal but distinct
     * listeners are both kept.
     */
    private final Set<IArmModifiedListener<T>> d_listeners;


    ////////////////////////////////////////////////////////
    // constructor / initialization
    ////////////////////////////////////////////////////////

    public RotationalHandleGrip(
        IHandle<T> attachedHandle,
        Vector3d rotAxis, 
        Vector3d armature, 
        double radius)
        {
        super(attachedHandle);
        d_rotAxis = new Vector3d(rotAxis);
        d_armature = new Vector3d(armature);
        // Called after the arm is copied because it rescales the arm. A subclass override is
        // invoked here as well.
        setDistFromHandle(radius);
        d_listeners = new IdentityHashSet();
        }
        
    public void addArmModifiedListener(IArmModifiedListener<T> listener)
        { d_listeners.add(listener); }
        
    ////////////////////////////////////////////////////////
    // high level access methods
    ////////////////////////////////////////////////////////

    /** Distance of grip from handle in pixels */
    public double getPixelDistFromHandle() { return 50.0; }

    /* Set grip distance from handle in world coordinates. */
    public void setDistFromHandle(double distFromHandle)
        { 
        super.setDistFromHandle(distFromHandle); 
        // Only the arm's direction survives; its length becomes the new distance, so the arm must
        // be nonzero.
        d_armature.normalize();
        d_armature.scale(distFromHandle);
        }

    /* get grip location */
    public Point3d getLocation()
        {
        Point3d loc = new Point3d();
        loc.add(getAttachedHandle().getLocation(),d_armature);
        return loc;
        }
    
    public Vector3d getArm() { return d_armature; }
        
    public void setArm(Vector3d arm)
        {
        // Same rule as setDistFromHandle: a given (3,4,0) with distance 1 is stored as
        // (0.6,0.8,0).
        d_armature.set(arm);
        d_armature.normalize();
        d_armature.scale(getDistFromHandle());
        }
        
    public Vector3d getAxis() { return d_rotAxis; }
        
    public void setAxis(Vector3d axis)
        {
        // figure out minimum rotation vector
        Vector3d rotAxis = new Vector3d();
        // The cross product is perpendicular to both axes, so turning about it by the angle
        // between them carries the old axis onto the new one. For example, with old axis +Z and
        // new axis +X, the cross product is +Y. A quarter turn about +Y maps +Z to +X, and an arm
        // of +X becomes -Z, still perpendicular to the new axis.
        rotAxis.cross(d_rotAxis,axis);

        // rotate current arm vector by the rotation that takes
        // the old axis onto the new axis
        double angleRad = theUtil.angleBetweenNPIToPPI(
            rotAxis,
            d_rotAxis,
            axis);
        AxisAngle4d axisAngle = new AxisAngle4d(rotAxis,angleRad);
        Matrix3d rot = new Matrix3d();
        rot.set(axisAngle);
        rot.transform(d_armature);

        // finally set current axis
        d_rotAxis.set(axis);
        }
        

    ////////////////////////////////////////////////////////
    // AbstractHandleGrip implementations
    ////////////////////////////////////////////////////////

    /** directions this handle can be modified in. */
    public Collection<Vector3d> getConstrainingDirections()
        {
        getAttachedHandle().getLocation();
        Vector3d dir = new Vector3d();
        // Tangent of the circle at the arm: axis × arm is the direction the grip moves as the
        // angle grows.
        dir.cross(d_rotAxis,d_armature);
        dir.normalize();
        return Arrays.asList(dir);
        }

    ////////////////////////////////////////////////////////
    // new routines
    ////////////////////////////////////////////////////////

    private Plane3d getPlane()
        {
        // Plane through the handle location with the axis as its normal, which is the plane the
        // arm swings in.
        Plane3d plane = new Plane3d(
            d_rotAxis,
            getAttachedHandle().getLocation());
        return plane;
        }
        

    public Point3d constrainPoint(Vector3d viewingDir, Point3d point)
        {
        // Returns null in two cases: a point at the handle center gives no direction, and a ray
        // parallel to the plane (within 1e-9) has no hit.
        if (point.equals(getAttachedHandle().getLocation()))
            { return null; }
        Plane3d plane = getPlane();
        Point3d planeIntersection = new Point3d();
        boolean intersects = Inter3D.linePlaneIntersection(
            planeIntersection, point, viewingDir, plane, 1e-9);
        if (!intersects)
            { return null; }
        Point3d handleLoc = getAttachedHandle().getLocation();
        Vector3d dir = new Vector3d();
        // The hit point is pushed radially onto the circle. With distance 1, a hit 3 units out
        // along +Y becomes the point 1 unit along +Y from the handle.
        dir.sub(planeIntersection,handleLoc);
        dir.normalize();
        dir.scale(getDistFromHandle());
        Point3d loc = new Point3d();
        loc.add(handleLoc,dir);
        return loc;
        }

    /**
     * This grip never moves the handle itself.
     */
    public boolean modifyHandleLocation(
        Vector3d viewingDir, Point3d newHandleLocation)
        { return false; }

    public boolean modifyGripLocation(
        Vector3d viewingDir, Point3d newGripLocation)
        {
        Point3d constrained = constrainPoint(viewingDir,newGripLocation);
        if (constrained == null)
            { return false; }
        Point3d handleLoc = getAttachedHandle().getLocation();
        // The constrained point lies exactly one radius from the handle, so the arm keeps its
        // length. Listeners run only after the arm is stored.
        d_armature.sub(constrained,handleLoc);
        for(IArmModifiedListener<T> listener : d_listeners)
            { listener.armatureChanged(this); }
        return true;
        }

    public interface IArmModifiedListener<T extends IGeomSrc>
        {
        public void armatureChanged(RotationalHandleGrip<T> grip);
        }
        
    }
