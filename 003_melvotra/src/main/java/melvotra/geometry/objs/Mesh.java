package melvotra.geometry.objs;

import java.util.Collection;

import javax.vecmath.Matrix4d;
import javax.vecmath.Point3d;

import melvotra.geometry.AABox;
import melvotra.util.HashPool;

/**
 * Collection of points with indexes into to form triangles, quads, line segs, etc.
 * If used as a shell is should be oriented consistently (or have no thickness - all triangles would be colinear)
 */
public class Mesh implements IGeom {//TODO test

  static final long serialVersionUID = 1L;

  public static final byte PT_POINTS = 0;
  public static final byte PT_LINESEGS = 1;
  public static final byte PT_TRIANGLES = 2;
  public static final byte PT_QUADS = 3;

  public final byte primtype;
  public final boolean continuous; //if true has the same primitive type consecutively, otherwise can partial primitive
                                   // at end of each mesh (eg if continuous tri strip, only have tri at very end)
  public final Point3d[] vertices;
  public final int[] indices;

  /**
   * Arrays are stored as given, not copied. The indices length must be a whole multiple of the
   * element size, e.g. 12 for 4 triangles, but the assert only checks this when assertions are
   * enabled.
   */
  public Mesh(Point3d[] vertices, int[] indices, byte primType, boolean continuous) {
    assert (indices.length%getNumVertsPerElement(primType) == 0);
    this.vertices = vertices;
    this.indices = indices;
    this.continuous = continuous;
    this.primtype = primType;
  }

  @Override
  public Mesh optimize(HashPool<Point3d> pool) { //TODO fix as subclass of plygon backed by mesh both use this
    boolean changed = false;
    Point3d[] npoints = new Point3d[vertices.length];
    // Swaps each vertex for the pool's equal instance. It returns this when no instance changed,
    // so callers can test for change with ==. The indices array is shared with the result.
    for (int m = 0;  m < vertices.length; m++) {
      npoints[m] = pool.getExisting(vertices[m]);
      changed |= npoints[m]!=vertices[m];
    }
    return changed ? new Mesh(npoints, indices, primtype, continuous) : this;
  }

  @Override
  public AABox getBoundingBox(AABox aabb) {
    aabb.add(vertices);
    return aabb;
  }

  @Override
  public IDOG getDOG() {
    return IDOG.FREE;
  }

  @Override
  public IGeom transform(Matrix4d xform) {
    // Only vertices are transformed; the new mesh shares this mesh's indices array.
    return new Mesh(GeomUtil.xformVerts(vertices, xform), indices, primtype, continuous);
  }

  @Override
  public boolean isAxisAlignedBlock(Matrix4d parentXform) {
    return false;
  }

  @Override
  public boolean isShell() {
    return Boolean.TRUE;
  }

  /**
   * Unknown types return 0.
   */
  private static int getNumVertsPerElement(byte type) {
    switch (type) {
      case PT_POINTS: return 1;
      case PT_LINESEGS: return 2;
      case PT_TRIANGLES: return 3;
      case PT_QUADS: return 4;
    }
    return 0;
  }

  @Override
  public boolean canExplode() {
    return !continuous; //could have a mesh with one point, etc, may want to split those out
  }

  /**
   * A continuous mesh counts as one primitive. Otherwise there is one per element, e.g. 12
   * triangle indices give 4.
   */
  @Override
  public int getNumPrims(int types) {
    // type bits: 1 = surfaces, 2 = curves, 4 = points
    if ((types&1)!=0 && (primtype == PT_TRIANGLES || primtype == PT_QUADS) )
      return continuous ? 1 : indices.length/getNumVertsPerElement(primtype);
    if ((types&2)!=0 && primtype == PT_LINESEGS)
      return continuous ? 1 : indices.length/2;
    if ((types&4)!=0 && primtype == PT_POINTS)
      return continuous ? 1 : indices.length;
    return 0;
  }

  @Override
  public Collection<IGeom> explode(Collection<IGeom> prims, Matrix4d parentXform, double errorTol) {
    // Vertices are transformed once up front, so a vertex shared by several elements is not
    // transformed twice.
    Point3d[] verts = this.vertices;
    if (parentXform != null) {
      verts = GeomUtil.xformVerts(vertices, parentXform);
    }

    // A continuous mesh is emitted whole. The result shares the indices array.
    if (continuous) {
      prims.add(new Mesh(verts, indices, primtype, continuous));
      return prims;
    }

    //TODO if constructing a lot of these, should possibly reuse the same vertex arrays or replace with single
    // point/line seg/tri/etc

    switch (primtype) {
      // Each loop consumes a fixed stride of indices and relies on the constructor's
      // multiple-of-size rule. A trailing partial element would read past the end of indices.
      case PT_LINESEGS:
        int ix = 0;
        while (ix < indices.length) {
          Point3d p1 = verts[indices[ix++]];
          Point3d p2 = verts[indices[ix++]];
          prims.add(new LineSeg(p1, p2));
        }
        break;
      case PT_TRIANGLES:
        ix = 0;
        while (ix < indices.length) {
          Point3d p1 = verts[indices[ix++]];
          Point3d p2 = verts[indices[ix++]];
          Point3d p3 = verts[indices[ix++]];
          prims.add(new Triangle(p1, p2, p3));
        }
        break;
      case PT_QUADS:
        ix = 0;
        while (ix < indices.length) {
          Point3d p1 = verts[indices[ix++]];
          Point3d p2 = verts[indices[ix++]];
          Point3d p3 = verts[indices[ix++]];
          Point3d p4 = verts[indices[ix++]];
          prims.add(new Quad(p1, p2, p3, p4));
        }
        break;
      case PT_POINTS:
        ix = 0;
        while (ix < indices.length) {
          Point3d p1 = verts[indices[ix++]];
          prims.add(new Point(p1));
        }
        break;
    }
    return prims;
  }

  /**
   * True only if every index lies in [0, vertices.length). An empty index array is valid.
   */
  public boolean isValid() {
    for (int index : indices) {
      if (index >= this.vertices.length || index < 0)
        return false;
    }
    return true;
  }
}
