/*
 * Represents an n-sided polygon as an ordered vertex array, where consecutive points plus the
 * last-to-first pair form the edges. optimize and transform return a new NGon and leave this one
 * unchanged. explode turns three or four points into a Triangle or Quad. Larger polygons go to
 * triangulate, which flattens them into their plane, triangulates in 2D with the delaunay
 * MeshBuilder and lifts the result back to a 3D triangle Mesh.
 */
package melvotra.geometry.objs;

import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

import javax.vecmath.Matrix4d;
import javax.vecmath.Point2d;
import javax.vecmath.Point3d;
import javax.vecmath.Vector3d;

import melvotra.delaunay.MeshBuilder;
import melvotra.delaunay.TriangulatorInfo;
import melvotra.geometry.AABox;
import melvotra.geometry.GeomConstants;
import melvotra.geometry.Plane3d;
import melvotra.geometry.Util;
import melvotra.geometry.Util3D;
import melvotra.util.HashPool;

/**
 * N-sided polygon
 */
public class NGon implements IPolygon {

  static final long serialVersionUID = 1L;

  /**
   * Vertex order defines the edges; the constructors keep the given array as is rather than
   * copying it.
   */
  public final Point3d[] points;

  public NGon(Collection<Point3d> points) {
    this(points.toArray(new Point3d[points.size()]));
  }

  public NGon(Point3d... points) {
    assert points.length >= 3;
    this.points = points;
  }

  /**
   * Swaps each point for the pool's existing equal instance and returns this when every lookup
   * gave back the same reference, so callers can detect no change by identity.
   */
  @Override
  public NGon optimize(HashPool<Point3d> pool) {
    boolean changed = false;
    Point3d[] npoints = new Point3d[points.length];
    for (int m = 0;  m < points.length; m++) {
      npoints[m] = pool.getExisting(points[m]);
      changed |= npoints[m]!=points[m];
    }
    return changed ? new NGon(npoints) : this;
  }

  @Override
  public AABox getBoundingBox(AABox aabb) {
    aabb.add(points);
    return aabb;
  }

  @Override
  public IDOG getDOG() {
    return IDOG.FREE;
  }

  @Override
  public NGon transform(Matrix4d xform) {
    Point3d[] newPoints = new Point3d[points.length];
    for (int m = 0; m < points.length; m++) {
      newPoints[m] = Util3D.xform(xform, points[m]);
    }
    return new NGon(newPoints);
  }

  @Override
  public int getNumPoints() {
    return points.length;
  }

  @Override
  public Point3d getPoint(int ix) {
    return points[ix];
  }

  @Override
  public Vector3d getNormal() {
    // When simplePolygonNormal yields null the shared zero vector is returned instead, so callers
    // need not test for null.
    Vector3d normal = Util3D.simplePolygonNormal(Arrays.asList(points));
    return normal==null ? GeomConstants.VEC3D_ZERO : normal;
  }

  @Override
  public boolean isAxisAlignedBlock(Matrix4d parentXform) {
    return false;
  }

  @Override
  public boolean isShell() {
    return Boolean.TRUE;
  }

  @Override
  public int getNumPrims(int types) {
    // Bit 1 of types selects surfaces, and the whole polygon counts as exactly one.
    return (types&1)!=0 ? 1 : 0;
  }

  @Override
  public boolean canExplode() {
    return true;
  }

  @Override
  public Collection<IGeom> explode(Collection<IGeom> prims, Matrix4d parentXform, double errorTol) {
    // The three- and four-point branches apply parentXform after building the primitive, while
    // triangulate applies it itself, so its Mesh is added without a second transform.
    if (points.length == 3) {
      IGeom tri = new Triangle(points[0], points[1], points[2]);
      if (parentXform != null)
        tri = tri.transform(parentXform);
      prims.add(tri);
    } else if (points.length == 4) {
      IGeom quad = new Quad(points[0], points[1], points[2], points[3]);
      if (parentXform != null)
        quad = quad.transform(parentXform);
      prims.add(quad);
    } else {
      Mesh triangulation = triangulate(parentXform, errorTol);
      if (triangulation == null) {
        IGeom tri = new Triangle(points[0], points[1], points[2]);//just take first 3 of n-gon if triangulation fails
        if (parentXform != null)
          tri = tri.transform(parentXform);
        prims.add(tri);
      } else {
        prims.add(triangulation);
      }
    }
    return prims;
  }

  @Override
  public Mesh triangulate(Matrix4d parentXform, double errorTol) {
    MeshBuilder mb = new MeshBuilder(1e-06);
    NGon poly = parentXform != null ? this.transform(parentXform) : this;
    // Remembers the 3D source of each projected point so original vertices come back exactly
    // instead of through a 2D round trip.
    Map<Point2d, Point3d> localVertMap = new HashMap<Point2d, Point3d>();

    Plane3d plane = Util3D.simplePolygonPlane(Arrays.asList(poly.points));
    if (plane == null)
      return null;

    Matrix4d wlXform = Util.getWorldToLocalXform(plane);
    Matrix4d lwXform = Util.getLocalToWorldXform(plane);//TODO its convenient to just generate both here, but if only need one a method for just one
    // would be better

    Point2d[] p2ds = new Point2d[poly.points.length];
    MeshBuilder meshBuilder = new MeshBuilder(1e-06);

    for (int m = 0; m < poly.points.length; m++) {//TODO could use plane point+edge vectors to construct 2Ds
      Point2d xformed = Util3D.xform2d(wlXform, poly.points[m]);
      localVertMap.put(xformed, poly.points[m]);
      p2ds[m] = xformed;
    }

    // The modulo wraps the last edge back to the first point, closing the loop; with 5 points the
    // edges are 0-1, 1-2, 2-3, 3-4 and 4-0.
    for (int m = 0; m < poly.points.length; m++) {
      Point2d p1 = p2ds[m];
      Point2d p2 = p2ds[(m + 1) % poly.points.length];
      meshBuilder.addEdge(p1, p2);
    }

    melvotra.delaunay.Mesh mesh = meshBuilder.build();
    // A false result means no triangulation was produced; null is returned just as for a missing
    // plane.
    boolean triangulated = mesh.triangulateEvenOdd(0, 0);
    if (!triangulated)
      return null;

    // Insertion order fixes each 3D point's index, so keySet order at the end lines up with the
    // indices.
    Map<Point3d, Integer> pointIxMap = new LinkedHashMap<Point3d, Integer>();
    TriangulatorInfo result = mesh.getOutput();

    int[] localWorldIxes = new int[result.points.length];

    for (int m = 0; m < result.points.length; m++) {
      Point2d p2d = result.points[m];
      Point3d p3d = localVertMap.get(p2d);
      if (p3d == null) {
        //either a Steiner vertex or near one of orig vertices; reverse transform the 2d pt
        p3d = Util3D.xform(lwXform, new Point3d(p2d.x, p2d.y, 0));
      }

      // Output points that resolve to the same 3D point share one index; outputs a, b, c where c
      // resolves to a's point give 0, 1, 0.
      Integer ix = pointIxMap.get(p3d);
      if (ix == null) {
        ix = pointIxMap.size();
        pointIxMap.put(p3d, ix);
      }
      localWorldIxes[m] = ix;
    }

    // Rewrites the builder's triangle indices in place, from output-point numbering to the
    // deduplicated vertex numbering.
    for (int m = 0; m < result.triangles.length; m++) {
      result.triangles[m] = localWorldIxes[result.triangles[m]];
    }

    // continuous true makes Mesh.explode add this mesh whole rather than splitting it into
    // separate triangles.
    return new Mesh(pointIxMap.keySet().toArray(new Point3d[pointIxMap.size()]), result.triangles, Mesh.PT_TRIANGLES, true);
  }
}
