/*
 * Holds a three-vertex polygon as three point references and treats it as one indivisible
 * primitive. Transforming methods build a new Triangle, explode adds it to the output as is or
 * transformed, and triangulate wraps it in a one-triangle Mesh.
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
 * Arbitrary (non-planar) triangle
 */
public class Triangle implements IPolygon {

  private static final long serialVersionUID = 1L;

  public final Point3d p1, p2, p3;

  public Triangle(Point3d p1, Point3d p2, Point3d p3) {
    this.p1 = p1;
    this.p2 = p2;
    this.p3 = p3;
  }

  /**
   * Keeps this instance when every pooled point is the same reference, so an unchanged triangle is
   * not reallocated.
   */
  @Override
  public Triangle optimize(HashPool<Point3d> pool) {
    Point3d np1 = pool.getExisting(p1);
    Point3d np2 = pool.getExisting(p2);
    Point3d np3 = pool.getExisting(p3);
    return (np1==p1 && np2==p2 && np3==p3) ? this : new Triangle(np1, np2, np3);
  }

  @Override
  public AABox getBoundingBox(AABox aabb) {
    aabb.add(p1);
    aabb.add(p2);
    aabb.add(p3);
    return aabb;
  }

  @Override
  public IDOG getDOG() {
    return IDOG.FREE;
  }

  @Override
  public Triangle transform(Matrix4d xform) {
    return new Triangle(Util3D.xform(xform, p1), Util3D.xform(xform, p2), Util3D.xform(xform, p3));
  }

  @Override
  public int getNumPoints() {
    return 3;
  }

  /**
   * Any index other than 0, 1 or 2 yields null.
   */
  @Override
  public Point3d getPoint(int ix) {
    switch (ix) {
      case 0: return p1;
      case 1: return p2;
      case 2: return p3;
    }
    return null;
  }

  @Override
  public Vector3d getNormal() {
    // Falls back to the shared zero vector when no normal is computed, so callers need not test
    // for null.
    Vector3d normal = Util3D.simplePolygonNormal(Arrays.asList(new Point3d[]{p1, p2, p3}));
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
    // A triangle is not split further; explode still adds it, transformed when a parent matrix is
    // given.
    return false;
  }

  @Override
  public int getNumPrims(int types) {
    return (types&1)!=0 ? 1 : 0;
  }

  @Override
  public Collection<IGeom> explode(Collection<IGeom> prims, Matrix4d parentXform, double errorTol) {
    if (parentXform == null) {
      prims.add(this);
    } else {
      prims.add(this.transform(parentXform));
    }
    return prims;
  }

  @Override
  public Mesh triangulate(Matrix4d parentXform, double errorTol) {//TODO dumb, DRY
    Triangle t = parentXform==null ? this : transform(parentXform);
    Point3d[] verts = new Point3d[] {t.p1, t.p2, t.p3};
    // Indices 0, 1, 2 keep the vertex order and so the facing of the triangle.
    int[] ixes = new int[] { 0, 1, 2};
    return new Mesh(verts, ixes, Mesh.PT_TRIANGLES, true);
  }

}
