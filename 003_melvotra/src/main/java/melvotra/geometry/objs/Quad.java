/*
 * Holds a four-vertex polygon whose points need not be coplanar, in the order p1 to p4. It is
 * handled as one primitive: explode adds it, transformed if a parent matrix is given, instead of
 * splitting it, and triangulate turns it into a two-triangle Mesh.
 */
package melvotra.geometry.objs;

import java.util.Arrays;
import java.util.Collection;

import javax.vecmath.Matrix4d;
import javax.vecmath.Point3d;
import javax.vecmath.Vector3d;

import melvotra.geometry.AABox;
import melvotra.geometry.GeomConstants;
import melvotra.geometry.Util3D;
import melvotra.util.HashPool;

/**
 * Arbitrary (non-planar) quad (4 vertices)
 */
public class Quad implements IPolygon {

  static final long serialVersionUID = 1L;

  public final Point3d p1, p2, p3, p4;

  public Quad(Point3d p1, Point3d p2, Point3d p3, Point3d p4) {
    this.p1 = p1;
    this.p2 = p2;
    this.p3 = p3;
    this.p4 = p4;
  }

  /**
   * Returns this only when all four pool lookups give back the same references, otherwise a new
   * Quad.
   */
  @Override
  public Quad optimize(HashPool<Point3d> pool) {
    Point3d np1 = pool.getExisting(p1);
    Point3d np2 = pool.getExisting(p2);
    Point3d np3 = pool.getExisting(p3);
    Point3d np4 = pool.getExisting(p4);
    return (np1==p1 && np2==p2 && np3==p3 && np4==p4) ? this : new Quad(np1, np2, np3, np4);
  }

  @Override
  public AABox getBoundingBox(AABox aabb) {
    aabb.add(p1);
    aabb.add(p2);
    aabb.add(p3);
    aabb.add(p4);
    return aabb;
  }

  @Override
  public IDOG getDOG() {
    return IDOG.FREE;
  }

  @Override
  public Quad transform(Matrix4d xform) {
    return new Quad(Util3D.xform(xform, p1), Util3D.xform(xform, p2), Util3D.xform(xform, p3),
                                           Util3D.xform(xform, p4));
  }

  @Override
  public int getNumPoints() {
    return 4;
  }

  /**
   * Indices outside 0 to 3 return null rather than throwing.
   */
  @Override
  public Point3d getPoint(int ix) {
    switch (ix) {
      case 0: return p1;
      case 1: return p2;
      case 2: return p3;
      case 3: return p4;
    }
    return null;
  }

  @Override
  public Vector3d getNormal() {
    // Yields the shared zero vector when simplePolygonNormal returns null.
    Vector3d normal = Util3D.simplePolygonNormal(Arrays.asList(new Point3d[]{p1, p2, p3, p4}));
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
  public boolean canExplode() {
    return false;
  }

  @Override
  public int getNumPrims(int types) {
    return (types&1)!=0 ? 1 : 0;
  }

  @Override
  public Collection<IGeom> explode(Collection<IGeom> prims, Matrix4d parentXform, double errorTol) {
    // With no parentXform this instance itself is added, not a copy.
    if (parentXform == null) {
      prims.add(this);
    } else {
      prims.add(this.transform(parentXform));
    }
    return prims;
  }

  @Override
  public Mesh triangulate(Matrix4d parentXform, double errorTol) {
    Quad q = parentXform==null ? this : this.transform(parentXform);
    Point3d[] verts = new Point3d[] {q.p1, q.p2, q.p3, q.p4};
    // Splits along the p2-p4 diagonal into triangles (p1,p2,p4) and (p4,p2,p3); each keeps the
    // quad's cyclic vertex order, so both face the same way.
    int[] indices = new int[] {0, 1, 3, 3, 1, 2};

    return new Mesh(verts, indices, Mesh.PT_TRIANGLES, true);
  }
}
