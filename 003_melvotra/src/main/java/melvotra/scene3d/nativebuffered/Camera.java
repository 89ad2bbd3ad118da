package melvotra.scene3d.nativebuffered;

import java.util.Observer;

import javax.vecmath.AxisAngle4d;
import javax.vecmath.Matrix3d;
import javax.vecmath.Matrix4d;
import javax.vecmath.Point2d;
import javax.vecmath.Point3d;
import javax.vecmath.Point4d;
import javax.vecmath.Vector2d;
import javax.vecmath.Vector3d;

import melvotra.geometry.AABox;
import melvotra.geometry.Plane3d;
import melvotra.io.nativexfer.ANativelyMirrored;
import melvotra.io.nativexfer.INativeStream;
import melvotra.io.nativexfer.Native;
import melvotra.util.ObservableMediator;
import melvotra.util.theUtil;

/**
 * Position, reference, up and zoom live in Java and are sent to the native mirror. Every transform
 * query runs on the native side, and its result is read after a flush.
 */
public abstract class Camera extends ANativelyMirrored
{
  public static final int LOCALAXIS_FORWARD = 0;
  public static final int LOCALAXIS_RIGHT = 1;
  public static final int LOCALAXIS_UP = 2;
  public abstract double calcScreenZValue(double distFromCamera);
  public abstract Point3d constrainPointToView(Point3d refPoint, Point3d desiredLocation);
  public abstract double getSubjectSize();
  public abstract Vector3d getViewVector(Point3d reference);
  protected double getMinZoom() {return 0;}
  protected double getMaxZoom() {return Double.MAX_VALUE;}

  private final ObservableMediator d_observable;
  private Point3d d_pos;
  private Point3d d_ref;
  private Vector3d d_up;
  private double d_zoom;
  private Point2d d_zoomLoc;

  // methods
  private static final int method_worldToView=0;
  private static final int method_viewToWorld=1;
  private static final int method_worldToScreen=2;
  private static final int method_screenToWorld=3;
  private static final int method_viewToScreen=4;
  private static final int method_screenToView=5;
  private static final int method_worldToCamera=6;
  private static final int method_screenToCamera=7;
  private static final int method_reset=8;
  private static final int method_getMatrix=9;
  private static final int method_setCopyCam=10;
  private static final int method_setClip=11;
  private static final int method_getClip=12;
  // transform matrices
  public static final int MAT_TRANSFORM=0;
  public static final int MAT_INV_TRANSFORM=1;
  public static final int MAT_VIEW=2;
  public static final int MAT_INV_VIEW=3;
  public static final int MAT_PROJECTION=4;
  public static final int MAT_INV_PROJECTION=5;

  /**
   * Leaves position, reference, up and zoom null and skips nativeConstructed.
   * OrthoCamera.createCopyCam uses it and then fills the copy through setCopyCam.
   */
  protected Camera()
  {
    d_observable = new ObservableMediator();
  }

  public Camera(Point3d pos, Point3d ref, Vector3d up, double near,
      double far)
  {
    d_observable = new ObservableMediator();
    d_pos = new Point3d(pos);
    d_ref = new Point3d(ref);
    d_up = new Vector3d(up);
    setClip(near, far);
    d_zoom = 1;
    d_zoomLoc = new Point2d(0,0);
    nativeConstructed(Camera.class);
  }

  @Override
  public void writeNativeData(final INativeStream writer)
  {
    // Field order here is the layout the native side receives: position, reference and up as three
    // doubles each, then zoom and the zoom location, twelve doubles in all. Subclasses append
    // their own fields after these.
    writer.writeDoubles(d_pos.x, d_pos.y, d_pos.z);
    writer.writeDoubles(d_ref.x, d_ref.y, d_ref.z);
    writer.writeDoubles(d_up.x, d_up.y, d_up.z);
    writer.writeDoubles(d_zoom, d_zoomLoc.x, d_zoomLoc.y);
  }

  @Override
  public Class resolveNativeClass()
  {
    return Camera.class;
  }

  public void setCopyCam(Camera cam)
  {
    Native.manager.execMethod(Camera.class, this, method_setCopyCam, cam);
  }
  public abstract Camera createCopyCam();

  public void addObserver(Observer ob)
  {
    d_observable.addObserver(ob);
  }

  public void removeObserver(Observer ob)
  {
    d_observable.deleteObserver(ob);
  }

  /**
   * Keeps the position and faces +Y with +Z up. A camera at (3,4,5) ends with reference (3,5,5)
   * and up (0,0,1).
   */
  public void resetRotation()
  {
    // Copy taken before d_pos is zeroed below.
    Vector3d pos = new Vector3d(d_pos);
    d_up.set(0,0,1);
    d_ref.set(0,1,0);
    d_pos.set(0,0,0);
    d_ref.add(pos);
    d_pos.add(pos);
    markDirty();
  }

  public AABox ensureValidForReset(AABox bb, double maxVal)
  {
    return bb.ensureValidSize(maxVal, maxVal);
  }

  public void reset(AABox bb, int screenWidth, int screenHeight)
  {
    reset(new Vector3d(0,0,-1), new Vector3d(0,1,0),
        bb, screenWidth, screenHeight);
  }

  /**
   * This version only clears zoom; the directions, box and screen size are left for subclasses.
   */
  public void reset(Vector3d viewDir, Vector3d upDir,
      AABox bb, int screenWidth, int screenHeight)
  {
    // todo = account for rotations
    // todo = implement for non-ortho
    d_zoom = 1;
    d_zoomLoc.set(0, 0);
  }

  /**
   * Rotates position and up about the reference point, which stays fixed. The axis is in the
   * camera frame: x is up crossed with reference-to-position, y is up, and z points from the
   * reference to the position. If position equals reference, or up is parallel to the view, a zero
   * vector is normalized and the result is NaN.
   */
  public void orbit(double deg, double ax, double ay, double az)
  {
    Vector3d localX = new Vector3d();
    Vector3d localY = new Vector3d();;
    Vector3d localZ = new Vector3d();;
    localZ.sub(d_pos, d_ref);
    localY.set(d_up);
    localX.cross(localY, localZ);
    localX.normalize();
    localY.normalize();
    localZ.normalize();
    localX.scale(ax);
    localY.scale(ay);
    localZ.scale(az);
    Vector3d newAxis = new Vector3d(localX);
    newAxis.add(localY);
    newAxis.add(localZ);
    double angle = deg*Math.PI/180.0;
    AxisAngle4d axisAngle = new AxisAngle4d(newAxis, angle);
    Matrix3d rot = new Matrix3d();
    rot.set(axisAngle);
    Vector3d pos = new Vector3d();
    pos.sub(d_pos, d_ref);
    rot.transform(pos);
    d_pos.add(d_ref, pos);
    // Up turns with the position so it keeps the same relation to the view after the orbit.
    rot.transform(d_up);
    markDirty();
  }

  public void orbit(double deg, Vector3d axis)
  {
    orbit(deg, axis.x, axis.y, axis.z);
  }

  /**
   * Unlike orbit, the axis is in world coordinates and the camera position is the pivot, so the
   * reference point moves.
   */
  public void rotate(double deg, Vector3d rotVec)
  {
    double angle = deg*Math.PI/180.0;
    AxisAngle4d axisAngle = new AxisAngle4d(rotVec, angle);
    Matrix3d rot = new Matrix3d();
    rot.set(axisAngle);
    Vector3d view = new Vector3d();
    view.sub(d_ref, d_pos);
    rot.transform(view);
    d_ref.add(d_pos, view);
    rot.transform(d_up);
    markDirty();
  }

  public void rotate(double deg, double ax, double ay, double az)
  {
    rotate(deg, new Vector3d(ax, ay, az));
  }

  public void translateWorld(Vector3d offset, boolean offsetRef)
  {
    d_pos.add(offset);
    if (offsetRef)
    {
      d_ref.add(offset);
    }
    markDirty();
  }

  public void translateWorld(double ox, double oy, double oz, boolean offsetRef)
  {
    translateWorld(new Vector3d(ox,oy,oz), offsetRef);
  }

  /**
   * Uses the same frame as the other translateEye, but moves loc in place and leaves the camera
   * untouched, so no notification is sent.
   */
  public void translateEye(Point3d loc, Vector3d offset)
  {
    Vector3d localX = new Vector3d();
    Vector3d localY = new Vector3d();;
    Vector3d localZ = new Vector3d();;
    localZ.sub(d_pos, d_ref);
    localY.set(d_up);
    localX.cross(localY, localZ);
    localX.normalize();
    localY.normalize();
    localZ.normalize();
    localX.scale(offset.x);
    localY.scale(offset.y);
    localZ.scale(offset.z);
    Vector3d newOffset = new Vector3d(0,0,0);
    newOffset.add(localX);
    newOffset.add(localY);
    newOffset.add(localZ);
    loc.add(newOffset);
  }

  /**
   * Offset components run along the camera frame: positive x to the right, y along up as stored
   * (not made perpendicular to the view), and positive z away from the reference. With offsetRef
   * false only the position moves, so the view direction changes.
   */
  public void translateEye(Vector3d offset, boolean offsetRef)
  {
    Vector3d localX = new Vector3d();
    Vector3d localY = new Vector3d();;
    Vector3d localZ = new Vector3d();;
    localZ.sub(d_pos, d_ref);
    localY.set(d_up);
    localX.cross(localY, localZ);
    localX.normalize();
    localY.normalize();
    localZ.normalize();
    localX.scale(offset.x);
    localY.scale(offset.y);
    localZ.scale(offset.z);
    Vector3d newOffset = new Vector3d(0,0,0);
    newOffset.add(localX);
    newOffset.add(localY);
    newOffset.add(localZ);
    d_pos.add(newOffset);
    if (offsetRef)
    {
      d_ref.add(newOffset);
    }
    markDirty();
  }

  public void translateEye(double x, double y, double z, boolean offsetRef)
  {
    Vector3d tmp = new Vector3d(x,y,z);
    translateEye(tmp, offsetRef);
  }

  /**
   * Scales about locCamera so that point keeps its screen place. With zoomLoc (0,0), locCamera
   * (10,0) and factor 2, the offset (10,0) halves to (5,0) and zoomLoc becomes (5,0). A zoom
   * outside getMinZoom..getMaxZoom is dropped with no change and no notification.
   */
  public void zoomAboutPoint(double factor, Point2d locCamera)
  {
    // find location in unzoomed screenspace
    double newZoom = d_zoom*factor;
    if (newZoom < getMinZoom() || newZoom > getMaxZoom())
    {
      return;
    }
    d_zoom = newZoom;
    double scale = 1.0 / factor;
    Vector2d centerLocVec = new Vector2d();
    centerLocVec.sub(locCamera, d_zoomLoc);
    centerLocVec.scale(scale);
    d_zoomLoc.sub(locCamera, centerLocVec);
    markDirty();
  }

  public void zoom(double factor, Point2d zoomCenterCam)
  {
    double newZoom = d_zoom*factor;
    if (newZoom < getMinZoom() || newZoom > getMaxZoom())
    {
      return;
    }
    d_zoom = newZoom;
    d_zoomLoc.set(zoomCenterCam);
    markDirty();
  }

  public double getZoom()
  {
    return d_zoom;
  }
  /**
   * Returns the live field, unlike the other getters, so changes made through it skip markDirty.
   */
  public Point2d getZoomLoc()
  {
    return d_zoomLoc;
  }

  public void setPosition(Point3d pos)
  {
    d_pos.set(pos);
    markDirty();
  }
  public void setPosition(double x, double y, double z)
  {
    d_pos.set(x,y,z);
    markDirty();
  }
  public Point3d getPosition()
  {
    return new Point3d(d_pos);
  }

  public void setReference(Point3d ref)
  {
    d_ref.set(ref);
    markDirty();
  }
  public void setReference(double x, double y, double z)
  {
    d_ref.set(x,y,z);
    markDirty();
  }
  public Point3d getReference()
  {
    return new Point3d(d_ref);
  }

  public void setUpVector(Vector3d up)
  {
    d_up.set(up);
    markDirty();
  }
  public void setUpVector(double x, double y, double z)
  {
    d_up.set(x,y,z);
    markDirty();
  }
  public Vector3d getUpVector()
  {
    return new Vector3d(d_up);
  }

  /**
   * The clip range is held only on the native side; there is no Java field and no markDirty here.
   */
  public void setClip(double near, double far)
  {
    Native.manager.execMethod(Camera.class, this, method_setClip, near, far);
  }
  /**
   * The call is only queued, so flush must run before the replies are read. The array initializer
   * reads left to right, giving near then far. Each call is a full native round trip, and
   * getNearClip and getFarClip each make one.
   */
  public double[] getClip()
  {
    Native.manager.execMethod(Camera.class, this, method_getClip);
    Native.manager.flush();
    return new double[]{Native.manager.readDouble(), Native.manager.readDouble()};
  }
  public double getNearClip()
  {
    return getClip()[0];
  }
  public double getFarClip()
  {
    return getClip()[1];
  }

  /**
   * Returns vector from camera position toward reference point.
   */
  public Vector3d getViewVector()
  {
    Vector3d view = new Vector3d();
    view.sub(d_ref, d_pos);
    return view;
  }

  /**
   * Forward crossed with up, not normalized. Its length is the camera distance times the length of
   * up times the sine of the angle between them.
   */
  public Vector3d getRightVector()
  {
    Vector3d up = getUpVector();
    Vector3d forward = getViewVector();
    Vector3d right = new Vector3d();
    right.cross(forward, up);
    return right;
  }

  public double getDistance()
  {
    return getViewVector().length();
  }

  /**
   * Returns plane containing camera position, perpendicular to view vector.
   */
  public Plane3d getViewPlane()
  {
    Vector3d view = getViewVector();
    view.normalize();
    Point3d position = getPosition();
    double d = -position.x*view.x - position.y*view.y - position.z*view.z;
    return new Plane3d(view.x, view.y, view.z, d);
  }

  /**
   * Returns a vector pointing from camera in the direction of localAxis,
   * with the same length as the projection of the vector (from camera to param point)
   * onto the localAxis vector. In other words, projects a point onto one of the
   * camera's local axes ((forward, right, or up) - essentially the direction
   * the distance from camera is measured axially).
   */
  public Vector3d vecToPointAlongLocalAxis(Point3d point, int localAxis)
  {
    Vector3d axis = new Vector3d();
    switch (localAxis)
    {
    case LOCALAXIS_FORWARD:
      axis.normalize(getViewVector());
      break;
    case LOCALAXIS_RIGHT:
      axis.normalize(getRightVector());
      break;
    case LOCALAXIS_UP:
      axis.normalize(getUpVector());
      break;
    default:
      // With assertions off, axis stays zero and a zero vector is returned.
      assert false;
    }
    Vector3d pointToCam = new Vector3d();
    pointToCam.sub(point, getPosition());
    double length = pointToCam.dot(axis);
    axis.scale(length);
    return axis;
  }

  /**
   * Returns transformation for screen space (x forward, y left, z up) in
   * local coordinate frame (x to the right of cam, y in the up vector direction,
   * z in the cam-to-ref direction). <b>Left handed</b>.
   */
  public Matrix3d getLocalTransformLHR()
  {
    Vector3d up = getUpVector();
    up.normalize();
    Vector3d right = getRightVector();
    right.normalize();
    Vector3d forward = getViewVector();
    forward.normalize();
    return new Matrix3d(
        right.x, right.y, right.z,
        up.x, up.y, up.z,
        forward.x, forward.y, forward.z);
  }

  /**
   * Returns transformation for screen space (x forward, y left, z up) in
   * local coordinate frame (x to the right of cam, y in the up vector direction,
   * z to the left of cam, against the cam-to-ref vector). <b>Right handed</b>.
   */
  public Matrix3d getLocalTransformRHR()
  {
    // Negating the forward row turns the left-handed frame into a right-handed one whose z points
    // back toward the camera.
    Matrix3d mat = getLocalTransformLHR();
    // invert third row
    mat.m20 = -mat.m20;
    mat.m21 = -mat.m21;
    mat.m22 = -mat.m22;
    return mat;
  }

  /**
   * The native copy is flagged stale before observers run, and every setter and move notifies
   * right away, once per call.
   */
  protected void markDirty()
  {
    markNativeDirty();
    d_observable.setChanged();
    d_observable.notifyObservers();
  }

  /**
   * Flush sends the queued call so its result doubles can be read.
   */
  private static Point3d readP3d()
  {
    Native.manager.flush();
    double[] result = new double[3];
    Native.manager.readDoubles(result);
    return new Point3d(result);
  }

  private static Point4d readP4d()
  {
    Native.manager.flush();
    double[] result = new double[4];
    Native.manager.readDoubles(result);
    return new Point4d(result);
  }

  private static Matrix4d readMatrix4d()
  {
    Native.manager.flush();
    double[] result = new double[16];
    Native.manager.readDoubles(result);
    return new Matrix4d(result);
  }


  /**
   * Transforms a world point into local coordinates (x right, y up, z against the view direction).
   */
  public Point3d worldToLocal(Point3d world)
  {
    Matrix3d mat = getLocalTransformRHR();
    Point3d local = new Point3d(world);
    local.sub(d_pos);
    mat.transform(local);
    return local;
  }

  /**
   * Transforms a world point (using w=1) to view space (using z=1, z in view vector dir).
   */
  public Point3d worldToView(Point3d world)
  {
    // w = 1 marks a point, so translation applies; the native result is then converted back to 3D.
    Point4d result = worldToView(new Point4d(world.x, world.y, world.z, 1));
    return theUtil.p4dTo3d(result);
  }

  /**
   * Transforms a world point (using w=1) to view space (z in view vector dir).
   */
  public Point4d worldToView(Point4d world)
  {
    Native.manager.execMethod(Camera.class, this, method_worldToView, world.x, world.y, world.z, world.w);
    return readP4d();
  }

  /**
   * Transforms a view space point (using w=1) to world space.
   */
  public Point3d viewToWorld(Point3d view)
  {
    Point4d result = viewToWorld(new Point4d(view.x, view.y, view.z, 1));
    return theUtil.p4dTo3d(result);
  }

  /**
   * Transforms a view space point to world space.
   */
  public Point4d viewToWorld(Point4d view)
  {
    Native.manager.execMethod(Camera.class, this, method_viewToWorld, view.x, view.y, view.z, view.w);
    return readP4d();
  }

  public Point3d worldToScreen(Point3d world)
  {
    return worldToScreen(new Point4d(world.x, world.y, world.z, 1));
  }

  public Point3d worldToScreen(Point4d world)
  {
    Native.manager.execMethod(Camera.class, this, method_worldToScreen, world.x, world.y, world.z, world.w);
    return readP3d();
  }

  public Point3d screenToWorld(Point3d screen)
  {
    Native.manager.execMethod(Camera.class, this, method_screenToWorld, screen.x, screen.y, screen.z);
    return readP3d();
  }

  /**
   * Returns the world length of a vector perpendicular to the
   * depth axis (screen z), that would project to a target length
   * on the screen given the depth of some perpendicularly located
   * reference point in world space.
   * <p><em>Used to determine how large something in world space must be
   * to project to <code>lengthScreen</code> pixels on the screen
   * when located at the depth of <code>refWorld</code>.</em></p>
   * @param lengthScreen desired length on the screen
   * @param refWorld reference point in world space.
   * @return length to make the object (must be perpendicular to camera lookat)
   */
  public double screenToWorld(double lengthScreen, Point3d refWorld)
  {
    // The reference point's screen z supplies the depth.
    Point3d displayPos = worldToScreen(refWorld);
    return screenToWorld(lengthScreen, displayPos.z);
  }

  /**
   * Returns the world length of a vector perpendicular to the
   * depth axis (screen z), that would project to a target length
   * on the screen at the given distance.
   * @param lengthDisplay desired length on the screen
   * @param distFromCamera desired distance of object from cam.
   * @return length to make the object (must be perpendicular to camera lookat)
   */
  public double screenToWorld(double lengthDisplay, double distFromCamera)
  {
    Point3d refWorld;
    Point3d originWorld;

    // Two screen points lengthDisplay apart at the same screen depth are taken back to world space
    // and their distance measured. distFromCamera is passed straight in as screen z.
    refWorld = screenToWorld(new Point3d(lengthDisplay, 0, distFromCamera));
    originWorld = screenToWorld(new Point3d(0,0, distFromCamera));
    return refWorld.distance(originWorld);
  }

  public Point3d viewToScreen(Point4d view)
  {
    // IN WORK
    Native.manager.execMethod(Camera.class, this, method_viewToScreen, view.x, view.y, view.z, view.w);
    return readP3d();
  }

  public Point3d viewToScreen(Point3d view)
  {
    // IN WORK
    return viewToScreen(new Point4d(view.x, view.y, view.z, 1));
  }

  // use for ortho views
  public Point3d screenToView(Point3d screen)
  {
    Native.manager.execMethod(Camera.class, this, method_screenToView, screen.x, screen.y, screen.z);
    return readP3d();
  }

  public double screenToView(double lengthScreen)
  {
    Point3d refView = screenToView(new Point3d(lengthScreen, 0, 0));
    Point3d originView = screenToView(new Point3d(0,0, 0));
    return refView.distance(originView);
  }

  public Point3d worldToCamera(Point3d world)
  {
    Point4d result = worldToCamera(new Point4d(world.x, world.y, world.z, 1));
    return theUtil.p4dTo3d(result);
  }

  public Point4d worldToCamera(Point4d world)
  {
    Native.manager.execMethod(Camera.class, this, method_worldToCamera, world.x, world.y, world.z, world.w);
    return readP4d();
  }

  public Point3d screenToCamera(Point3d screen)
  {
    Native.manager.execMethod(Camera.class, this, method_screenToCamera, screen.x, screen.y, screen.z);
    return readP3d();
  }

  /**
   *
   * @param type can be one of MAT_TRANSFORM, MAT_INV_TRANSFORM,
   * MAT_VIEW, MAT_INV_VIEW, MAT_PROJECTION, MAT_INV_PROJECTION
   * @return the requested matrix
   */
  public Matrix4d getMatrix(int type)
  {
    Native.manager.execMethod(Camera.class, this, method_getMatrix, type);
    return readMatrix4d();
  }

}
