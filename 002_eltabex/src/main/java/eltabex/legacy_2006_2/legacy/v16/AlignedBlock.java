package eltabex.legacy_2006_2.legacy.v16;

import java.awt.Color;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.Serializable;
import java.util.Collection;
import java.util.Iterator;
import java.util.Vector;

import org.jscience.physics.units.SI;
import org.jscience.physics.units.Unit;

import eltabex.legacy_2006_2.FdsSISystem;
import eltabex.legacy_2006_2.EltaBexObjectInputStream;
import eltabex.legacy_2006_2.UnitPoint3D;
import eltabex.legacy_2006_2.domain.AbstractFDSObject;
import eltabex.legacy_2006_2.domain.AbstractFace;
import eltabex.legacy_2006_2.domain.FDSObject;
import eltabex.legacy_2006_2.domain.Material;
import eltabex.legacy_2006_2.domain.rasterization.IFDSFragGenerator;
import eltabex.legacy_2006_2.events.FDSObjectDomainEvent;
import eltabex.legacy_2006_2.events.PyroDomainEvent;
import eltabex.legacy_2006_2.geom.Geometry;
import eltabex.legacy_2006_2.io.FDSInputRecord;
import eltabex.legacy_2006_2.melvotra.gui.ADomainObject;
import eltabex.legacy_2006_2.melvotra.util.ATask;
import eltabex.legacy_2006_2.melvotra.util.VectorFromArray;

/**
 * An axis-aligned box.
 */
public class AlignedBlock extends AbstractFDSObject implements Serializable, Cloneable{

	static final long serialVersionUID = 1L;

	private UnitPoint3D d_minPoint;
	private UnitPoint3D d_maxPoint;
	private boolean d_thicken = false;
	private boolean d_permitHole = true;
	private boolean d_sawtooth = true;

	/**
	 * The minimum X face.
	 */
	public static final byte MIN_X = 0;
	/**
	 * The maximum X face.
	 */
	public static final byte MAX_X = 1;
	/**
	 * The minimum Y face.
	 */
	public static final byte MIN_Y = 2;
	/**
	 * The maximum Y face.
	 */
	public static final byte MAX_Y = 3;
	/**
	 * The minimum Z face.
	 */
	public static final byte MIN_Z = 4;
	/**
	 * The maximum Z face.
	 */
	public static final byte MAX_Z = 5;
	/**
	 * The number of faces.
	 */
	public static final int NUM_FACES = 6;
	
	/**
	 * Order must match MIN_X..MAX_Z, because AlignedBlockFace.getName indexes this array by face
	 * index.
	 */
	private static final String[] FACE_NAMES = {
		"Min X",
		"Max X",
		"Min Y",
		"Max Y",
		"Min Z",
		"Max Z"
	};		

	private static final byte X = 0;
	private static final byte Y = 1;
	private static final byte Z = 2;
	private static final int NUM_ROT_AXES = 3;

	/**
	 * Indexed [axis][face]. Each row is a permutation of the six faces, and the two faces normal
	 * to the rotation axis map to themselves. For example, a rotation about Z sends MIN_X to MIN_Y
	 * and MIN_Y to MAX_X.
	 */
	private static final byte[][] FACE_INDEX_ROT_LU = new byte[NUM_ROT_AXES][NUM_FACES];

	/**
	 * Maps each face index to its index after a rotation about the given axis.
	 */
	static{
		byte[][] fril = FACE_INDEX_ROT_LU;
		//Rotation about x
		fril[X][MIN_X] = MIN_X;
		fril[X][MAX_X] = MAX_X;
		fril[X][MIN_Y] = MIN_Z;
		fril[X][MAX_Y] = MAX_Z;
		fril[X][MIN_Z] = MAX_Y;
		fril[X][MAX_Z] = MIN_Y;
		//Rotation about y
		fril[Y][MIN_X] = MAX_Z;
		fril[Y][MAX_X] = MIN_Z;
		fril[Y][MIN_Y] = MIN_Y;
		fril[Y][MAX_Y] = MAX_Y;
		fril[Y][MIN_Z] = MIN_X;
		fril[Y][MAX_Z] = MAX_X;
		//Rotation about z
		fril[Z][MIN_X] = MIN_Y;
		fril[Z][MAX_X] = MAX_Y;
		fril[Z][MIN_Y] = MAX_X;
		fril[Z][MAX_Y] = MIN_X;
		fril[Z][MIN_Z] = MIN_Z;
		fril[Z][MAX_Z] = MAX_Z;
	}

	/**
	 * Creates a box with no corner points.
	 */
	public AlignedBlock(Material mat){
		// Both corners stay null until set. getInputRecords and imprint dereference them, so set
		// both corners before those are used.
		this(null, null, mat);
	}

	/**
	 * Creates a box starting at <code>minPoint</code> and ending
	 * at <code>maxPoint</code>.
	 * 
	 * @param minPoint a corner
	 * @param maxPoint the opposite corner
	 */
	public AlignedBlock(UnitPoint3D minPoint, UnitPoint3D maxPoint, Material mat){
		this(minPoint, maxPoint, "Obstruction", mat);
	}

	public AlignedBlock(UnitPoint3D minPoint, UnitPoint3D maxPoint, String description, Material mat){
		this(minPoint, maxPoint, description, null, mat);
	}

	public AlignedBlock(UnitPoint3D minPoint, UnitPoint3D maxPoint, String description, Color c, Material mat){
		super(description);
		d_minPoint = minPoint;
		d_maxPoint = maxPoint;
		// Faces are added in index order, so d_faces.get(i) is face i. getMaterial, setMaterial,
		// undo and getInputRecords all rely on this.
		d_faces = new Vector(NUM_FACES);
		for(byte i = MIN_X; i<=MAX_Z; ++i){
			d_faces.add(new AlignedBlockFace(this, i, mat));
		}
		setColor(c);
	}

	public Object clone(){
		AlignedBlock clone = (AlignedBlock)super.clone();
		return clone;
	}

	protected void imprint(Object baseObject){
		if(!(baseObject instanceof AlignedBlock)) return;
		// Updates are paused so the field changes below raise a single event when updates resume.
		ADomainObject.pauseUpdates(this, false);
		super.imprint(baseObject);
		AlignedBlock obj = (AlignedBlock)baseObject;
		// Every face is pointed at this block, so getAttachedObj returns this block whatever owner
		// the faces held before.
		Iterator fIter = getFaceIterator();
		while(fIter.hasNext()){
			((AlignedBlockFace)fIter.next()).d_block = this;
		}
		// Corners are cloned so the two blocks never share point objects. Throws if either corner
		// of baseObject is null.
		d_minPoint = (UnitPoint3D)obj.d_minPoint.clone();
		d_maxPoint = (UnitPoint3D)obj.d_maxPoint.clone();
		d_thicken = obj.d_thicken;
		d_permitHole = obj.d_permitHole;
		d_sawtooth = obj.d_sawtooth;
		ADomainObject.resumeUpdates(this,
			new FDSObjectDomainEvent(this, PyroDomainEvent.OBJECT_CHANGED));
	}

	/**
	 * The superclass of all tasks that change this object's geometry.
	 */
	abstract private class ModifyGeomTask extends ATask{

		/* members */

		private UnitPoint3D d_min;
		private UnitPoint3D d_max;
		private final Material[] d_mats = new Material[NUM_FACES];

		/* constructors ****************************/

		public ModifyGeomTask(int est, boolean undoable){
			super(est, undoable);
		}

		/* methods **************************/

		public abstract void modify();

		public void undo(){
			// Updates are paused so the three setter events and the material changes are grouped.
			ADomainObject.pauseUpdates(AlignedBlock.this);
			setMinPoint(d_min);
			setMaxPoint(d_max);
			for(int face = 0; face < NUM_FACES; ++face) d_faces.get(face).setMaterial(d_mats[face]);
			ADomainObject.resumeUpdates(AlignedBlock.this);
		}

		public void run(){
			// The corners are cloned so changes made by modify cannot alter the saved copy. Both
			// corners must be non-null here.
			d_min = (UnitPoint3D)getMinPoint().clone();
			d_max = (UnitPoint3D)getMaxPoint().clone();
			for(int face = 0; face < NUM_FACES; ++face) d_mats[face] = d_faces.get(face).getMaterial();
			modify();
		}
	}

	/*  OVERRIDDEN METHODS **********************/

	/* equals ****************************/
	public boolean equals(Object obj){
		if(!super.equals(obj)) return false;
		// The cast relies on super.equals having returned false for any object that is not an
		// AlignedBlock. Face materials are not compared here.
		AlignedBlock b = (AlignedBlock)obj;
		if((d_minPoint == null ? b.d_minPoint != null : !d_minPoint.equals(b.d_minPoint))
		|| (d_maxPoint == null ? b.d_maxPoint != null : !d_maxPoint.equals(b.d_maxPoint))
		|| d_thicken != b.d_thicken
		|| d_permitHole != b.d_permitHole
		|| d_sawtooth != b.d_sawtooth) return false;
		return true;
	}


	/* getPropertyHashString *******************/
	/**
	 * The hash for this object.
	 *
	 * @return the hash
	 */
	public String getPropertyHashString(){
		// Corners are written in meters. For min (0,0,0) and max (1,2,3) this appends
		// "0.0,0.0,0.0;1.0,2.0,3.0;". The flags follow in the order permitHole, thicken, sawtooth,
		// e.g. "true,false,true;".
		Unit meters = SI.METER;
		String hash = super.getPropertyHashString();
		if(d_minPoint != null){
			hash += d_minPoint.x(meters) + "," + d_minPoint.y(meters) + "," + d_minPoint.z(meters) + ";";
		}
		if(d_maxPoint != null){
			hash += d_maxPoint.x(meters) + "," + d_maxPoint.y(meters) + "," + d_maxPoint.z(meters) + ";";
		}
		hash += d_permitHole + "," + d_thicken + "," + d_sawtooth + ";";
		return hash;
	}

	/* readObject ****************************/
	/**
	 * Method to support version control by reading an old Block object if appropriate.
	 *
	 * @param stream the data stream
	 */
	private void readObject(ObjectInputStream stream) throws IOException, ClassNotFoundException{
		if(stream instanceof EltaBexObjectInputStream){
			EltaBexObjectInputStream pyroStream = (EltaBexObjectInputStream)stream;
			int version = pyroStream.getVersion();
			// Only an object from a stream older than 15 that has no name yet is read as the old
			// Block layout. Every other case uses defaultReadObject.
			if(version < 15){
				ensureKeyed();
				if(getName() == null){
					initDomainHelper();
					System.out.print("Reading old Block object into AlignedBlock: ");
					ObjectInputStream.GetField fields = stream.readFields();
					String name = (String)fields.get("d_name", null);
					taskSetName(name).run();
					setVisible(true);
					d_minPoint = (UnitPoint3D)fields.get("d_minPoint", null);
					d_maxPoint = (UnitPoint3D)fields.get("d_maxPoint", null);
					// The old layout stores materials as an array, which must hold at least six
					// entries, one per face index.
					Material[] materials = (Material[])fields.get("d_materials", null);
					d_faces = new Vector(NUM_FACES);
					for(byte i = MIN_X; i<=MAX_Z; ++i){
						d_faces.add(new AlignedBlockFace(this, i, materials[i]));
					}
					initEvents();
					// Field initializers do not run during deserialization, so the true defaults
					// are set by hand. d_thicken is left at false, which is the JVM default.
					d_permitHole = true;
					d_sawtooth = true;
					return;
				}
			}
			stream.defaultReadObject();
		}else stream.defaultReadObject();
	}

	/* misc *************************/

	public void setMinPoint(UnitPoint3D minPoint){
		// The given point is stored by reference without copying. Every setter fires a change
		// event.
		d_minPoint = minPoint;
		ADomainObject.fireDomainEvent(this, new FDSObjectDomainEvent(this, PyroDomainEvent.OBJECT_CHANGED));
	}

	public void setMaxPoint(UnitPoint3D maxPoint){
		d_maxPoint = maxPoint;
		ADomainObject.fireDomainEvent(this, new FDSObjectDomainEvent(this, PyroDomainEvent.OBJECT_CHANGED));
	}

	/** 
	 * Gets the minimum point of this block.
	 * 
	 * @return the minimum point
	 */
	public UnitPoint3D getMinPoint(){
		return d_minPoint;
	}
	
	/** 
	 * Gets the maximum point of this block.
	 * 
	 * @return the maximum point
	 */
	public UnitPoint3D getMaxPoint(){
		return d_maxPoint;
	}

	/**
	 * Returns "" when unnamed; otherwise the name in brackets with a leading space.
	 */
	public String toString(){
		String result = "";
		String name = getName();
		if(!(name == null || name.equals(""))){
			result += " [" + name + "]";
		}
		return result;
	}

	public int getNumFaces(){
		return NUM_FACES;
	}

	public Material getMaterial(int faceIndex){
		return d_faces.get(faceIndex).getMaterial();
	}

	public void setMaterial(int faceIndex, Material mat){
		d_faces.get(faceIndex).setMaterial(mat);
		ADomainObject.fireDomainEvent(this, new FDSObjectDomainEvent(this, PyroDomainEvent.OBJECT_CHANGED));
	}

	/**
	 * Returns the material shared by all faces, or <code>null</code> if the faces differ.
	 */
	public Material getMaterial(){
		// Materials are compared by identity, not equals. Returns null both when the faces differ
		// and when every face has a null material.
		Material first = getMaterial(0);
		for(int i = 0; i < NUM_FACES; ++i){
			if(first != getMaterial(i)) return null;
		}
		return first;
	}

	public boolean isUniformMaterial(){
		return getMaterial() != null;
	}
	
	public static class AlignedBlockFace extends AbstractFace implements Serializable{

		static final long serialVersionUID = 1L;

		private AlignedBlock d_block;
		private byte d_index;
		
		public AlignedBlockFace(){
		}
		
		public AlignedBlockFace(AlignedBlock block, byte index, Material material){
			super(material);
			d_block = block;
			d_index = index;
		}
		
		public Object clone(){
			return super.clone();
		}
		
		/* equals **********************/
		
		public boolean equals(Object obj){
			// The owning block is not compared; two faces with the same index and equal superclass
			// state are equal.
			if(!super.equals(obj)) return false;
			else if(!(obj instanceof AlignedBlockFace)) return false;
			AlignedBlockFace abf = (AlignedBlockFace)obj;
			if(d_index != abf.d_index) return false;
			return true;
		}

		/* setMaterial ***********************/
		
		public void setMaterial(Material m){
			super.setMaterial(m);
		}
		
		/* getName ***************************/
		
		public String getName(){
			return FACE_NAMES[d_index];
		}

		public void getGeometry(Geometry g){}

		/**
		 * Only d_index is restored here. d_block stays null after deserialization until an owner
		 * sets it, as imprint does. A missing d_index reads as 0, which is MIN_X.
		 */
		private void readObject(ObjectInputStream stream) throws IOException, ClassNotFoundException{
			ObjectInputStream.GetField fields = stream.readFields();
			byte index = fields.get("d_index", (byte)0);
			d_index = index;
		}
		
		public UnitPoint3D[] getVerts(){
			return null;
		}

		public FDSObject getAttachedObj(){
			return d_block;
		}

		public IFDSFragGenerator getFDSFragGenerator(){
			return null;
		}

	}

	/** 
	 * Returns whether this block permits an exception (hole) to be drawn through.
	 *
	 * @return whether the block permits an exception (hole) to be drawn through.
	 */
	public boolean permitsHole(){
		return d_permitHole;
	}

	/** 
	 * Returns whether this block is to be drawn sawtoothed.
	 *
	 * @return whether this block is to be drawn sawtoothed
	 */
	public boolean isSawtoothed(){
		return d_sawtooth;
	}

	/** 
	 * Returns whether this block is to be drawn thickened.
	 *
	 * @return whether this block is to be drawn thickened
	 */
	public boolean isThickened(){
		return d_thicken;
	}

	/** 
	 * Sets whether this block permits an exception (hole) to be drawn through.
	 *
	 * @param hole whether the block permits an exception (hole) to be drawn through.
	 */
	public void setPermitsHole(boolean hole){
		d_permitHole = hole;
		ADomainObject.fireDomainEvent(this, new FDSObjectDomainEvent(this, PyroDomainEvent.OBJECT_CHANGED));
	}

	/** 
	 * Sets whether this block is to be drawn sawtoothed.
	 *
	 * @param sawtooth whether this block is to be drawn sawtoothed
	 */
	public void setIsSawtoothed(boolean sawtooth){
		d_sawtooth = sawtooth;
		ADomainObject.fireDomainEvent(this, new FDSObjectDomainEvent(this, PyroDomainEvent.OBJECT_CHANGED));
	}

	/** 
	 * Sets whether this block is to be drawn thickened.
	 *
	 * @param thicken whether this block is to be drawn thickened
	 */
	public void setIsThickened(boolean thicken){
		d_thicken = thicken;
		ADomainObject.fireDomainEvent(this, new FDSObjectDomainEvent(this, PyroDomainEvent.OBJECT_CHANGED));
	}


	public String getTypeDescription(){
		return "Aligned Block";
	}

	public boolean isRasterizable(){
		return false;
	}

	public boolean isSolid(){
		return false;
	}

	public IFDSFragGenerator getInteriorFragGenerator(){
		return null;
	}

	public String getFDSType(){
		return "OBST";
	}

	/**
	 * XB is written as x1,x2,y1,y2,z1,z2 in the FDS length unit. For min (0,0,0) and max (1,2,3)
	 * in meters this gives 0,1,0,2,0,3. Both corners must be set.
	 */
	public void getInputRecords(Collection<FDSInputRecord> recs){
	FDSInputRecord rec = new FDSInputRecord();
		rec.setType("OBST");
		Vector coords = new Vector(6);
		Unit u = FdsSISystem.getInstance().getLengthUnit();
		coords.add(new Double(d_minPoint.x(u)));
		coords.add(new Double(d_maxPoint.x(u)));
		coords.add(new Double(d_minPoint.y(u)));
		coords.add(new Double(d_maxPoint.y(u)));
		coords.add(new Double(d_minPoint.z(u)));
		coords.add(new Double(d_maxPoint.z(u)));
		rec.setValue("XB", coords);
		// A single material is written as SURF_ID. Its name is read, so the material must be
		// non-null.
		if(this.isUniformMaterial()){
			rec.setValue("SURF_ID", d_faces.get(MIN_X).getMaterial().getName());
		}else{
			// If the four side faces (X and Y) do not all share MIN_X's material, all six names
			// are written as SURF_ID6 in face index order.
			if(d_faces.get(MIN_X).getMaterial() != d_faces.get(MAX_X).getMaterial() || 
				d_faces.get(MIN_X).getMaterial() != d_faces.get(MIN_Y).getMaterial() ||
				d_faces.get(MIN_X).getMaterial() != d_faces.get(MAX_Y).getMaterial())
			{
				Vector mats = new Vector(6);
				for(int i = 0; i < NUM_FACES; ++i){
					mats.add(d_faces.get(i).getMaterial().getName());
				}
				rec.setValue("SURF_ID6", mats);
			}else{
				// The sides share one material, so only the top and bottom can differ. SURF_IDS
				// takes top, sides, bottom, hence MAX_Z, MIN_X, MIN_Z.
				Vector mats = new VectorFromArray(new String[]{
					d_faces.get(MAX_Z).getMaterial().getName(),
					d_faces.get(MIN_X).getMaterial().getName(),
					d_faces.get(MIN_Z).getMaterial().getName(),
				});
				rec.setValue("SURF_IDS", mats);
			}
		}
		Color c = getColor();
		if(c != null){
			// Components are floats in 0..1 and alpha is dropped. For example, Color(255,0,0)
			// gives 1.0,0.0,0.0.
			float[] rgb = c.getRGBComponents(null);
			Vector color = new Vector(3);
			color.add(new Double(rgb[0]));
			color.add(new Double(rgb[1]));
			color.add(new Double(rgb[2]));
			rec.setValue("RGB", color);
		}
		rec.setValue("PERMIT_HOLE", new Boolean(d_permitHole));
		rec.setValue("SAWTOOTH", new Boolean(d_sawtooth));
		rec.setValue("THICKEN", new Boolean(d_thicken));
		rec.setComment(getName());
		Collection eventRecords = getEventInputRecords(rec);
		// When there are event records, they are added instead of rec.
		if(eventRecords.size() != 0){
			recs.addAll(eventRecords);
		}else{
			recs.add(rec);
		}
	}

}
