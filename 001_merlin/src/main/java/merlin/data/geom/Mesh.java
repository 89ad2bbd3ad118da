/*
 * Stores a mesh as one shared array of untransformed points plus one or more FaceSets. Each
 * FaceSet is a flat index list whose type fixes how many indices form one element: 1 for points, 2
 * for line segments, 3 for triangles and 4 for quads. Each consumer reads the transformed points
 * once per call and walks every face set. getSearchGeom turns elements into search primitives,
 * getFaces turns triangles and quads into ConvexPoly faces with a per-face color, and
 * getWorldBoundary turns line segments into LineSeg3D curves. clone and restoreFrom copy each
 * FaceSet, so index arrays are not shared with the source.
 */
package merlin.data.geom;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;

import javax.vecmath.Point3d;

import merlin.geom.ConvexPolySearch;
import merlin.geom.IGeomSource;
import merlin.geom.LineSegSearch;
import merlin.geom.PointSearch;
import merlin.geom.SearchGeomCollector;

import melvotra.geometry.IParametric3D;
import melvotra.geometry.LineSeg3D;
import melvotra.util.FilteredCollection;
import melvotra.util.Meta;

public class Mesh extends Geom3D implements Serializable {
  static final long serialVersionUID = 1L;
  /**
   * Face-type codes stored in FaceSet.d_faceType; getNumVertsPerElement maps them to 1, 2, 3 and 4
   * indices per element, and any other code maps to 0.
   */
  public static final byte POLYTYPE_POINTS    = 0; 
  public static final byte POLYTYPE_LINESEGS  = 1;
  public static final byte POLYTYPE_TRIANGLES = 2;
  public static final byte POLYTYPE_QUADS     = 3;

  /**
   * Leaves the face sets null, so setFaceSets or restoreFrom must run before isValid,
   * getSearchGeom, getFaces, clone or getWorldBoundary, which all iterate them.
   */
  public Mesh() {}

  public Mesh(Point3d[] unXformedPoints, int[] indices, byte faceType) {
    this(unXformedPoints, new FaceSet(faceType, indices));
  }
  
  public Mesh(Point3d[] unXformedPoints, int[] indices, FaceProp[] faceProps, byte faceType) {
    this(unXformedPoints, new FaceSet(faceType, indices, faceProps));
  }

  public Mesh(Point3d[] unXformedPoints, int[] indices, Map<Integer, FaceProp> faceProps, byte faceType) {
    this(unXformedPoints, new FaceSet(faceType, indices, faceProps));
  }
  
  /**
   * Keeps the passed array itself, not a copy; the range check runs only when assertions are
   * enabled.
   */
  public Mesh(Point3d[] unXformedPoints, FaceSet... faceSets) {
    super(unXformedPoints);
    d_faceSets = faceSets;
    assert isValid();
  }
  
  /**
   * The points are replaced before the face sets, both between pauseUpdates and resumeUpdates, and
   * changedEvt fires once after both are in place.
   */
  public void setFaceSets(Point3d[] unXformedPoints, FaceSet[] faceSets) {
    pauseUpdates();
    setPoints(unXformedPoints);
    d_faceSets = faceSets;
    changedEvt();
    resumeUpdates();
  }

  /** restore all of the state of the Mesh from the source */
  public void restoreFrom(Object sourceAsObject) {
    // A null from beginRestore ends the restore early; otherwise the base state is restored first,
    // then each FaceSet is cloned so later edits to the source's index arrays do not reach this
    // mesh.
    Mesh source = beginRestore(Mesh.class, sourceAsObject);
    if (source == null) return;
    super.restoreFrom(source);
    d_faceSets = new FaceSet[source.d_faceSets.length];
    for (int i = 0; i < source.d_faceSets.length; i++)
      d_faceSets[i] = (FaceSet) source.d_faceSets[i].clone();
    endRestore();
  }
  
  /**
   * Returns false at the first index that is negative or not less than the point count; a mesh
   * whose face sets hold no indices is valid.
   */
  public boolean isValid() {
    for (FaceSet set : d_faceSets)
      for (int i : set.d_indices)
        if (i >= getUnXformedPoints().length || i < 0)
          return false;
    return true;
  }

  
  /**
   * Returns the live array, so changes made through it alter this mesh without calling changedEvt.
   */
  public FaceSet[] getFaceSets() {
    return d_faceSets;
  }
  
  @Override
  public void getSearchGeom(IGeomSource source, SearchGeomCollector searchGeom, long flags) {
    Point3d[] xformedPoints = getXformedPoints();
    for (FaceSet faceSet : d_faceSets) {
      switch (faceSet.d_faceType) {
      // Point sets ignore their indices and add one PointSearch for every transformed point of the
      // mesh.
      case POLYTYPE_POINTS: 
        for (Point3d p : xformedPoints)
          searchGeom.add(new PointSearch(source, p));
        break;
      case POLYTYPE_LINESEGS:
        // The index advances inside the body, two per segment; with an odd count such as {0, 1,
        // 2}, the second pass reads position 2 and then position 3, which throws
        // ArrayIndexOutOfBoundsException.
        for (int i = 0; i < faceSet.d_indices.length;) {
          Point3d p1 = xformedPoints[faceSet.d_indices[i++]];
          Point3d p2 = xformedPoints[faceSet.d_indices[i++]];
          searchGeom.add(new LineSegSearch(source, true, p1, p2));
        }
        break;
      // Each index triple becomes a three-vertex ConvexPolySearch; quads below consume four
      // indices per element in the same way.
      case POLYTYPE_TRIANGLES:
        for (int i = 0; i < faceSet.d_indices.length;) {
          Point3d p1 = xformedPoints[faceSet.d_indices[i++]];
          Point3d p2 = xformedPoints[faceSet.d_indices[i++]];
          Point3d p3 = xformedPoints[faceSet.d_indices[i++]];
          searchGeom.add(new ConvexPolySearch(source, p1, p2, p3));
        }
        break;
      case POLYTYPE_QUADS:
        for (int i = 0; i < faceSet.d_indices.length;) {
          Point3d p1 = xformedPoints[faceSet.d_indices[i++]];
          Point3d p2 = xformedPoints[faceSet.d_indices[i++]];
          Point3d p3 = xformedPoints[faceSet.d_indices[i++]];
          Point3d p4 = xformedPoints[faceSet.d_indices[i++]];
          searchGeom.add(new ConvexPolySearch(source, p1, p2, p3, p4));
        }
        break;
      }
    }
  }

  public static class FaceSet implements Serializable, Cloneable {
    static final long serialVersionUID = 1L;
    /**
     * Fixed at construction; it decides both how d_indices is grouped and which consumers produce
     * output for this set.
     */
    public final byte d_faceType;
    public int[] d_indices;
    /**
     * Optional properties indexed by element number, not by index position; may be null.
     */
    public FaceProp[] d_faceProps;
    
    public FaceSet(byte faceType, int[] indices) {
      this(faceType, indices, (FaceProp[])null);
    }

    public FaceSet(byte faceType, int[] indices, Map<Integer, FaceProp> faceProps) {
      this(faceType, indices, getProps(faceType, indices, faceProps));
    }

    public FaceSet(byte faceType, int[] indices, FaceProp[] faceProps) {
      d_faceType = faceType;
      d_indices = indices;
      d_faceProps = faceProps;
    }
    
    /**
     * Turns a sparse map keyed by element number into a dense array with one slot per element,
     * leaving elements not in the map null. For example, triangles with 12 indices give 4 slots,
     * and a map {2 -> p} yields [null, null, p, null]. An unknown face type returns null without
     * reading the map; otherwise a null map throws at entrySet.
     */
    private static FaceProp[] getProps(byte faceType, int[] indices, Map<Integer, FaceProp> faceProps) {
      int vertsPerElement = FaceSet.getNumVertsPerElement(faceType);
      if (vertsPerElement < 1) return null;
      assert (indices.length % vertsPerElement == 0);
      FaceProp[] result = new FaceProp[indices.length / vertsPerElement];
      for (Map.Entry<Integer, FaceProp> keyValue : faceProps.entrySet()) {
        int idx = keyValue.getKey();
        assert (idx >= 0 && idx < result.length);
        result[idx] = keyValue.getValue();
      }
      return result;
    }

    private static int getNumVertsPerElement(byte faceType) {
      switch (faceType) {
      case POLYTYPE_POINTS:    return 1;
      case POLYTYPE_LINESEGS:  return 2;
      case POLYTYPE_TRIANGLES: return 3;
      case POLYTYPE_QUADS:     return 4;
      }
      return 0;
    }

    /**
     * super.clone copies the fields shallowly, including the final face type, so the index and
     * property arrays are cloned afterward; the FaceProp objects themselves stay shared.
     */
    public Object clone() {
      FaceSet replica;
      try {
        replica = (FaceSet) super.clone();
      } catch (CloneNotSupportedException e) {
        assert false; // this should never happen
        replica = null;
      }
      replica.d_indices = d_indices.clone();
      replica.d_faceProps = (null == d_faceProps) ? null : d_faceProps.clone();
      return replica;
    }

    public FaceProp[] getFaceProps() {
      return d_faceProps;
    }

    /**
     * Only triangle and quad sets produce faces; point and line-segment sets add nothing. faceNum
     * counts elements so that each face picks up its own entry in d_faceProps.
     */
    public void getFaces(Collection<ISolid2D> faces, double warpTolerance, Point3d[] xformedPoints, Meta meta) {
      int faceNum = 0;
      switch (d_faceType) {
      case POLYTYPE_TRIANGLES:
        for (int i = 0; i < d_indices.length;) {
          Meta faceMeta = getMeta(faceNum++, meta);
          Point3d p0 = xformedPoints[d_indices[i++]];
          Point3d p1 = xformedPoints[d_indices[i++]];
          Point3d p2 = xformedPoints[d_indices[i++]];
          ISolid2D face = new ConvexPoly(p0, p1, p2);
          face.setMeta(faceMeta);
          faces.add(face);
        }
        break;
      case POLYTYPE_QUADS:
        for (int i = 0; i < d_indices.length;) {
          Meta faceMeta = getMeta(faceNum++, meta);
          Point3d p0 = xformedPoints[d_indices[i++]];
          Point3d p1 = xformedPoints[d_indices[i++]];
          Point3d p2 = xformedPoints[d_indices[i++]];
          Point3d p3 = xformedPoints[d_indices[i++]];
          ISolid2D face = new ConvexPoly(p0, p1, p2, p3);
          face.setMeta(faceMeta);
          faces.add(face);
        }
        break;
      }
    }

    /**
     * Falls back to the shared meta when there are no properties, no meta or no entry for this
     * face; otherwise it returns the result of meta.set with the face's color. d_faceProps must
     * hold an entry per element, or faceNum runs past its end.
     */
    private Meta getMeta(int faceNum, Meta meta) {
      if (null == d_faceProps || null == meta)
        return meta;
      FaceProp faceProp = d_faceProps[faceNum];
      if (null == faceProp)
        return meta;
      return meta.set(GeomMeta.COLOR, faceProp.color);
    }

    /**
     * Only line-segment sets contribute: each consecutive index pair is appended to result as one
     * LineSeg3D.
     */
    public void getWorldBoundary(double warpTolerance, List<IParametric3D> result, Point3d[] xformedPoints) {
      switch (d_faceType) {
      case POLYTYPE_LINESEGS:
        for (int i = 0; i < d_indices.length;) {
          Point3d p0 = xformedPoints[d_indices[i++]];
          Point3d p1 = xformedPoints[d_indices[i++]];
          result.add(new LineSeg3D(p0, p1));
        }
        break;
      }
    }
  }
  
  /**
   * Every face set indexes into the single point array passed to the superclass.
   */
  private FaceSet[] d_faceSets; 
  
  /**
   * Deep-copies the face sets after the superclass clone, so the copy can change its indices
   * without touching this mesh.
   */
  public Object clone() {
    Mesh result = (Mesh) super.clone();
    result.d_faceSets = new FaceSet[d_faceSets.length];
    for (int i = 0; i < d_faceSets.length; i++)
      result.d_faceSets[i] = (FaceSet) d_faceSets[i].clone();
    return result;
  }
  
  /**
   * Transforms the points once and passes the mesh's own meta to every face set, which may replace
   * the color per face.
   */
  public void getFaces(Collection<ISolid2D> result, double warpTolerance) {
    Point3d[] xformedPoints = getXformedPoints();
    for (FaceSet faceSet : d_faceSets)
      faceSet.getFaces(result, warpTolerance, xformedPoints, getMeta());
  }

  /**
   * Builds the full boundary list and wraps it in a FilteredCollection keyed on type.
   */
  public <T extends IParametric3D> Collection<T> getWorldBoundary(double warpTolerance, Class<T> type) {
    return new FilteredCollection<T>(getWorldBoundary(warpTolerance), type);
  }

  /**
   * Returns a new list on each call; only line-segment face sets add to it.
   */
  public List<IParametric3D> getWorldBoundary(double warpTolerance) {
  List<IParametric3D> result = new ArrayList<IParametric3D>();
    Point3d[] xformedPoints = getXformedPoints();
    for (FaceSet faceSet : d_faceSets) 
      faceSet.getWorldBoundary(warpTolerance, result, xformedPoints);
    return result;
  }
}
