/*
 * Base class for geometry whose outline is a java.awt.Shape in local coordinates, placed in 3D by
 * the inherited local-to-world matrix, which also defines the plane the shape lies in. Subclasses
 * supply the shape and write and read it themselves after the default fields. The planar views
 * compose the world-to-plane matrix with local-to-world to get a 2D transform into the plane's Z=0
 * frame, while search, tessellation, bounds and world boundary curves use local-to-world directly.
 * The world bounding box is cached lazily and cleared whenever the transform, plane or Z location
 * is set, and after deserialization.
 */
package merlin.data.geom;

import java.awt.Shape;
import java.awt.geom.AffineTransform;
import java.awt.geom.Area;
import java.awt.geom.NoninvertibleTransformException;
import java.awt.geom.Path2D;
import java.awt.geom.PathIterator;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;

import javax.vecmath.Matrix4d;
import javax.vecmath.Point3d;

import merlin.geom.AreaUtil;
import merlin.geom.GeomUtil;
import merlin.geom.IGeomSource;
import merlin.geom.SearchGeomCollector;
import merlin.geom.ShapeRasterizer;
import merlin.geom.ShapeSearch;

import melvotra.geometry.IParametric2D;
import melvotra.geometry.IParametric3D;
import melvotra.geometry.Plane3d;
import melvotra.geometry.ShapeUtil;
import melvotra.geometry.Util;
import melvotra.util.Meta;
import melvotra.util.theUtil;

/**
 * Generic behavior for inheriting class that make use of a Shape instance to
 * express their geometry.
 */
public abstract class PlanarGeom<ShapeT extends Shape> extends AGeom implements Serializable, IPlanarGeom {
  static final long serialVersionUID = 1L;

  public static final Object CLEARED = "PlanarGeom.CLEARED";
  public static final Object CHANGED = "PlanarGeom.CHANGED";
  public static final Object LOC     = "PlanarGeom.LOC";

  /**
   * World-space bounds cache, where null means stale; being transient, it is rebuilt after
   * deserialization rather than stored.
   */
  private transient melvotra.geometry.AABox d_cachedBB;

  public PlanarGeom() {
    markBBDirty();
  }
  
  /** restore all of the state of the source */
  public void restoreFrom(Object sourceAsObject) {
    // A null from beginRestore ends the restore early; otherwise the cache is cleared after the
    // base state is copied, because the source's shape and transform may differ.
    PlanarGeom<?> source = beginRestore(PlanarGeom.class, sourceAsObject);
    if (source == null) return;
    super.restoreFrom(source);
    this.d_cachedBB = null;
    endRestore();
  }

  public abstract ShapeT getShape();

  protected abstract void serializeGeom(ObjectOutputStream stream) throws IOException;
  protected abstract void deserializeGeom(ObjectInputStream stream) throws IOException, ClassNotFoundException;

  /**
   * readObject reads the default fields and then the subclass geometry, so this write order must
   * stay matched to it.
   */
  private void writeObject(ObjectOutputStream out) throws IOException {
    out.defaultWriteObject();
    serializeGeom(out);
  }

  /**
   * After the subclass rebuilds its shape, the cache is left empty so the first getBoundingBox
   * call recomputes it.
   */
  private void readObject(ObjectInputStream in) throws IOException, ClassNotFoundException {
    in.defaultReadObject();
    deserializeGeom(in);
    markBBDirty();
  }

  
  /**
   * Requires both the superclass state and the shape outline to match.
   */
  public boolean equals(Object that) {
    if (that == this)
      return true;
    if (!(that instanceof PlanarGeom<?>))
      return false;
    PlanarGeom<?> thatPlanarGeom = (PlanarGeom<?>) that;
    return super.equals(that) && sameShape(getShape(), thatPlanarGeom.getShape()); 
  }

  /**
   * When equals fails, walks both paths segment by segment and requires the same winding rule,
   * segment types, exact coordinates and segment count. Both buffers are zeroed at each step
   * because currentSegment fills only the slots its segment uses, two for a line and six for a
   * cubic, so leftover values from an earlier curve would make equal lines compare unequal.
   */
  private static boolean sameShape(Shape a, Shape b) {
    if (a.equals(b))
      return true;
    if (b == null)
      return false;
    PathIterator pa = a.getPathIterator(null), pb = b.getPathIterator(null);
    if (pa.getWindingRule() != pb.getWindingRule())
      return false;
    double[] ca = new double[6], cb = new double[6];
    for (; !pa.isDone() && !pb.isDone(); pa.next(), pb.next()) {
      Arrays.fill(ca, 0d);
      Arrays.fill(cb, 0d);
      if (pa.currentSegment(ca) != pb.currentSegment(cb) || !Arrays.equals(ca, cb))
        return false;
    }
    // If one path still has segments left, the shapes differ.
    return pa.isDone() && pb.isDone();
  }

  /**
   * Copies the outline into the plane's Z=0 frame with warpTolerance 0, so no arc curvature is
   * ignored.
   */
  public Shape getPlanarShape() {
    Path2D.Double result = new Path2D.Double();
    result.append(getPlanarPathIterator(0d), false);
    return result;
  }
  
  
  /** 
   * Return a path iterator for the Planar geometry
   * 
   * @param warpTolerance How tight do we require geometry warping to be? 
   *        When greater than zero, we ignore the curvature of arc segments
   *        below the warpTolerance.  The warpTolerance is measured in world
   *        units.   
   */
  public PathIterator getPlanarPathIterator(double warpTolerance) {
    AffineTransform localToPlane = getLocalToPlaneXform();
    return ShapeUtil.getPathIterator(getShape(), localToPlane, warpTolerance);
  }
  
  /**
   * Return a transform that converts local coordinates to coordinates that lie
   * in the Z=0 plane  
   */
  public AffineTransform getLocalToPlaneXform() {
    Matrix4d localToWorld = getLocalToWorldXform();
    Matrix4d worldToPlane = Util.getWorldToLocalXform(getPlane());
    worldToPlane.mul(localToWorld);
    // The composed 4x4 matrix maps local to plane coordinates; its first two columns give the
    // linear terms and its fourth column the translation. The Z rows and columns are dropped, so
    // any out-of-plane component is discarded.
    return new AffineTransform(
        worldToPlane.m00, worldToPlane.m10, // scaleX shearY shearX scaleY transX transY
        worldToPlane.m01, worldToPlane.m11, 
        worldToPlane.m03, worldToPlane.m13);
  }

  /**
   * Return a transform that converts Z=0 plane coordinates to 
   * local coordinates.
   */
  public AffineTransform getPlaneToLocalXform() {
    // Inverts in place; if the transform is singular, the stack trace is printed and the
    // uninverted local-to-plane transform is returned.
    AffineTransform local2plane = getLocalToPlaneXform();
    try {
      local2plane.invert();
    } catch (NoninvertibleTransformException e) {
      e.printStackTrace();
    }
    return local2plane;
  }

  /**
   * Return a transform that converts world coordinates to Z=0 plane coordinates
   *  
   */
  public Matrix4d getWorldToPlaneXform() {
    return Util.getWorldToLocalXform(getPlane());
  }

  /**
   * Return a transform that converts Z=0 plane coordinates to 
   * world coordinates. 
   */
  public Matrix4d getPlaneToWorldXform() {
    return Util.getLocalToWorldXform(getPlane());
  }

  /**
   * Passes the untransformed shape and its local-to-world matrix to a single ShapeSearch.
   */
  public void getSearchGeom(IGeomSource source, SearchGeomCollector searchGeom, long searchFlags) {
    Matrix4d localToWorldXform = getLocalToWorldXform();
    searchGeom.add(new ShapeSearch<Shape>(source, localToWorldXform, getShape()));
  }

  /**
   * An Area becomes one triangulated Mesh in world space; any other shape is rasterized, turning
   * points into Point objects and line strips into PolyLine3d, each carrying this geometry's meta.
   */
  public void tessellateGeometry(final GeomCollector result, double warpTolerance) {
    final Meta meta = getMeta();
    Shape shape = getShape();
    if (shape instanceof Area) {
      Mesh mesh = GeomUtil.to3DMesh(AreaUtil.triangulate((Area) shape, null, warpTolerance, 1e-6), getLocalToWorldXform());
      mesh.setMeta(meta);
      result.add(mesh);
    } else {
      ShapeRasterizer.rasterize(warpTolerance, shape, getLocalToWorldXform(), new ShapeRasterizer.Collector() {
        // Filled polygons from the rasterizer are dropped, so only points and strips reach result.
        public void addPoly(Point3d... vertices) {
          // polygons are not collected
        }
        public void addPoint(Point3d location) {
          Point point = new Point(location);
          point.setMeta(meta);
          result.add(point);
        }
        public void addLineStrip(boolean closed, Point3d... vertices) {
          // A closed strip repeats its first vertex at the end, so A, B, C becomes A, B, C, A and
          // the polyline returns to its start.
          if (closed)
            vertices = theUtil.append(Point3d.class, vertices, new Point3d[] { vertices[0] });
          PolyLine3d polyLine = new PolyLine3d(vertices);
          polyLine.setMeta(meta);
          result.add(polyLine);
        }
      });
    }
  }

  @Override
  public void setLocalToWorldXform(Matrix4d xform) {
    // Any change of placement moves the world bounds, so the cache is cleared first.
    markBBDirty();
    super.setLocalToWorldXform(xform);
  }

  protected void markBBDirty() {
    d_cachedBB = null;
  }

  /**
   * Determine if the local-to-world transform has a Z axis the runs parallel to 
   * the world Z axis.
   */  
  public boolean isZAligned() {
    return ShapeUtil.isZAligned(getLocalToWorldXform());
  }

  /**
   * Set the Z location of the geometry.
   */
  public void setZLoc(double zloc) {
    // Updates the Z location in the current matrix and writes it back through
    // setLocalToWorldXform, which also clears the cache, then raises changedEvt.
    Matrix4d localToWorldXform = getLocalToWorldXform();
    ShapeUtil.setZLoc(localToWorldXform, zloc);
    setLocalToWorldXform(localToWorldXform);
    markBBDirty();
    changedEvt();
  }
  
  public double getZLoc() {
    return ShapeUtil.getZLoc(getLocalToWorldXform());
  }
  
  
  public void setPlane(Plane3d plane) {
    // The previous matrix is not an input here, so the old placement within the plane is not
    // carried over.
    setLocalToWorldXform(Util.getLocalToWorldXform(plane));
    markBBDirty();
  }

  public Plane3d getPlane() {
    // Read back from the current matrix on each call rather than stored.
    return Util.getPlane(getLocalToWorldXform());
  }


  
  public melvotra.geometry.AABox getBoundingBox() {
    // Computed on the first request after a clear; a subclass that changes its shape must call
    // markBBDirty, or the old box is returned.
    if (null == d_cachedBB)
      d_cachedBB = ShapeUtil.getBounds(getShape(), getLocalToWorldXform());
    return d_cachedBB;
  }

  protected Point3d[] getWorldVerts(double warpTolerance) {
    return ShapeUtil.getBoundaryVerts(getShape(), getLocalToWorldXform(), warpTolerance);
  }

  protected <T extends IParametric2D> Collection<T> toLocalParms(double warpTolerance, Class<T> type) {
    // These boundary curves are in the plane's Z=0 frame via getLocalToPlaneXform, not in raw
    // local coordinates.
    return ShapeUtil.getBoundary2D(getShape(), getLocalToPlaneXform(), warpTolerance, type);
  }

  protected List<IParametric2D> toLocalParms(double warpTolerance) {
    return ShapeUtil.getBoundary2D(getShape(), getLocalToPlaneXform(), warpTolerance);
  }

  protected <T extends IParametric3D> Collection<T> toWorldParms(double warpTolerance, Class<T> type) {
    // World-space counterparts of toLocalParms, using local-to-world directly.
    return ShapeUtil.getBoundary3D(getShape(), getLocalToWorldXform(), warpTolerance, type);
  }
  
  protected List<IParametric3D> toWorldParms(double warpTolerance) {
    return ShapeUtil.getBoundary3D(getShape(), getLocalToWorldXform(), warpTolerance);
  }
}
