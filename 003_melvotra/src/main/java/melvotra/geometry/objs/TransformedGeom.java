package melvotra.geometry.objs;

import java.util.Collection;

import javax.vecmath.Matrix4d;
import javax.vecmath.Point3d;

import melvotra.geometry.AABox;
import melvotra.util.HashPool;

/**
 * null xforms are not allowed
 * explode xforms children
 */
public class TransformedGeom implements IGeom {
  private static final long serialVersionUID = 1L;
  //CONSIDER should o/t just be creatable via Polygon's transform(), and/or follow return type constraints of child geom (eg if child is mesh only want that)

  public final Matrix4d xform; //TODO can also just set xform on rendering element and combine; and/or dump this and bake xform types into scene graph
  public final IGeom geom;

  public TransformedGeom(Matrix4d xform, IGeom geom) {
    this.xform = xform;
    this.geom = geom;
  }

  @Override
  public TransformedGeom optimize(HashPool<Point3d> pool) {
    IGeom ngeom = geom.optimize(pool);
    return ngeom==geom ? this : new TransformedGeom(this.xform, ngeom);
  }

  /**
   * Transforms the vertices of the child's untransformed box and boxes them again. The result
   * encloses the transformed child but can be looser than a tight box.
   */
  @Override
  public AABox getBoundingBox(AABox aabb) {
    AABox bb = new AABox();
    geom.getBoundingBox(bb);
    Point3d[] verts =bb.getVerts();
    for (Point3d vert : verts)
      xform.transform(vert);
    aabb.add(verts);
    return aabb;
  }

  @Override
  public IDOG getDOG() {
    return IDOG.FREE;
  }  //CONSIDER made up of IDOG defines visitor pattern?

  @Override
  public IGeom transform(Matrix4d xform) {
    // Copied so the caller's matrix is untouched. Parent times own gives points this.xform first,
    // then the parent transform.
    Matrix4d newXform = new Matrix4d(xform);
    newXform.mul(this.xform);
    return geom.transform(newXform);
  }

  @Override
  public boolean isAxisAlignedBlock(Matrix4d parentXform) {
    // Pushes this transform down so the child tests its own geometry under the combined transform.
    parentXform = transform(parentXform, xform);
    return geom.isAxisAlignedBlock(parentXform);
  }

  @Override
  public boolean isShell() {
    return geom.isShell();
  }

  /**
   * Always explodable, since explode passes the combined transform into the child.
   */
  @Override
  public boolean canExplode() {
    return true;
  }

  @Override
  public int getNumPrims(int types) {
    return geom.getNumPrims(types);
  }

  @Override
  public Collection<IGeom> explode(Collection<IGeom> prims, Matrix4d parentXform, double errorTol) {
    parentXform = transform(parentXform, xform);
    return geom.explode(prims, parentXform, errorTol);
  }

  /**
   * With no parent, the own matrix is returned itself, not copied. Otherwise the result is a new
   * matrix, so neither argument is modified.
   */
  private static Matrix4d transform(Matrix4d parentXform, Matrix4d xform) {
    if (parentXform == null) return xform;
    parentXform = new Matrix4d(parentXform);
    parentXform.mul(xform);
    return parentXform;
  }

  /**
   * Folds nested wrappers into one matrix in nesting order: outer * inner1 * inner2 and so on. It
   * works on a copy and returns the argument itself when there is nothing to fold.
   */
  public static TransformedGeom collapse(TransformedGeom geom) {
    if (!(geom.geom instanceof TransformedGeom))
      return geom;
    Matrix4d xform = new Matrix4d(geom.xform);
    IGeom g = geom.geom;
    while (g instanceof TransformedGeom) {
      TransformedGeom tg = (TransformedGeom) g;
      g = tg.geom;
      xform.mul(tg.xform);
    }
    return new TransformedGeom(xform, g);
  }
}
