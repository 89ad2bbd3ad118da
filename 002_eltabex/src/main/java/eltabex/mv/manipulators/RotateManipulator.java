/*
 * Drives rotation of the selected geometry about an axis through a movable center, using a handle
 * with three grips: a rotation arm, a shorter reference arm and a center grip. The angle is
 * measured between the reference arm and the rotation arm and turned into a cached 4x4 matrix that
 * rotates about the handle location. updateWorkingObjects must run whenever the objects or the
 * desired axis change. It reads how far the objects may turn about that axis, sets the polar
 * snapper to quarter turns, zero or no snapping, then re-aims and recenters the handle.
 * startManipulating sets the snapper's base point from the handle location before a drag begins.
 */
package eltabex.mv.manipulators;

import java.util.Collection;
import java.util.Map;
import java.util.Vector;

import javax.vecmath.AxisAngle4d;
import javax.vecmath.Matrix3d;
import javax.vecmath.Matrix4d;
import javax.vecmath.Point3d;
import javax.vecmath.Vector3d;

import org.jscience.physics.units.SI;

import eltabex.domain.IGeomSrc;
import eltabex.mv.snappers.PolarSnapper;
import eltabex.mv.snappers.Snapper;
import eltabex.util.GeomUtil;

import melvotra.geometry.GeomConstants;
import melvotra.geometry.objs.IDOG;
import melvotra.units.UnitDouble;
import melvotra.util.Memento;
import melvotra.util.theUtil;

// rotate manipulator
//
//  - grips: center, reference arm, and rotation arm
//  - the reference is "infinite" and defines 0
//  - the rotation's angle is the angle between the
//    reference and the rotation
//  - we also have to take care of rotation behavior
//    when rotating things
//    -- round objects always allow any rotation
//    -- objects allowing rotations in increments of PI/2
//       snap to rotations in increments of PI/2
//    -- objects without any rotational freedom never
//    -- rotate, but snap to rotations of 0.
public class RotateManipulator extends ATransformManipulator
{
    
    //////////////////////////////////////////////////
    // fields
    //////////////////////////////////////////////////

    private boolean d_snapAngle = false;
    /**
     * Polar snapper whose step angle, axis and base point are set by updateWorkingObjects and
     * startManipulating. getSnapper only hands it out while d_snapAngle is true.
     */
    private final PolarSnapper d_angleSnapper;
    /**
     * Axis the handle should rotate about. It starts as -Z and is stored as given by
     * setDesiredRotateAxis, then pushed to the snapper and the handle each time
     * updateWorkingObjects runs.
     */
    private Vector3d d_desiredRotateAxis = new Vector3d(0.0,0.0,-1.0);

    //////////////////////////////////////////////////
    // constructor / initialization
    //////////////////////////////////////////////////

    public RotateManipulator()
    {
        d_angleSnapper = new PolarSnapper();
    }


    //////////////////////////////////////////////////
    // ATransformManipulator methods to implement
    //////////////////////////////////////////////////

    public Snapper getSnapper()
    {
        // There is no snapping outside a drag, or while the center grip is dragged, since moving
        // the center is not a rotation. Otherwise the snapper is returned only when the allowed
        // rotation calls for snapping.
        if (!isManipulating())
            { return null;}
        if (getRotateHandle().d_baseGrip.isActive())
            { return null;}
        if (!d_snapAngle)
            { return null;}
        return d_angleSnapper;
    }

    
    //////////////////////////////////////////////////
    // ATransformManipulator manipulator methods to implement
    //////////////////////////////////////////////////

    //-----------------------------------------------
    // create default handle type (FDSO RotateHandle)
    //-----------------------------------------------
    protected TransformHandle createHandle() { return new FDSORotateHandle(); }
    
    //---------------------------------------------------
    // return FDSO rotate handle in type of correct subclass
    //---------------------------------------------------
    public FDSORotateHandle getRotateHandle()
        { return (FDSORotateHandle) getDefaultHandle(); }
    
    //---------------------------------------------------
    // note we cast this back to objects of geomsrc when
    // returning..
    //---------------------------------------------------
    protected IHandleGrip getDefaultGrip()
        { return getRotateHandle().getDefaultGrip(); }
    
	//----------------------------------------------------
	// before starting, update cache of snapper's stuff
	//----------------------------------------------------
    public Map<IGeomSrc,IGeomSrc> startManipulating(IHandleGrip<IGeomSrc> grip)
    {
        // The snapper works around the handle center, so its base point must be current before
        // super starts the drag and the first snap query arrives.
        d_angleSnapper.setBasePoint(getRotateHandle().getLocation());
        return super.startManipulating(grip);
    }

	//----------------------------------------------------
	// set desired rotation axis and refresh the
	// rotatable state of the attached objects
	//----------------------------------------------------
	public void setDesiredRotateAxis(Vector3d desiredAxis)
	{
		// Kept as given rather than copied; the handle takes its own copy in setRotateAxis when
		// updateWorkingObjects passes it on.
		d_desiredRotateAxis = desiredAxis;
		updateWorkingObjects(getAttachedObjects());
	}
	
	
	//----------------------------------------------------
	// update rotatable state based on current attached
	// objects and d_desiredRotateAxis
	//----------------------------------------------------
	public void updateWorkingObjects(Collection<? extends IGeomSrc> objs)
	{
        // GeomUtil combines the objects into one IDOG, and getDOGAxis maps the desired axis to the
        // index that IDOG expects. Allowed rotation 1 means quarter-turn steps, 2 means free
        // rotation, and any other value is treated as no rotation.
        IDOG dog = GeomUtil.getDOG(objs);
        int dogaxis = GeomUtil.getDOGAxis(d_desiredRotateAxis);
        int allowedRotation = dog.getAllowedRotation(dogaxis);
        if (allowedRotation == 1) {
        	// snap to multiples of 90 degrees
        	d_angleSnapper.setAngle(new UnitDouble(0.5*Math.PI,SI.RADIAN));
            d_angleSnapper.setSnapRequired(true);
        	d_snapAngle = true;
        } else if (allowedRotation == 2) {
        	// no snapping
        	d_snapAngle = false;
        	// The step angle is left as it was, which has no effect because getSnapper returns
        	// null while d_snapAngle is false.
        	d_angleSnapper.setSnapRequired(false);
        } else 
        	{ // no rotation allowed or unknown
            // no rotation
            d_angleSnapper.setAngle(
                new UnitDouble(0.0,SI.RADIAN));
            // With a zero step and snapping required, rotation-arm drags are snapped to angle 0.
            d_angleSnapper.setSnapRequired(true);
            d_snapAngle = true;
        }
        // The snapper and handle are re-aimed before recentering. The reference arm is then taken
        // from the snapper, so the handle's zero direction matches the snapper's. setReferenceArm
        // also rotates the rotation arm so the current angle is kept.
        d_angleSnapper.setAxis(d_desiredRotateAxis);
        getRotateHandle().setRotateAxis(d_desiredRotateAxis);
        getRotateHandle().resetLocationToCenterOfObjects(objs);
        getRotateHandle().setReferenceArm(
            d_angleSnapper.getReference());
	}

    //////////////////////////////////////////////////
    // handle type
    //////////////////////////////////////////////////
    
    public class FDSORotateHandle extends TransformHandle
    {
        //////////////////////////////////////////////////
        // fields
        //////////////////////////////////////////////////

        private final Collection<IHandleGrip<IGeomSrc>> d_grips;
        /**
         * Grip dragged to set the angle; its arm listener recomputes d_angleRad.
         */
        private final RotationalHandleGrip<IGeomSrc> d_rotateGrip;
        /**
         * Grip that defines angle zero; dragging it carries the rotation arm along, so the angle
         * is kept.
         */
        private final RotationalHandleGrip<IGeomSrc> d_referenceGrip;
        /**
         * Center grip; it moves the handle location and reports that it does not modify objects.
         */
        private final IHandleGrip<IGeomSrc> d_baseGrip;
        /**
         * Starts as +Z and is replaced, never mutated, by setRotateAxis. The grips keep their own
         * copies of it.
         */
        private Vector3d d_rotAxis = new Vector3d(GeomConstants.VEC3D_ZPOS);
        /**
         * Signed angle between the reference arm and the rotation arm, in radians. updateAngle
         * keeps it in step and resetChanges zeroes it.
         */
        private double d_angleRad;
        /**
         * Lazily built matrix for the rotation about the center, with its inverse. Null means
         * stale, and invalidateTransforms clears both whenever the angle or axis changes.
         */
        private Matrix4d d_xform;
        private Matrix4d d_invXform;

        //////////////////////////////////////////////////
        // constructor / initialization
        //////////////////////////////////////////////////

        public FDSORotateHandle()
            {
            // Both arms start along +X with radius 1. The reference grip's override shortens its
            // own distance to 0.75, even during construction.
            d_rotateGrip = 
                new RotationalHandleGrip<IGeomSrc>(
                    this,
                    d_rotAxis,
                    GeomConstants.VEC3D_XPOS,
                    1.0);
            d_referenceGrip = 
                new ShortenedRotationalHandleGrip (
                    this,
                    d_rotAxis,
                    GeomConstants.VEC3D_XPOS,
                    1.0);
            d_baseGrip = new MoveBaseGrip();
            // These listeners fire only when a grip is dragged through modifyGripLocation, not on
            // setArm. That is why the setters below call updateAngle or updateReferenceArm
            // themselves.
            d_rotateGrip.addArmModifiedListener(
                new RotationalHandleGrip.IArmModifiedListener<IGeomSrc>() {
                    public void armatureChanged(
                        RotationalHandleGrip<IGeomSrc> grip)
                        {FDSORotateHandle.this.updateAngle(); }});
            d_referenceGrip.addArmModifiedListener(
                new RotationalHandleGrip.IArmModifiedListener<IGeomSrc>() {
                    public void armatureChanged(
                        RotationalHandleGrip<IGeomSrc> grip)
                        {FDSORotateHandle.this.updateReferenceArm(); }});
            // Grip order is rotation arm, reference arm, center.
            d_grips = new Vector<IHandleGrip<IGeomSrc>>(3);
            d_grips.add(d_rotateGrip);
            d_grips.add(d_referenceGrip);
            d_grips.add(d_baseGrip);
            resetLocationToCenterOfObjects();
            }


        //////////////////////////////////////////////////
        // TransformTool.IHandle methods to implement
        //////////////////////////////////////////////////

        public Collection<IHandleGrip<IGeomSrc>> getGrips()
            { return d_grips; }
        
        public int getDisplayMode(){ return 1;}


        //////////////////////////////////////////////////
        // derived fields
        //////////////////////////////////////////////////

        public IHandleGrip<IGeomSrc> getDefaultGrip() { return d_baseGrip; }
        private void invalidateTransforms()
            { d_xform = null; d_invXform = null; }


        //////////////////////////////////////////////////
        // set and get parameters
        //////////////////////////////////////////////////


        //-----------------------------------------------
        // Memento support
        //-----------------------------------------------
        public Memento memento() { return new StateMemento(); }
        /**
         * The axis is restored first because setRotateAxis swings both arms onto the new plane.
         * The saved arms then overwrite that result, and updateAngle is called explicitly because
         * setArm notifies no listener.
         */
        public void restore(Memento memento)
        {
            assert memento instanceof StateMemento;
            StateMemento mmo = (StateMemento) memento;
            setRotateAxis(mmo.d_rotAxis);
            d_referenceGrip.setArm(mmo.d_refArm);
            d_rotateGrip.setArm(mmo.d_rotArm);
            updateAngle();
        }
        
        //-----------------------------------------------
        // rotation arm and reference arm rotate around
        // axis and define angle
        //-----------------------------------------------
        public void setRotateAxis(Vector3d axis)
            {
            // Copied so later changes to the caller's vector do not move the handle. Each grip
            // rotates its arm to follow the new axis, and the cached matrices are dropped.
            d_rotAxis = new Vector3d(axis);
            d_rotateGrip.setAxis(d_rotAxis);
            d_referenceGrip.setAxis(d_rotAxis);
            invalidateTransforms();
            }
            
        //-----------------------------------------------
        // set/get based on grip modifications
        //-----------------------------------------------
        public void setAngleArm(Vector3d angle)
            {
            // The rotation arm takes only the direction of the given vector; its length is forced
            // to the grip radius before the angle is recomputed.
            d_rotateGrip.setArm(angle);
            updateAngle();
            }
            
            
        public void setReferenceArm(Vector3d ref)
            {
            // Setting the reference keeps the current angle: updateReferenceArm rebuilds the
            // rotation arm d_angleRad away from the new reference.
            d_referenceGrip.setArm(ref);
            updateReferenceArm();
            }
        public Vector3d getRotateAxis() { return d_rotAxis; }
        /**
         * Both arm getters return the grips' live vectors, so a caller that changes them changes
         * the grip without updating the angle.
         */
        public Vector3d getReferenceArm() 
            { return d_referenceGrip.getArm(); }
        public Vector3d getAngleArm() 
            { return d_rotateGrip.getArm(); }
        /**
         * Wraps the cached radian value in a new UnitDouble on each call.
         */
        public UnitDouble getRotateAngle() 
            { return new UnitDouble(d_angleRad,SI.RADIAN); }


        //////////////////////////////////////////////////
        // locations
        //////////////////////////////////////////////////

        //-----------------------------------------------
        // rotatation causes selected object's xform
        //-----------------------------------------------
        private Matrix4d getTransform(double angleRad)
            {
            // Builds T(base) * R(axis, angle) * T(-base), so points turn about the handle location
            // rather than the origin. For base (1,0,0), axis +Z and a quarter turn, the point
            // (2,0,0) is moved to (1,0,0), rotated to (0,1,0), and moved back to (1,1,0).
            Point3d baseLoc = getLocation();
            Vector3d translateToOrigin = new Vector3d(baseLoc);
            translateToOrigin.negate();
            AxisAngle4d axisAngle = new AxisAngle4d(d_rotAxis,angleRad);
            Vector3d translateBack = new Vector3d(baseLoc);
            Matrix4d mat = new Matrix4d();
            Matrix4d xform = new Matrix4d();
            // Matrix4d.set(Vector3d) makes a pure translation. Because each factor is multiplied
            // on the right, the last matrix set is applied to a point first.
            xform.set(translateBack);
            mat.set(axisAngle);
            xform.mul(mat);
            mat.set(translateToOrigin);
            xform.mul(mat);
            return xform;
            }

        /**
         * Cached until invalidateTransforms clears it.
         */
        protected Matrix4d getTransform()
            {
            if (d_xform == null)
                { d_xform = getTransform(d_angleRad); }
            return d_xform;
            }

        /**
         * The inverse is the same rotation about the same center, by the negated angle.
         */
        protected Matrix4d getInvTransform()
            {
            if (d_invXform == null)
                { d_invXform=getTransform(-d_angleRad); }
            return d_invXform;
            }

        //-----------------------------------------------
        // base can't be moved
        //-----------------------------------------------
        public boolean modifyHandleLocation(
            Vector3d viewingDir, Point3d newHandleLocation)
            { return false; }
            

        //-----------------------------------------------
        // state memento
        //-----------------------------------------------
        private class StateMemento implements Memento
            {
            /**
             * Independent copies of the axis and both arms, taken at construction, so later grip
             * edits do not alter a saved state.
             */
            Vector3d d_rotAxis;
            Vector3d d_refArm;
            Vector3d d_rotArm;
            private StateMemento()
                {
                d_rotAxis = new Vector3d(getRotateAxis());
                d_refArm = new Vector3d(d_referenceGrip.getArm());
                d_rotArm = new Vector3d(d_rotateGrip.getArm());
                }
            }

        
        //////////////////////////////////////////////////
        // change manipulation
        //////////////////////////////////////////////////

        protected void resetChanges()
            {
            // Zeroing the angle and laying the reference arm on the rotation arm makes the next
            // drag start from the current position. The reference grip's listener does not fire on
            // setArm, so the rotation arm stays where it is.
            d_angleRad = 0.0;
            d_referenceGrip.setArm(d_rotateGrip.getArm());
            invalidateTransforms();
            }

        /**
         * Center grip. A drag moves the whole handle, and both arms follow because their locations
         * are offsets from it.
         */
        private class MoveBaseGrip 
            extends AUnconstrainedHandleGrip<IGeomSrc>
            {
            public MoveBaseGrip()
                { super(FDSORotateHandle.this); }
            public Point3d getLocation()
                { return FDSORotateHandle.this.getLocation(); }
            public boolean modifyGripLocation(
                Vector3d viewingDir, Point3d newGripLocation)
                {
                FDSORotateHandle.this.setLocation(newGripLocation);
                return true;
                }
            public boolean modifiesObjects() { return false; }
            }
            
        /**
         * Reference grip placed at three quarters of the requested radius, so 1.0 becomes 0.75. It
         * also reports that it does not modify objects.
         */
        private class ShortenedRotationalHandleGrip
            extends RotationalHandleGrip<IGeomSrc>
            {
            public ShortenedRotationalHandleGrip(
                IHandle<IGeomSrc> attachedHandle, 
                Vector3d rotAxis,
                Vector3d armature,
                double radius)
                {
                super(attachedHandle,rotAxis,armature,radius);
                }
            public void setDistFromHandle(double distFromHandle)
                { super.setDistFromHandle(distFromHandle*0.75);}
            
            public boolean modifiesObjects() { return false; }
           }
        
        private void updateReferenceArm()
            {
            // Rotates a copy of the reference arm by d_angleRad about the axis and installs it as
            // the rotation arm, which setArm rescales to the longer radius. A reference of
            // (0.75,0,0) with a quarter turn about +Z gives (0,0.75,0), stored as (0,1,0).
            AxisAngle4d rot = new AxisAngle4d(d_rotAxis,d_angleRad);
            Matrix3d rotMat = new Matrix3d();
            rotMat.set(rot);
            Vector3d rotArm = new Vector3d(d_referenceGrip.getArm());
            rotMat.transform(rotArm);
            d_rotateGrip.setArm(rotArm);
            }
        private void updateAngle()
            {
            // recompute rotation angle to reflect new rotation arm
            // position.
            Vector3d refArm = d_referenceGrip.getArm();
            Vector3d rotArm = d_rotateGrip.getArm();
            // theUtil gives the signed angle between the arms about the axis. The cached matrices
            // depend on it, so they are dropped.
            d_angleRad = theUtil.angleBetweenNPIToPPI(
                d_rotAxis,
                refArm,
                rotArm);
            invalidateTransforms();
            }
    }
}
