package eltabex.legacy_2006_2.domain;

import java.io.Serializable;
import java.util.Collection;
import java.util.Iterator;
import java.util.Vector;

import javax.vecmath.Matrix3d;
import javax.vecmath.Point3d;
import javax.vecmath.Tuple3d;
import javax.vecmath.Vector3d;

import org.jscience.physics.units.Unit;

import eltabex.legacy_2006_2.UnitPoint3D;
import eltabex.legacy_2006_2.domain.rasterization.BlockFragGenerator;
import eltabex.legacy_2006_2.domain.rasterization.FDSRasterization;
import eltabex.legacy_2006_2.domain.rasterization.IFDSFragGenerator;
import eltabex.legacy_2006_2.events.FDSObjectDomainEvent;
import eltabex.legacy_2006_2.events.PyroDomainEvent;
import eltabex.legacy_2006_2.geom.Geometry;
import eltabex.legacy_2006_2.geom.PrimProps;
import eltabex.legacy_2006_2.geom.Quad;
import eltabex.legacy_2006_2.geom.Triangle;
import eltabex.legacy_2006_2.io.FDSInputRecord;
import eltabex.legacy_2006_2.melvotra.gui.ADomainObject;
import eltabex.legacy_2006_2.melvotra.units.UnitDouble;
import eltabex.legacy_2006_2.melvotra.util.ATask;
import eltabex.legacy_2006_2.melvotra.util.Task;

/**
 * This represents a polygonal shape--it can be a triangle or a quadrilateral.
 *
 */
public class FDSConvexPoly extends AbstractFDSObject implements Serializable {
  
  /**
   * This only versions the polygon's own fields; its face class has its own value.
   */
  static final long serialVersionUID = 1L;

  /**
   * the list of points making up the polygon.
   */
  private UnitPoint3D[] d_points;


  /**
   * Constructor.
   * 
   * @param mat - the material.
   * @param points - 3 or 4 points that make up this.
   */
  public FDSConvexPoly(Material mat, UnitPoint3D... points) {
    super("Convex Polygon");
    
    // The varargs array is kept as given, not copied. An array passed in explicitly stays shared
    // with the caller, and setPoint writes into it.
    d_points = points;
    
    // The face is created with this polygon as its owner before setMaterial runs. setMaterial
    // calls changed() on the owner, so a change event fires during construction.
    ConvexPolyFace face = new ConvexPolyFace(this);
    face.setMaterial(mat);
    
    d_faces = new Vector<IFace>(1);
    d_faces.add(face);
  }
  
  
  /**
   * mark this as changed
   */
  private void changed() {
    ADomainObject.fireDomainEvent(this, new FDSObjectDomainEvent(this, PyroDomainEvent.OBJECT_CHANGED));
  }


  /**
   * Set all points at once.
   * 
   * @see #d_points
   * @param points
   */
  public void setPoints(UnitPoint3D... points) {
    // The array is stored as given, like in the constructor. Later setPoint, translate, rotate and
    // scale calls write into that same array.
    d_points = points;
    changed();
  }
  
  
  /**
   * return the points making up this polygon.
   * 
   * @see #d_points
   * @return the points as an array; DO NOT MODIFY!!!
   */
  public UnitPoint3D[] getPoints() {
    // This is the live array that getVerts also returns. Writing into it bypasses changed(), so no
    // event fires.
    return d_points;
  }
  
  
  /**
   * Return the number of points defining this polygon.
   */
  public int getNumPoints() {
    return d_points.length;
  }
  
  
  /**
   * Get the point at the given index.
   * 
   * @param index - between 0 and the number of points-1
   * @return the requested point
   */
  public UnitPoint3D getPoint(int index) {
    assert index >= 0 && index < d_points.length;
    return d_points[index];
  }
  
  
  /**
   * Set the point at the given index.
   * 
   * @param index - between 0 and the number of points-1
   * @param p - the point.
   */
  public void setPoint(int index, UnitPoint3D p) {
    assert index >= 0 && index < d_points.length;
    d_points[index] = p;
    changed();
  }
  
  
  /**
   * This returns a cast-to-ConvexPolyFace version of the superclass's getFace
   * method for convenience.
   * 
   * @return the one face that belongs to this.
   */
  private ConvexPolyFace getFace() {
    return (ConvexPolyFace)getFace(0);
  }


  /**
   * Hide this, because we need to reassign the face's object.
   * 
   * @see ADomainObject#imprint(java.lang.Object)
   */
  protected void imprint(Object baseObject) {
    // A base object of any other type is ignored, and no event fires.
    if (!(baseObject instanceof FDSConvexPoly))
      return;
    
    ADomainObject.pauseUpdates(this);
    super.imprint(baseObject);
    
    // After super.imprint, the face's owner is set back to this polygon. Its geometry and change
    // events then refer to this object.
    getFace().d_obj = this;
    
    FDSConvexPoly t = (FDSConvexPoly)baseObject;
    
    // The points are cloned one by one, so this polygon no longer shares an array, or any point,
    // with the base object.
    d_points = clonePoints(t.d_points);
      
    // changed() fires while updates are still paused; updates resume on the next line.
    changed();
    ADomainObject.resumeUpdates(this);
  }
  
  
  /**
   * clones a set of points.
   * @return an array of points that are clones of the input points
   */
  private static UnitPoint3D[] clonePoints(UnitPoint3D[] points) {
    UnitPoint3D[] newPoints = new UnitPoint3D[points.length];
    for (int m = 0; m < points.length; m++)
      newPoints[m] = (UnitPoint3D)points[m].clone();
    return newPoints;
  }
  
  
  /**
   * Saves the points and material when run, and restores them on undo.
   */
  private class SaveGeomTask extends ATask {

    /**
     * These fields shadow the outer ones. run() therefore names the outer fields through
     * FDSConvexPoly.this.
     */
    private UnitPoint3D[] d_points;
    private Material d_mat;
    
    public SaveGeomTask(int est) {
      super(est, true);
    }

    /**
     * 
     * @see eltabex.legacy_2006_2.melvotra.util.ATask#undo()
     */
    public void undo() {
      ADomainObject.pauseUpdates(FDSConvexPoly.this);
      // The saved snapshot array is handed over as the polygon's own array, so later edits write
      // into it.
      FDSConvexPoly.this.setPoints(d_points);
      FDSConvexPoly.this.setMaterial(d_mat);
      ADomainObject.resumeUpdates(FDSConvexPoly.this);
    }

    /**
     * 
     * @see java.lang.Runnable#run()
     */
    public void run() {
      // Points are cloned at run time. Edits made after the task runs cannot change what undo
      // restores.
      d_points = clonePoints(FDSConvexPoly.this.d_points);
      d_mat = FDSConvexPoly.this.getMaterial();
    }
    
  }

  /**
   * 
   * @see eltabex.legacy_2006_2.domain.AbstractFDSObject#taskSaveGeometry()
   */
  protected Task taskSaveGeometry() {
    return new SaveGeomTask(0);
  }


  /**
   * 
   * @see eltabex.legacy_2006_2.domain.AbstractFDSObject#translate(eltabex.legacy_2006_2.UnitPoint3D)
   */
  protected void translate(UnitPoint3D delta) {
    Unit lu = Geometry.GEOM_LENGTH_UNIT;
    Point3d delta3d = delta.getPoint3dValue(lu);
    
    // Each point is converted to GEOM_LENGTH_UNIT, moved, and replaced with a new UnitPoint3D. For
    // example, (1,2,3) moved by (0.5,0,-1) becomes (1.5,2,2).
    for (int m = 0; m < d_points.length; m++) {
      Point3d p3d = d_points[m].getPoint3dValue(lu);
      p3d.add(delta3d);
      d_points[m] = new UnitPoint3D(p3d, lu);
    }
    
    changed();
  }


  /**
   * 
   * @see eltabex.legacy_2006_2.domain.AbstractFDSObject#rotate(eltabex.legacy_2006_2.UnitPoint3D, javax.vecmath.Vector3d, eltabex.legacy_2006_2.melvotra.units.UnitDouble)
   */
  protected void rotate(UnitPoint3D base, Vector3d rotAxis, UnitDouble amount) {
    Unit lu = Geometry.GEOM_LENGTH_UNIT;
    Point3d base3d = base.getPoint3dValue(lu);
    
    // One rotation matrix is built and applied to every point about base.
    Matrix3d rot = getRotateMat(rotAxis, amount);
    
    for (int m = 0; m < d_points.length; m++) {
      Point3d p3d = d_points[m].getPoint3dValue(lu);
      rotatePoint(p3d, base3d, rot);
      d_points[m] = new UnitPoint3D(p3d, lu);
    }
    
    changed();
  }


  /**
   * Mirroring is not supported; this does nothing.
   * 
   * @see eltabex.legacy_2006_2.domain.AbstractFDSObject#mirror(int, eltabex.legacy_2006_2.melvotra.units.UnitDouble)
   */
  protected void mirror(int internalPlane, UnitDouble value) {
  }


  /**
   * 
   * @see eltabex.legacy_2006_2.domain.AbstractFDSObject#scale(eltabex.legacy_2006_2.UnitPoint3D, javax.vecmath.Tuple3d)
   */
  protected void scale(UnitPoint3D base, Tuple3d scale) {
    // Each factor must be zero or more. A factor of 0 collapses every point onto the base along
    // that axis.
    assert(scale.x >= 0.0 && scale.y >= 0.0 && scale.z >= 0.0);
    
    Unit lu = Geometry.GEOM_LENGTH_UNIT;
    Point3d base3d = base.getPoint3dValue(lu);
    
    for (int m = 0; m < d_points.length; m++) {
      Point3d p3d = d_points[m].getPoint3dValue(lu);
      scalePoint(p3d, base3d, scale);
      d_points[m] = new UnitPoint3D(p3d, lu);
    }
    
    changed();  
  }


  /**
   * 
   * @see eltabex.legacy_2006_2.domain.AbstractFDSObject#getNumFaces()
   */
  public int getNumFaces() {
    return 1;
  }


  /**
   * 
   * @see eltabex.legacy_2006_2.domain.AbstractFDSObject#setMaterial(int, eltabex.legacy_2006_2.domain.Material)
   */
  public void setMaterial(int faceIndex, Material mat) {
    // faceIndex is ignored, because there is only one face.
    getFace().setMaterial(mat);
  }


  /**
   * 
   * @see eltabex.legacy_2006_2.domain.AbstractFDSObject#getMaterial(int)
   */
  public Material getMaterial(int faceIndex) {
    // faceIndex is ignored, because there is only one face.
    return getFace().getMaterial();
  }


  /**
   * Produces no input records.
   * 
   * @see eltabex.legacy_2006_2.domain.AbstractFDSObject#getInputRecords(java.util.Collection)
   */
  public void getInputRecords(Collection<FDSInputRecord> recs) {
  }


  /**
   * The FDS type is reported as POLY.
   * @see eltabex.legacy_2006_2.domain.AbstractFDSObject#getFDSType()
   */
  public String getFDSType() {
    return "POLY";
  }


  /**
   * 
   * @see eltabex.legacy_2006_2.domain.AbstractFDSObject#getTypeDescription()
   */
  public String getTypeDescription() {
    return "Convex Polygon";
  }


  /**
   * Convex polygons are rasterized through their face.
   * 
   * @see eltabex.legacy_2006_2.domain.AbstractFDSObject#isRasterizable()
   */
  public boolean isRasterizable() {
    return true;
  }


  /**
   * 
   * @see eltabex.legacy_2006_2.domain.AbstractFDSObject#isSolid()
   */
  public boolean isSolid() {
    return false;
  }


  /**
   * There is no interior generator; the face provides the fragment generator.
   * 
   * @see eltabex.legacy_2006_2.domain.AbstractFDSObject#getInteriorFragGenerator()
   */
  public IFDSFragGenerator getInteriorFragGenerator() {
    return null;
  }


  /**
   * The single face of an FDSConvexPoly.
   */
  static class ConvexPolyFace implements IFace, Serializable {
    
    static final long serialVersionUID = 1L;

    /**
     * The containing FDSConvexPoly.
     */
    private FDSConvexPoly d_obj;
    
    
    /**
     * The material on this face.
     */
    private Material d_mat;
    
    
    /**
     * Creates a new face.  It has no material until one is set.
     */
    public ConvexPolyFace(FDSConvexPoly t) {
      d_obj = t;
    }
    

    /**
     * 
     * @see java.lang.Object#clone()
     */
    public Object clone() {
      // Object.clone copies the fields only, so the copy still refers to the same owner and
      // material.
      try {
        return super.clone();
      }
      catch (CloneNotSupportedException e) {
        // This marks the catch as unexpected. With assertions disabled, null is returned instead.
        assert(false);
        return null;
      }
    }
    

    /**
     * 
     * @see eltabex.legacy_2006_2.domain.IFace#getName()
     */
    public String getName() {
      return "Triangle Face";
    }


    /**
     * Adds a triangle for 3 points or a quad for 4 points; other counts add nothing.
     * 
     * @see eltabex.legacy_2006_2.domain.IFace#getGeometry(eltabex.legacy_2006_2.geom.Geometry)
     */
    public void getGeometry(Geometry geom) {
      // The primitive pairs this face's material with the owning polygon's color.
      PrimProps props = new PrimProps(d_mat, d_obj.getColor());
      Unit lu = Geometry.GEOM_LENGTH_UNIT;
      
      // Only 3 or 4 points produce geometry, and the points are used in array order. With any
      // other count nothing is added.
      if (d_obj.d_points.length == 3) {
        Point3d p1 = d_obj.d_points[0].getPoint3dValue(lu);
        Point3d p2 = d_obj.d_points[1].getPoint3dValue(lu);
        Point3d p3 = d_obj.d_points[2].getPoint3dValue(lu);
        
        geom.addTriangle(new Triangle(p1, p2, p3, props));
      }
      else if (d_obj.d_points.length == 4) {
        Point3d p1 = d_obj.d_points[0].getPoint3dValue(lu);
        Point3d p2 = d_obj.d_points[1].getPoint3dValue(lu);
        Point3d p3 = d_obj.d_points[2].getPoint3dValue(lu);
        Point3d p4 = d_obj.d_points[3].getPoint3dValue(lu);
        
        geom.addQuad(new Quad(p1, p2, p3, p4, props));
      }
    }


    /** 
     * 
     * @see eltabex.legacy_2006_2.domain.IFace#getMaterial()
     */
    public Material getMaterial() {
      return d_mat;
    }


    /**
     * 
     * @see eltabex.legacy_2006_2.domain.IFace#setMaterial(eltabex.legacy_2006_2.domain.Material)
     */
    public void setMaterial(Material m) {
      // Setting the material fires changed() on the owner, so d_obj must already be set.
      d_mat = m;
      d_obj.changed();
    }


    /**
     * Vents make no sense on this.
     * 
     * @see eltabex.legacy_2006_2.domain.IFace#getVentIterator()
     */
    public Iterator getVentIterator() {
      return null;
    }


    /**
     * Selection of this face is not supported.
     * 
     * @see eltabex.legacy_2006_2.domain.IFace#isSelected()
     */
    public boolean isSelected() {
      return false;
    }


    /**
     * Ignore selection for now.
     * 
     * @see eltabex.legacy_2006_2.domain.IFace#setSelected(boolean)
     */
    public void setSelected(boolean selected) {
    }
    
    
    /**
     * Returns the polygon's points.
     */
    public UnitPoint3D[] getVerts() {
      return d_obj.d_points;
    }


    /**
     * A block fragment generator for a face that is not thickened or sawtoothed
     * and permits holes.
     * 
     * @see eltabex.legacy_2006_2.domain.IFace#getFDSFragGenerator()
     */
    public IFDSFragGenerator getFDSFragGenerator() {
      // A new generator is built on every call, with fixed face properties: not thickened, permits
      // holes, not sawtoothed.
      return new BlockFragGenerator(
        new AFDSFaceProps(this) {
          /**
           * 
           * @see eltabex.legacy_2006_2.domain.AFDSFaceProps#isThickened()
           */
          public boolean isThickened() {
            return false;
          }

          /**
           * 
           * @see eltabex.legacy_2006_2.domain.AFDSFaceProps#permitsHoles()
           */
          public boolean permitsHoles() {
            return true;
          }

          /**
           * 
           * @see eltabex.legacy_2006_2.domain.AFDSFaceProps#isSawtoothed()
           */
          public boolean isSawtoothed() {
            return false;
          }
      },
      FDSRasterization.getCellPriority(false, true, true));
    }
    
    
    /**
     * 
     * @see eltabex.legacy_2006_2.domain.IFace#getAttachedObj()
     */
    public FDSObject getAttachedObj() {
      return d_obj;
    }
    
  }
  
}
