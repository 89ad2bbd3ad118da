package eltabex.legacy_2006_2.domain;

import java.io.Serializable;
import java.util.Collection;
import java.util.Iterator;
import java.util.Vector;

import javax.vecmath.Point3d;
import javax.vecmath.Tuple3d;
import javax.vecmath.Vector3d;

import eltabex.legacy_2006_2.UnitPoint3D;
import eltabex.legacy_2006_2.domain.rasterization.IFDSFragGenerator;
import eltabex.legacy_2006_2.events.FDSObjectDomainEvent;
import eltabex.legacy_2006_2.events.PyroDomainEvent;
import eltabex.legacy_2006_2.geom.Geometry;
import eltabex.legacy_2006_2.geom.Prism;
import eltabex.legacy_2006_2.geom.Quad;
import eltabex.legacy_2006_2.io.FDSInputRecord;
import eltabex.legacy_2006_2.melvotra.gui.ADomainObject;
import eltabex.legacy_2006_2.melvotra.units.UnitDouble;
import eltabex.legacy_2006_2.melvotra.util.Task;
import eltabex.legacy_2006_2.melvotra.util.VectorFromArray;

/**
 * This represents a rectangular prism, exported to FDS as an OBST record.  Its geometry is
 * held in a Prism, and it has six faces, each with its own material.
 */
public class Block extends AbstractFDSObject {

  /**
   * Faces are not shown; this only versions the block's own fields.
   */
  static final long serialVersionUID = 1L;
  
  /**
   * The number of faces on this block.  This is 6.
   */
  public static final int NUM_FACES = 6; 

  /**
   * The defining object here.
   */
  private Prism d_prism;
  
  
  /**
   * This creates a new block with the given min/max points; internally this is maintained in the coordinate 
   * space for GEOM_LENGTH_UNIT.
   * 
   * @param minPoint - the -(x,y,z) point.
   * @param maxPoint - the +(x,y,z) point.
   * @param mat - this will be the initial material for all faces.
   */
  public Block(UnitPoint3D minPoint, UnitPoint3D maxPoint, Material mat) {
    // Blocks built without a description get the text "Obstruction".
    this(minPoint, maxPoint, "Obstruction", mat);
  }
  
  
  /**
   * This creates a new block with the given min/max points; internally this is maintained in the coordinate 
   * space for GEOM_LENGTH_UNIT.
   * 
   * @param minPoint - the -(x,y,z) point.
   * @param maxPoint - the +(x,y,z) point.
   * @param description
   * @param mat - this will be the initial material for all faces.
   */
  public Block(UnitPoint3D minPoint, UnitPoint3D maxPoint, String description, Material mat) {
    super(description);
    
    // Coordinates are converted to GEOM_LENGTH_UNIT once, here. The prism keeps plain doubles, so
    // every later read assumes that unit.
    d_prism = new Prism(
      minPoint.x(Geometry.GEOM_LENGTH_UNIT), 
      maxPoint.x(Geometry.GEOM_LENGTH_UNIT), 
      minPoint.y(Geometry.GEOM_LENGTH_UNIT), 
      maxPoint.y(Geometry.GEOM_LENGTH_UNIT), 
      minPoint.z(Geometry.GEOM_LENGTH_UNIT), 
      maxPoint.z(Geometry.GEOM_LENGTH_UNIT));
    
    // All six faces get the same Material reference. getInputRecords compares materials with !=
    // (by reference), so a new block starts out written as one uniform SURF_ID.
    initFaces(
      new Material[] {
        mat, mat, mat, mat, mat, mat 
      });
  }
  
  
  /**
   * This creates a block with generalized eight-point constructor.  The points are in
   * the same order as the Prism defines.
   * 
   * @param eightPoints
   * @param description
   * @param mat - this will be the initial material for all faces.
   */
  public Block(UnitPoint3D[] eightPoints, String description, Material mat) {
    super(description);
    
    // Exactly eight points are read. A shorter array throws ArrayIndexOutOfBoundsException, and
    // entries past index 7 are ignored.
    d_prism = new Prism(new Point3d[] {
      eightPoints[0].getPoint3dValue(Geometry.GEOM_LENGTH_UNIT),
      eightPoints[1].getPoint3dValue(Geometry.GEOM_LENGTH_UNIT),
      eightPoints[2].getPoint3dValue(Geometry.GEOM_LENGTH_UNIT),
      eightPoints[3].getPoint3dValue(Geometry.GEOM_LENGTH_UNIT),
      eightPoints[4].getPoint3dValue(Geometry.GEOM_LENGTH_UNIT),
      eightPoints[5].getPoint3dValue(Geometry.GEOM_LENGTH_UNIT),
      eightPoints[6].getPoint3dValue(Geometry.GEOM_LENGTH_UNIT),
      eightPoints[7].getPoint3dValue(Geometry.GEOM_LENGTH_UNIT) });
    
    initFaces(
      new Material[] {
        mat, mat, mat, mat, mat, mat 
      });
  }
  
  
  /**
   * Creates the six faces, one material per face.
   * 
   * @param materials
   */
  private void initFaces(Material[] materials) {
    // The array passed in must hold at least NUM_FACES materials, and entry i goes to face i.
    d_faces = new Vector<IFace>(6);
    // The index is a byte because BlockFace stores its index as a byte.
    for (byte i = 0; i < NUM_FACES; i++)
      d_faces.add(new BlockFace(this, i, materials[i]));
  }


  /**
   * 
   * @see eltabex.legacy_2006_2.domain.AbstractFDSObject#taskScaleObject(eltabex.legacy_2006_2.UnitPoint3D, javax.vecmath.Tuple3d)
   */
  public Task taskScaleObject(UnitPoint3D base, Tuple3d scale) {
    return null;
  }


  /**
   * 
   * @see eltabex.legacy_2006_2.domain.AbstractFDSObject#taskRotateObject(eltabex.legacy_2006_2.UnitPoint3D, javax.vecmath.Vector3d, eltabex.legacy_2006_2.melvotra.units.UnitDouble)
   */
  public Task taskRotateObject(UnitPoint3D base, Vector3d rotAxis, UnitDouble amount) {
    return null;
  }


  /**
   * 
   * @see eltabex.legacy_2006_2.domain.AbstractFDSObject#taskTranslateObject(eltabex.legacy_2006_2.UnitPoint3D)
   */
  public Task taskTranslateObject(UnitPoint3D delta) {
    return null;
  }


  /**
   * 
   * @see eltabex.legacy_2006_2.domain.AbstractFDSObject#taskMirrorObject(int, eltabex.legacy_2006_2.melvotra.units.UnitDouble)
   */
  public Task taskMirrorObject(int plane, UnitDouble value) {
    return null;
  }


  /**
   * Clones this block, pointing the cloned faces at the clone and copying the prism.
   * 
   * @see eltabex.legacy_2006_2.domain.AbstractFDSObject#clone()
   */
  public Object clone() {
    // The clone's faces are then pointed at the clone. Otherwise their getGeometry would read the
    // prism of the block they were copied from.
    Block clone = (Block)super.clone();
    
    Iterator faceIter = clone.getFaceIterator();
    while (faceIter.hasNext()) {
      BlockFace f = (BlockFace)faceIter.next();
      f.d_block = clone;
    }
    
    // The prism is cloned so that setPoint on one block never moves the other.
    clone.d_prism = (Prism)d_prism.clone();
    return clone;
  }


  /**
   * 
   * @see eltabex.legacy_2006_2.domain.AbstractFDSObject#equals(java.lang.Object)
   */
  public boolean equals(Object obj) {
    // Beyond what super.equals checks, two blocks match only when their prisms are equal.
    if (!super.equals(obj))
      return false;
    
    Block b = (Block)obj;
    if (d_prism.equals(b.d_prism))
      return true;
    return false;
  }
  
  
  /**
   * Moves one prism point to the given location and fires a change event.
   * 
   * @param index
   * @param point
   */
  public void setPoint(int index, UnitPoint3D point) {
    // The index selects one of the prism's eight points. The new value is stored in
    // GEOM_LENGTH_UNIT, like every other prism coordinate.
    Point3d p = d_prism.getPoint(index);
    p.x = point.x(Geometry.GEOM_LENGTH_UNIT);
    p.y = point.y(Geometry.GEOM_LENGTH_UNIT);
    p.z = point.z(Geometry.GEOM_LENGTH_UNIT);
    // The event fires only after all three coordinates are written, so listeners never see a
    // half-moved point.
    ADomainObject.fireDomainEvent(this, new FDSObjectDomainEvent(this, PyroDomainEvent.OBJECT_CHANGED));
  }
  
  
  /**
   * The FDS record type for blocks.
   * 
   * @see eltabex.legacy_2006_2.domain.AbstractFDSObject#getFDSType()
   */
  public String getFDSType() {
    return "OBST";
  }


  /**
   * Writes an OBST record with the XB bounds and the face materials as SURF_ID,
   * SURF_ID6 or SURF_IDS; the block name becomes the record comment.
   * 
   * @see eltabex.legacy_2006_2.domain.AbstractFDSObject#getInputRecords(java.util.Collection)
   */
  public void getInputRecords(Collection<FDSInputRecord> recs) {
    FDSInputRecord rec = new FDSInputRecord();
    rec.setType("OBST");
    
    Vector coords = new Vector<Double>(6);
    // Prism points 0 and 6 are taken as the minimum and maximum corners. XB is built from those
    // two points only.
    Point3d minPoint = d_prism.getPoint(0);
    Point3d maxPoint = d_prism.getPoint(6);
    
    // XB is written in FDS order: xmin, xmax, ymin, ymax, zmin, zmax. For example, corners (0,0,0)
    // and (1,2,3) give 0,1,0,2,0,3.
    coords.add(new Double(minPoint.x));
    coords.add(new Double(maxPoint.x));
    coords.add(new Double(minPoint.y));
    coords.add(new Double(maxPoint.y));
    coords.add(new Double(minPoint.z));
    coords.add(new Double(maxPoint.z));
    
    rec.setValue("XB", coords);

    
    // There are three cases. All faces can share one SURF_ID; if faces 0 to 3 differ in any way,
    // SURF_ID6 lists all six; otherwise SURF_IDS names faces 5, 0 and 4. Materials are compared by
    // reference, not by name.
    if (isUniformMaterial()) {
      rec.setValue("SURF_ID", d_faces.get(0).getMaterial().getName());
    }
    else  if (d_faces.get(0).getMaterial() != d_faces.get(1).getMaterial() ||
      d_faces.get(0).getMaterial() != d_faces.get(2).getMaterial() ||
      d_faces.get(0).getMaterial() != d_faces.get(3).getMaterial() ) {
      // The six names are written in face index order 0 to 5.
      Vector mats = new Vector<String>(6);
      for (int i = 0; i < 6; i++)
        mats.add(d_faces.get(i).getMaterial().getName());
      rec.setValue("SURF_ID6", mats);
    }
    else {
      // This branch is reached only when faces 0 to 3 share one Material. FDS reads SURF_IDS as
      // top, sides, bottom, so face 5 fills the top slot, face 0 stands for all four sides, and
      // face 4 fills the bottom slot.
      Vector mats = new VectorFromArray<String>(new String[] {
        d_faces.get(5).getMaterial().getName(),
        d_faces.get(0).getMaterial().getName(),
        d_faces.get(4).getMaterial().getName()
              });
      rec.setValue("SURF_IDS", mats);
    }
    
    // The record comment carries the block's name.
    rec.setComment(getName());
    
    recs.add(rec);
  }


  /**
   * @see eltabex.legacy_2006_2.domain.AbstractFDSObject#getNumFaces()
   */
  public int getNumFaces() {
    return NUM_FACES;
  }


  /**
   * 
   * @see eltabex.legacy_2006_2.domain.AbstractFDSObject#setMaterial(int, eltabex.legacy_2006_2.domain.Material)
   */
  public void setMaterial(int faceIndex, Material mat) {
    d_faces.get(faceIndex).setMaterial(mat);
  }


  /**
   * 
   * @see eltabex.legacy_2006_2.domain.AbstractFDSObject#getMaterial(int)
   */
  public Material getMaterial(int faceIndex) {
    return d_faces.get(faceIndex).getMaterial();
  }
  
  
  /**
   * One face of a block.
   */
  static class BlockFace extends AbstractFace implements Serializable {
    
    static final long serialVersionUID = 1L;
    
    /**
     * The containing block.
     */
    private Block d_block;
    
    /**
     * Our index on the block faces.
     */
    private byte d_index;
    
    
    /**
     * Create a face of the given block at the given index.
     */
    public BlockFace(Block block, byte index, Material material) {
      super(material);
      d_block = block;
      d_index = index;
    }
    
    
    /**
     * Clones this face.  The owning block resets the clone's block reference.
     */
    public Object clone() {
      return super.clone();
    }
    

    /**
     * 
     * @see eltabex.legacy_2006_2.domain.AbstractFace#getName()
     */
    public String getName() {
      return "Face " + d_index;
    }


    /**
     * 
     * @see eltabex.legacy_2006_2.domain.AbstractFace#getGeometry(eltabex.legacy_2006_2.geom.Geometry)
     */
    public void getGeometry(Geometry geom) {
      // The quad is read from the owning block's prism on every call. This is why d_block must be
      // kept pointing at the current owner, as clone does.
      Quad q = d_block.d_prism.getFace(d_index);
      geom.addQuad(q);
    }


    /**
     * 
     * @see eltabex.legacy_2006_2.domain.AbstractFace#setMaterial(eltabex.legacy_2006_2.domain.Material)
     */
    public void setMaterial(Material m) {
      super.setMaterial(m);
    }
    

    /**
     * 
     * @see eltabex.legacy_2006_2.domain.AbstractFace#equals(java.lang.Object)
     */
    public boolean equals(Object obj) {
      if (!super.equals(obj))
        return false;
      
      if (!(obj instanceof BlockFace))
        return false;
      
      BlockFace bf = (BlockFace)obj;
      // Faces at different indices never compare equal, even when everything super.equals checks
      // matches.
      if (d_index != bf.d_index)
        return false;
      return true;
    }


    /**
     * Block faces report no vertices.
     * @see eltabex.legacy_2006_2.domain.IFace#getVerts()
     */
    public UnitPoint3D[] getVerts() {
      return null;
    }


    /**
     * @see eltabex.legacy_2006_2.domain.IFace#getAttachedObj()
     */
    public FDSObject getAttachedObj() {
      return d_block;
    }


    /**
     * Block faces have no fragment generator.
     * 
     * @see eltabex.legacy_2006_2.domain.IFace#getFDSFragGenerator()
     */
    public IFDSFragGenerator getFDSFragGenerator() {
      return null;
    }
    
    
  }
  
  
  /**
   * @see eltabex.legacy_2006_2.domain.AbstractFDSObject#getTypeDescription()
   */
  public String getTypeDescription() {
    return "Block";
  }
  
  
  /**
   * OBSTs don't rasterize.
   */
  public boolean isRasterizable() {
    return false;
  }
  
  
  /**
   * We consider BLOCKs to be entirely solid.
   */
  public boolean isSolid() {
    return true;
  }
  
  /**
   * Blocks have no interior fragment generator.
   */
  public IFDSFragGenerator getInteriorFragGenerator() {
    return null;
  }
  
}
