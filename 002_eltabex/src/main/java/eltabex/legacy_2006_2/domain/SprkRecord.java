package eltabex.legacy_2006_2.domain;

import java.awt.Color;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.Serializable;
import java.util.Collection;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.Vector;

import org.jscience.physics.units.Unit;

import eltabex.legacy_2006_2.DirectionVector;
import eltabex.legacy_2006_2.FdsSISystem;
import eltabex.legacy_2006_2.UnitPoint3D;
import eltabex.legacy_2006_2.domain.dependencies.IDependedOn;
import eltabex.legacy_2006_2.domain.dependencies.IDependent;
import eltabex.legacy_2006_2.events.PyroDomainEvent;
import eltabex.legacy_2006_2.io.FDSInputRecord;
import eltabex.legacy_2006_2.melvotra.units.UnitDouble;
import eltabex.legacy_2006_2.melvotra.util.Task;

/**
 * Represents a complete sprinkler input record with its location,
 * orientation, etc. associated with it.
 * 
 */
public class SprkRecord extends ActivatableObject implements Serializable,
		Cloneable, DisplayablePointObject, IDependent, IFDSRenderable,
		IPyroObject {

	private static final long serialVersionUID = 1L;

	public static final String NO_PART = "";

	/**
	 * Label for the sprinkler.  Should be unique.
	 */
	private String d_label;

	/**
	 * Make for a sprinkler.
	 */
	private String d_make;

	/**
	 * The ID of the part, or an empty string if there is no part.
	 */
	private String d_partID;
	
	/**
	 * Orientation of the sprinkler (where it's pointing).
	 */
	private DirectionVector d_orientation;

	/**
	 * Rotation of the sprinkler.
	 */
	private UnitDouble d_rotation;

	/**
	 * Location of the sprinkler (where it is).
	 */
	private UnitPoint3D d_xyz;

	/**
	 * When the sprinkler begins spraying.
	 */
	private Vector d_activate;
	
	/**
	 * When the sprinkler stops spraying.
	 */
	private Vector d_deactivate;
	
	/**
	 * Gets a default instance of the SprkRecord.
	 */
	public SprkRecord() {
		this("");
	}
	
	/**
	 * Gets a default SprkRecord with the given name
	 * @param name - The name of the SprkRecord
	 */
	public SprkRecord(String name) {
		// Defaults are an empty make and part, orientation (0,0,-1), zero rotation in the FDS
		// angle unit, and the origin in the FDS length unit.
		this(name,"","",0,0,-1,new UnitDouble(0.0, FdsSISystem.getInstance().getAngleUnit()),new UnitPoint3D(0, 0, 0, FdsSISystem.getInstance().getLengthUnit()));
	}
	
	/**
	 * Gets a SprkRecord with the given name and other attributes.
	 * 
	 * @param name
	 * @param make
	 * @param partID
	 * @param orientX
	 * @param orientY
	 * @param orientZ
	 * @param rotation
	 * @param xyz
	 */
	public SprkRecord(String name, String make, String partID, double orientX, double orientY, 
			double orientZ, UnitDouble rotation, UnitPoint3D xyz) {
		d_label = name;
		d_make = make;
		d_partID = partID;
		d_orientation = new DirectionVector(orientX, orientY, orientZ);
		d_rotation = rotation;
		d_xyz = xyz;
	}
	
	/**
	 * super.clone copies fields shallowly. The location and rotation are cloned here so the copy
	 * can change them without touching this record. The strings are shared.
	 */
	@Override
	public Object clone() {
		SprkRecord clone = (SprkRecord)super.clone();
		clone.d_xyz = d_xyz != null ? ((UnitPoint3D)d_xyz.clone()) : null;
		clone.d_rotation = d_rotation != null ? ((UnitDouble)d_rotation.clone()) : null;
		// the orientation is changed in place, so the clone needs its own copy
		clone.d_orientation = d_orientation != null
				? new DirectionVector(d_orientation.x, d_orientation.y, d_orientation.z) : null;
		return clone;
	}
	
	/**
	 * Resets this SprkRecord to the default state.
	 */
	public void reset() {
		d_label = "";
		d_make = "";
		d_partID = "";
		d_orientation = new DirectionVector(0,0,-1);
		d_rotation = new UnitDouble(0.0, FdsSISystem.getInstance().getAngleUnit());
		d_xyz = new UnitPoint3D(0, 0, 0, FdsSISystem.getInstance().getLengthUnit());
		fireDomainEvent(new PyroDomainEvent(this, SprkRecord.class,
				PyroDomainEvent.OBJECT_CHANGED));
	}
	
	/**
	 * fixSerializable runs only after every field has been restored.
	 */
	private void readObject(ObjectInputStream in) throws IOException,
			ClassNotFoundException {
		in.defaultReadObject();
		fixSerializable();
	}
	
	/**
	 * Sets the name of the sprinkler.
	 * 
	 * @param name
	 */
	private void setName(String name) {
		d_label = name;
		fireDomainEvent(new PyroDomainEvent(this, SprkRecord.class,
				PyroDomainEvent.OBJECT_CHANGED));
	}
	
	/**
	 * setName is private, so a rename can only happen through this task.
	 */
	public Task taskSetName(String name) {
		return new ASetNameTask(name) {

			public void setName(String newName) {
				SprkRecord.this.setName(newName);
			}

			protected String getName() {
				return SprkRecord.this.getLabel();
			}
			
		};
	}
	/**
	 * Sets the make of the sprinkler.
	 * 
	 * @param make
	 */
	public void setMake(String make) {
		d_make = make;
		fireDomainEvent(new PyroDomainEvent(this, SprkRecord.class,
				PyroDomainEvent.OBJECT_CHANGED));
	}
	
	/**
	 * Sets the part ID of the sprinkler.
	 * 
	 * @param partID the new part ID
	 */
	private void setPartID(String partID) {
		d_partID = partID;
		fireDomainEvent(new PyroDomainEvent(this, SprkRecord.class,
				PyroDomainEvent.OBJECT_CHANGED));
	}
	
	/**
	 * Sets the orientation of the Sprinkler
	 * 
	 * @param x x-orientation
	 * @param y y-orientation
	 * @param z z-orientation
	 */
	public void setOrientation(double x, double y, double z) {
		// The vector is changed in place, so anyone holding getOrientation() sees the new values.
		// This is why clone copies it.
		d_orientation.x = x;
		d_orientation.y = y;
		d_orientation.z = z;
		fireDomainEvent(new PyroDomainEvent(this, SprkRecord.class,
				PyroDomainEvent.OBJECT_CHANGED));
	}
	
	/**
	 * Sets the rotation of the Sprinkler
	 * @param rotation 
	 */
	public void setRotation(double rotation, Unit u)
	{
		d_rotation = new UnitDouble(rotation, u);
		fireDomainEvent(new PyroDomainEvent(this, SprkRecord.class,
				PyroDomainEvent.OBJECT_CHANGED));
	}

	/**
	 * Sets the location of the Sprinkler.
	 * @param x 
	 * @param y 
	 * @param z 
	 */
	public void setXYZ(double x, double y, double z, Unit u)
	{
		// The point is changed in place, so references from getXYZ() or getLocation() see the
		// move.
		d_xyz.set(x, y, z, u);
		fireDomainEvent(new PyroDomainEvent(this, SprkRecord.class,
				PyroDomainEvent.OBJECT_CHANGED));
	}
	
	/**
	 * Returns the sprinkler's label
	 */
	public String getLabel() {
		return d_label;
	}
	
	/**
	 * @return The make of the sprinkler
	 */
	public String getMake() {
		return d_make;
	}
	
	/**
	 * @return the ID of the part associated with this record. 
	 */
	public String getPartID() {
		return d_partID;
	}
	
	/**
	 * Returns the sprinkler's orientation
	 */
	public DirectionVector getOrientation() {
		return d_orientation;
	}

	/**
	 * Returns the sprinkler's rotation
	 */
	public UnitDouble getRotation()
	{
		return d_rotation;
	}
	
	/**
	 * Returns the sprinkler's location (x, y, and z coordinates)
	 * @return
	 */
	public UnitPoint3D getXYZ()
	{
		return d_xyz;
	}


	/**
	 * eventType is ignored. Key 0 maps to T_ACTIVATE and key 1 to T_DEACTIVATE.
	 */
	@Override
	public Map getEventInputRecordMap(int eventType)
	{
		TreeMap map = new TreeMap();
		map.put(new Integer(0), "T_ACTIVATE");
		map.put(new Integer(1), "T_DEACTIVATE");
		return map;
	}
	
	/**
	 * Example: "LABEL=s1;MAKE=m;ORIENTATION=0.0,0.0,-1.0;ROTATION=0.0;XYZ=1.0;2.0;3.0". The XYZ
	 * parts are separated by ';', not ','. Values are given in the FDS angle and length units.
	 */
	@Override
	public String getPropertyHashString()
	{
		Unit angleUnit = FdsSISystem.getInstance().getAngleUnit();
		Unit lengthUnit = FdsSISystem.getInstance().getLengthUnit();
		return (new StringBuilder("LABEL=")).append(
				d_label).append(";").append("MAKE").append("=").append(
				d_make).append(";").append("ORIENTATION").append("=").append(
				d_orientation.x).append(",").append(d_orientation.y).append(",").append(
				d_orientation.z).append(";").append("ROTATION").append("=").append(
				d_rotation.getValue(angleUnit)).append(";").append("XYZ").append("=").append(
				d_xyz.x(lengthUnit)).append(";").append(d_xyz.y(lengthUnit)).append(";").append(d_xyz.z(lengthUnit)).toString();
	}
	
	public String getFDSType() {
		return "SPRK";
	}

	public void getInputRecords(Collection<FDSInputRecord> recs) {
		FDSInputRecord rec = new FDSInputRecord();
		rec.setType("SPRK");
		rec.setValue("LABEL", getLabel());
		assert getMake() != null;
		rec.setValue("MAKE", getMake());
		// ORIENTATION is written only when it differs from the default (0,0,-1). PART_ID is
		// written only when set, and ROTATION only when nonzero.
		if(getOrientation().x != 0 || getOrientation().y != 0 || getOrientation().z != -1)
		{
			Vector orient = new Vector();
			orient.add(new Double(getOrientation().x));
			orient.add(new Double(getOrientation().y));
			orient.add(new Double(getOrientation().z));
			rec.setValue("ORIENTATION", orient);
		}
		if(!getPartID().equals(NO_PART))
			rec.setValue("PART_ID", getPartID());
		Unit angleUnit = FdsSISystem.getInstance().getAngleUnit();
		if ((getRotation() != null) && getRotation().getValue(angleUnit) != 0)
		{
			rec.setValue("ROTATION", new Double(getRotation().getValue(angleUnit)));
		}
		if(getXYZ() != null)
		{
			Unit lengthUnit = FdsSISystem.getInstance().getLengthUnit();
			Vector xyz = new Vector();
			xyz.add(new Double(getXYZ().x(lengthUnit)));
			xyz.add(new Double(getXYZ().y(lengthUnit)));
			xyz.add(new Double(getXYZ().z(lengthUnit)));
			rec.setValue("XYZ", xyz);
		}
		// rec is passed in as the template. If any event records come back, only those are added;
		// otherwise rec itself is added.
		Collection eventRecords = getEventInputRecords(rec);
		//Add them to list
		if (eventRecords.size() != 0)
		{
			recs.addAll(eventRecords);
		}
		else
		{
			recs.add(rec);
		}
	}
	
	/*
	 * <p>Checks for the equality of two objects. Compares by value, not by reference.</p>
	 * <p>Returns true if the superclass equals method returns true (So the ActivatableObjects are also equal).</p>
	 * @param the object to compare to
	 * @return true if equal, false if not
	 */
	@Override
	public boolean equals(Object obj){
		// Two records are equal only when every field matches and the ActivatableObject part is
		// equal too.
		if (obj == this){
			return true;
		}
		else if (obj instanceof SprkRecord){
			SprkRecord rec = (SprkRecord)obj;
			if (((SprkRecord) obj).d_label.equals(d_label) &&
				((SprkRecord) obj).d_make.equals(d_make) &&
				((SprkRecord) obj).d_orientation.equals(d_orientation) &&
				((SprkRecord) obj).d_partID.equals(d_partID) &&
				((SprkRecord) obj).d_rotation.equals(d_rotation) &&
				((SprkRecord) obj).d_xyz.equals(d_xyz) &&
				super.equals(obj)) /* Check the records values */
			{
				return true;
			}
			return false;
		}
		return false;
	}
		
	
	@Override
	public UnitPoint3D getLocation() {
		return d_xyz;
	}

	@Override
	public Color getColor() {
		return Color.blue;
	}

	@Override
	public int getPointSize() {
		return 8;
	}

	@Override
	public String getTypeDescription() {
		return "Sprinkler";
	}

	/**
	 * The only possible dependency is the PartRecord named by d_partID. An empty ID, or an ID that
	 * matches no part, adds nothing.
	 */
	@Override
	public void getObjectsDependedOn(Set<IDependedOn> dependencies,
			Class<IDependedOn> type) {
		if (type.isAssignableFrom(PartRecord.class)) {
			if (d_partID != null && d_partID.length() > 0) {
				PartRecord part = (PartRecord)
				PyroResourceFinder.find(type, d_partID, getDomains());
				
				if (part != null) {
					dependencies.add(part);
				}
			}
		}
	}

	@Override
	public boolean dependsOnObject(IDependedOn depOn) {
		if (depOn instanceof PartRecord) {
			if (d_partID != null && d_partID.equals(((PartRecord) depOn).getID())) {
				return true;
			}
		}
		return false;
	}


	/**
	 * A task that sets the part ID of the owning SprkRecord.
	 */
	private static class SetParticleTask implements Task {

		/**
		 * The owner of this task.
		 */
		private final SprkRecord d_owner;

		/**
		 * The old part ID.
		 */
		private final String d_old;
		
		/**
		 * The replacement part ID.
		 */
		private final String d_replacement;

		/**
		 * @param owner
		 *            the SprkRecord to change.
		 * @param repl
		 *            the new part ID.
		 */
		public SetParticleTask(final SprkRecord owner, final String repl) {
			// The old ID is read now, so undo restores the value from when the task was made, not
			// from when it was run.
			d_owner = owner;
			d_old = owner.getPartID();
			d_replacement = repl;
		}

		/**
		 * @return true
		 */
		public boolean canUndo() {
			return true;
		}

		/**
		 * @return 0
		 */
		public int getEst() {
			return 0;
		}

		/**
		 * Sets the owner's part ID back to the old part ID.
		 */
		public void undo() {
			d_owner.setPartID(d_old);
		}

		/**
		 * Sets the owner's part ID to the new part ID.
		 */
		public void run() {
			d_owner.setPartID(d_replacement);
		}
	}

	/**
	 * @param partID
	 *            the part ID to set.
	 * @return a task that when run will set the part ID of this SprkRecord.
	 */
	public Task getSetParticleTask(String partID) {
		return new SetParticleTask(this, partID);
	}

	/**
	 * A null replacement clears the part ID to NO_PART.
	 */
	public Task taskUpdateAfterDependedOnReplaced(IDependedOn old,
			IDependedOn replacement) {
		assert old instanceof PartRecord;
		PartRecord deletedPart = (PartRecord)old;
		PartRecord replPart = (PartRecord)replacement;
		assert deletedPart != null ? deletedPart.getID().equals(getPartID()) : getPartID().equals(NO_PART);
		return new SetParticleTask(this, replPart != null ? replPart.getID() : NO_PART);
	}

	public Task taskUpdateBeforeDependedOnRenamed(IDependedOn dep, String newID) {
		assert dep instanceof PartRecord;
		PartRecord part = (PartRecord)dep;
		assert part != null ? part.getID().equals(getPartID()) : getPartID().equals(NO_PART);
		return new SetParticleTask(this, newID);
	}

	/**
	 * Changes to a depended-on object need no update here.
	 */
	public Task taskUpdateAfterDependedOnChanged(IDependedOn dep, Object info) {
		return null;
	}
}
