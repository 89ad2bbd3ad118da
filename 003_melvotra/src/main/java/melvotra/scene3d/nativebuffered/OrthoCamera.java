/*
 * An orthographic camera that adds a world height, the vertical span the view covers, to the base
 * camera state and serves that height as the subject size. reset fits the view to a bounding box.
 * It moves the box's eight corners into the camera frame, picks the height from whichever of box
 * width or height limits the screen, centres the reference on the box, backs the eye away along
 * the view vector and sets the clip range. fitClipping and ensureVisible slide the eye along its
 * view axis and widen the clip range so that given points lie within it.
 */
package melvotra.scene3d.nativebuffered;

import javax.vecmath.Matrix3d;
import javax.vecmath.Point3d;
import javax.vecmath.Vector3d;

import melvotra.geometry.AABox;
import melvotra.io.nativexfer.INativeStream;

public class OrthoCamera extends Camera
{

  /**
   * Vertical extent of the visible region in world units; returned by getSubjectSize.
   */
  private double d_height;

  /**
   * Used by createCopyCam; the new camera's state then comes from setCopyCam.
   */
  private OrthoCamera()
  {
  }

  public OrthoCamera(Point3d pos, Point3d ref, Vector3d up, double near,
      double far, double worldHeight)
  {
    super(pos, ref, up, near, far);
    d_height = worldHeight;
    nativeConstructed(OrthoCamera.class);
  }

  @Override
  public void writeNativeData(INativeStream writer)
  {
    super.writeNativeData(writer);
    // Written after the twelve doubles of the base camera, so the native side must read it in that
    // position.
    writer.writeDouble(d_height);
  }

  @Override
  public Class resolveNativeClass()
  {
    return OrthoCamera.class;
  }

  public Camera createCopyCam()
  {
    OrthoCamera cam = new OrthoCamera();
    cam.setCopyCam(this);
    return cam;
  }

  public void setWorldHeight(double worldHeight)
  {
    d_height = worldHeight;
    markDirty();
  }

  public double getWorldHeight()
  {
    return d_height;
  }

  public Point3d constrainPointToView(Point3d refPoint, Point3d desiredLocation)
  {
    // project desired location onto plane orthogonal to view vector, passing through the reference point
    Point3d camLoc = getPosition();
    Vector3d viewDir = getViewVector();
    viewDir.normalize();

    // calculate distance from camera point along view vector
    Vector3d camToRef = new Vector3d();
    camToRef.sub(refPoint, camLoc);
    double refDistFromCamPlane = viewDir.dot(camToRef);

    // calculate distance from camera point along view vector for desired location
    Vector3d camToDesired = new Vector3d();
    camToDesired.sub(desiredLocation, camLoc);
    double desiredDistFromCamPlane = viewDir.dot(camToDesired);

    // translate desired location towards view plane containing ref (dist from ref = 0)
    double moveDist = (refDistFromCamPlane - desiredDistFromCamPlane);
    // Example: ref 10 units along the view and desired point at 4 gives moveDist 6, so the point
    // shifts 6 units forward onto the ref's plane.
    Point3d constrainedLoc = new Point3d(viewDir);
    constrainedLoc.scale(moveDist);
    constrainedLoc.add(desiredLocation);
    return constrainedLoc;
  }

  /**
   * Works out to (distFromCamera - near) / (far - near): near 5, far 15 and distance 10 give 0.5.
   * Each clip getter is its own native round trip, four in all.
   */
  public double calcScreenZValue(double distFromCamera)
  {
    double invfmn = 1.0 / (getFarClip() - getNearClip());
    double a = -2 * invfmn;
    double b = -(getFarClip() + getNearClip()) * invfmn;
    double view = a * -distFromCamera + b;
    return (view * .5 + .5);
  }

  public double getSubjectSize()
  {
    return d_height;
  }

  @Override
  public void reset(Vector3d viewDir, Vector3d upDir,
      AABox bb, int screenWidth, int screenHeight)
  {
    // The base reset returns zoom to 1 and the zoom location to the origin before the view is
    // fitted.
    super.reset(viewDir, upDir, bb, screenWidth, screenHeight);
    // todo - account for camera rotations
    Point3d min = bb.getMin();
    Point3d max = bb.getMax();
    Point3d[] points = new Point3d[] {
      new Point3d(min.x, min.y, min.z),
      new Point3d(min.x, min.y, max.z),
      new Point3d(min.x, max.y, min.z),
      new Point3d(min.x, max.y, max.z),
      new Point3d(max.x, min.y, min.z),
      new Point3d(max.x, min.y, max.z),
      new Point3d(max.x, max.y, min.z),
      new Point3d(max.x, max.y, max.z),
    };
    Matrix3d xform = getLocalTransformLHR();
    Point3d localMin = new Point3d(Double.MAX_VALUE, Double.MAX_VALUE, Double.MAX_VALUE);
    Point3d localMax = new Point3d(-Double.MAX_VALUE, -Double.MAX_VALUE, -Double.MAX_VALUE);
    for (int m=0; m<8; m++)
    {
      // Corners are overwritten in place with local coordinates; z is negated because this frame's
      // z points forward.
      xform.transform(points[m]);
      if (points[m].x < localMin.x)
      {
        localMin.x = points[m].x;
      }
      if (points[m].x > localMax.x)
      {
        localMax.x = points[m].x;
      }
      if (points[m].y < localMin.y)
      {
        localMin.y = points[m].y;
      }
      if (points[m].y > localMax.y)
      {
        localMax.y = points[m].y;
      }
      if (-points[m].z < localMin.z)
      {
        localMin.z = -points[m].z;
      }
      if (-points[m].z > localMax.z)
      {
        localMax.z = -points[m].z;
      }
    }

    Vector3d diag = new Vector3d();
    diag.sub(localMax, localMin);
    // Example: box 8 wide and 4 tall on an 800x600 screen gives 0.5 < 0.75, so the height is
    // 8*0.75=6, then 6.6 after the buffer, which leaves 8.8 of visible width.
    double boundsAspect = diag.y / diag.x;
    double screenAspect = screenHeight/( (double) screenWidth);
    double orthoScale;
    if (boundsAspect >= screenAspect)
    {
      // use y
      orthoScale = diag.y;
    }
    else
    {
      // use x
      orthoScale = diag.x * screenAspect;
    }
    final double BUFFER = 1.1;
    orthoScale *= BUFFER;

    // move camera so bounding box is centered (not using rotation except up vector)
    Point3d boundsCenter = new Point3d();
    boundsCenter.add(min, max);
    boundsCenter.scale(0.5);
    Point3d camLoc = new Point3d();
    Vector3d viewVec = getViewVector();
    viewVec.normalize();
    // The eye sits 10 plus half the box depth behind the centre, so the box spans distances 10 to
    // 10+diag.z, and clip 5..15+diag.z leaves 5 units on each side.
    camLoc.scale(5 + 5 + 0.5*diag.z, viewVec);
    camLoc.sub(boundsCenter, camLoc);
    setWorldHeight(orthoScale);
    setPosition(camLoc);
    setReference(boundsCenter);
    setClip(5, 15 + diag.z);
  }

  private Point3d[] getBBPoints(AABox bb)
  {
    Point3d min = bb.getMin();
    Point3d max = bb.getMax();
    Point3d[] points = new Point3d[] {
      new Point3d(min.x, min.y, min.z),
      new Point3d(min.x, min.y, max.z),
      new Point3d(min.x, max.y, min.z),
      new Point3d(min.x, max.y, max.z),
      new Point3d(max.x, min.y, min.z),
      new Point3d(max.x, min.y, max.z),
      new Point3d(max.x, max.y, min.z),
      new Point3d(max.x, max.y, max.z),
    };
    return points;
  }

  public void fitClipping(AABox bb)
  {
    Point3d[] points = getBBPoints(bb);
    fitClipping(points);
  }

  public void fitClipping(Point3d ... points)
  {
    // Extreme seeds let the points alone decide the depth range.
    fitClipping(Double.MAX_VALUE, -Double.MAX_VALUE, points);
  }

  public void ensureVisible(AABox bb)
  {
    Point3d[] points = getBBPoints(bb);
    ensureVisible(points);
  }

  public void ensureVisible(Point3d ... points)
  {
    Matrix3d mat = super.getLocalTransformRHR();
    Point3d pos = getPosition();
    mat.transform(pos);
    // Seeding with the current visible depth means that points already in view cause no move: with
    // local z 0, near 5 and far 15, the seed range is -20..-10 and transDist becomes 0.
    double maxZ = pos.z - 10;
    double minZ = maxZ - (getFarClip() - getNearClip());
    fitClipping(minZ, maxZ, points);
  }

  protected void fitClipping(double minLocalZ, double maxLocalZ, Point3d ... points)
  {
    // moves the camera along its view axis to 10 units before the nearest point
    // (local z) and fits the clip range to the depth spanned by the points
    assert points.length > 0;
    Matrix3d mat = super.getLocalTransformRHR();
    double minZ = minLocalZ;
    double maxZ = maxLocalZ;
    // Each given point is transformed in place into local coordinates; at least one point is
    // expected.
    for (Point3d p : points)
    {
      mat.transform(p);
      if (p.z < minZ)
      {
        minZ = p.z;
      }
      if (p.z > maxZ)
      {
        maxZ = p.z;
      }
    }
    Point3d pos = getPosition();
    mat.transform(pos);

    double boundsDiff = (maxZ - minZ);
    // After this move the eye's local z equals maxZ+10, 10 units behind the rearmost point, since
    // translateEye's z axis matches this frame's z.
    double transDist = -(pos.z - maxZ - 10);
    translateEye(0,0,transDist, true);
    setClip(5, 15+boundsDiff);
  }

  @Override
  public Vector3d getViewVector(Point3d reference)
  {
    // In an orthographic view the direction is the same everywhere, so the reference point is
    // ignored.
    return getViewVector();
  }
}
