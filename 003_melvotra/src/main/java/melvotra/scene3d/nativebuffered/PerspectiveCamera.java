package melvotra.scene3d.nativebuffered;

import javax.vecmath.Point3d;
import javax.vecmath.Vector3d;

import melvotra.geometry.AABox;
import melvotra.io.nativexfer.INativeStream;

/**
 * Implements a 3D perspective camera with a user settable vertical FoV.
 * 
 */
public class PerspectiveCamera extends Camera
{
    /**
     * Not read by any code in this class.
     */
    private static final double s_maxFOVRad = 2.9845130209103035;
    private static final double s_minFarClip = 10000; // instead of infinity
    private static final double s_maxNearClip = 0.1;

    /**
     * The value reset() restores d_fovRad to. The constructor and setFOV both set it, so a reset
     * returns to the last fov that was set.
     */
    private double d_resetFovRad;
    private double d_fovRad; // vertical field of view, stored in radians

    // construct a perspective camera. The user must call setCopyCam()
    private PerspectiveCamera()
    {
    }

    /**
     * Construct a perspective camera. The up vector may not be parallel to the
     * view vector.
     * 
     * @param pos
     *            world location of camera
     * @param ref
     *            reference location
     * @param up
     *            camera up vector
     * @param nearClip
     *            near clipping plane params
     * @param farClip
     *            far clipping plane params
     * @param fovDeg
     *            camera vertical field of view, in degrees
     */
    public PerspectiveCamera(Point3d pos, Point3d ref, Vector3d up,
            double nearClip, double farClip, double fovDeg)
    {
        super(pos, ref, up, nearClip, farClip);

        // Degrees to radians: 60 degrees gives about 1.047.
        d_resetFovRad = fovDeg * Math.PI / 180.0;
        d_fovRad = d_resetFovRad;
        nativeConstructed(PerspectiveCamera.class);
    }

    public void writeNativeData(INativeStream writer)
    {
        super.writeNativeData(writer);
        // Written after the base camera data; this order is the layout of the native stream.
        writer.writeDouble(d_fovRad);
    }

    public Class resolveNativeClass()
    {
        return PerspectiveCamera.class;
    }

    public Camera createCopyCam()
    {
        // The no-argument constructor leaves every field at its default, so the copy is usable
        // only after setCopyCam fills it in.
        PerspectiveCamera cam = new PerspectiveCamera();
        cam.setCopyCam(this);
        return cam;
    }

    /**
     * Set the vertical field of view for the camera in radians
     */
    public void setFOV(double fov)
    {
        // Both fields change, so a later reset() keeps this fov instead of going back to the
        // constructor value.
        d_resetFovRad = fov;
        d_fovRad = fov;
        markDirty();
    }

    /**
     * Get the vertical field of view for the camera in radians.
     */
    public double getFOV()
    {
        return d_fovRad;
    }

    /**
     * Get the minimum zoom factor valid for this camera's current state.
     * <p>
     * Zoom factors represent the extent to which the screen is constrained to
     * view of the Camera.<br>
     * A zoom factor of 1.0 means that the max dimension of the screen is
     * tangent to the camera's view sphere.<br>
     * Values less than 1.0 cause the screen to cut through the view sphere, but
     * the screen is always completely contained within the cone of the camera's
     * view.<br>
     */
    protected double getMinZoom()
    {
        return 0.25;
    }

    /**
     * <p>
     * Allowed implementations of this method must satisfy 2 constraints, on top
     * of those in {@link Camera#constrainPointToView}:
     * <ul>
     * <li>The result of this method must lie on the plane perpendicular to the
     * view vector and passing through the refLoc.
     * <li>All camera view dimensions for the current configuration must exactly
     * the appearance of the result of this method, with respect to the camera
     * at its current location.
     * </ul>
     * <p>
     * For perspective cameras, view dimensions are sized based on the distance
     * from the camera's location.
     */
    public Point3d constrainPointToView(Point3d refPoint, Point3d desiredLocation)
    {
        // get reference location in view reference frame, and find plane
        Point3d refLocV = worldToView(refPoint);
        Point3d desiredLocV = worldToView(desiredLocation);
        // Keeping the desired view-space x and y but taking refPoint's view-space depth puts the
        // result on the plane through refPoint that is perpendicular to the view axis.
        desiredLocV.z = refLocV.z;
        return viewToWorld(desiredLocV);
    }

    /**
     * Computes a depth buffer value in screen space for a given distance from
     * the camera in world space.
     * 
     * @param distFromCamera
     *            distance from camera to place on object in world space
     * 
     * @return depth value mapped to the range used by the depth buffer
     */
    public double calcScreenZValue(double distFromCamera)
    {
        // perspective projection depth terms
        // Depth is measured from the camera. Example: near 1, far 3 and distFromCamera 3 give
        // a = -2, b = -3, view 1 and a result of 1.0; distFromCamera 1 gives a result of 0.
        double invfmn = 1.0 / (getFarClip() - getNearClip());
        double a = -(getFarClip() + getNearClip()) * invfmn;
        double b = -2.0 * getNearClip() * getFarClip() * invfmn;
        // When distFromCamera is zero this divides by zero and the result is negative infinity.
        double view = -a - b / -distFromCamera;
        // Maps the [-1, 1] range of view onto [0, 1].
        return view * 0.5 + 0.5;
    }

    /**
     * return an aabox that has non-zero length and width - the case were these
     * values are equal is ambiguous with perspective.
     *<p>
     * For example, the case where length and width == 0 can be interpreted as a
     * point at z=inf or z=0.
     */
    public AABox ensureValidForReset(AABox viewBox, double sizeFactor)
    {
        return viewBox.ensureValidSize(sizeFactor, 0.000001);
    }

    public double getSubjectSize()
    {
        // Fov in radians times distance is the arc the vertical fov spans at that distance. For
        // example, fov 0.5 at distance 20 gives 10.
        return d_fovRad * getDistance();
    }

    public void reset(Vector3d viewDir, Vector3d upDir, AABox vbb,
            int screenWidth, int screenHeight)
    {
        // The base reset runs first. The position, reference, up vector and clip planes are set
        // after it.
        super.reset(viewDir, upDir, vbb, screenWidth, screenHeight);

        // check validity of view settings
        assert Math.abs(viewDir.angle(upDir) - Math.PI / 2.0) <= 0.0001;

        // resetting fov back to original
        d_fovRad = d_resetFovRad;

        // d_fovRad is restored just above and read back through getFOV() for dist, so that restore
        // must stay ahead of the dist calculation.
        Vector3d extremes = new Vector3d();
        extremes.sub(vbb.getMax(), vbb.getMin());
        // size is the box diagonal, so halfSize is the radius of a sphere enclosing the box. A 2 x
        // 2 x 1 box gives a diagonal of 3 and a halfSize of 1.5.
        double size = extremes.length();
        double halfSize = size * 0.5;

        // find approx center and make that the new ref point
        Point3d center = new Point3d();
        center.add(vbb.getMin(), vbb.getMax());
        center.scale(0.5);

        // set camera location on opposite side of the subj
        double dist = halfSize / Math.sin(getFOV() * 0.5);

        // normalize view vector
        Vector3d eyeOffset = new Vector3d(viewDir);
        // dist places that sphere tangent to the vertical view cone: halfSize 1.5 with a 60 degree
        // fov (sin 30 degrees = 0.5) gives dist 3. Normalizing first makes the offset length equal
        // dist whatever the length of viewDir.
        eyeOffset.normalize();
        eyeOffset.scale(dist);

        // translate backwards from the center to get the eye location
        Point3d eye = new Point3d();
        eye.sub(center, eyeOffset);

        setPosition(eye);
        setReference(center);
        setUpVector(upDir);

        // calc new clip planes
        // setting scale from dist from eye to near clip plane
        double nearClip = dist - halfSize;

        // keep near clip plane no farther than s_maxNearClip
        if (s_maxNearClip < nearClip)
        {
            // While fov is at most pi, dist is never below halfSize, so nearClip is zero or more.
            // It is then capped, so 3 - 1.5 = 1.5 becomes 0.1.
            nearClip = s_maxNearClip;
        }
        // prevent dist eye to far clip plane from getting too small
        double farClip = dist + halfSize;
        if (s_minFarClip > farClip)
        {
            // For example, 3 + 1.5 = 4.5 is raised to 10000; only larger subjects keep dist +
            // halfSize.
            farClip = s_minFarClip;
        }

        setClip(nearClip, farClip);

        // force calculation
        markDirty();
    }

    public Vector3d getViewVector(Point3d reference)
    {
        // Not normalized: its length is the distance from the camera position to reference.
        Vector3d view = new Vector3d();
        view.sub(reference, getPosition());
        return view;
    }

}
