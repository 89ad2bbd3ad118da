package eltabex.legacy_2006_2.domain;

import java.awt.Color;

import org.jscience.physics.units.SI;

import eltabex.legacy_2006_2.UnitPoint3D;
import eltabex.legacy_2006_2.domain.rasterization.IFDSFragGenerator;
import eltabex.legacy_2006_2.events.FDSObjectDomainEvent;
import eltabex.legacy_2006_2.events.PyroDomainEvent;
import eltabex.legacy_2006_2.io.FDSInputRecord;
import eltabex.legacy_2006_2.melvotra.gui.ADomainObject;

/**
 * An FDS OBST obstruction. It adds the THICKEN, PERMIT_HOLE and SAWTOOTH flags to the aligned-box
 * fields inherited from the base class.
 */
public final class AlignedBlock extends AAlignedFDSObject {

	/*
	 * From FDS 5 guide:
	
	THICKEN	Logical	Obstructions less than a mesh cell are expanded to the size
	of one cell. This is done during initialization.
	unspecified	F
	This is helpful for defining and detecting interior boundary
	conditions, especially external leaks.
	
	PERMIT_HOLE	Logical	Defines whether a hole is permitted to be cut out in an
	abutting wall cell.
	unspecified	T
	
	SAWTOOTH	Logical	If F, solid obstructions are not saw-toothed.
	unspecified	T
	This is helpful if specifying a single continuous surface
	orientation for an obstruction or surface when precise
	detailed control is required.
	
	 */
	
	static final long serialVersionUID = 1;
	
	/**
	 * The defaults F, T and T match the "unspecified" values in the guide text above. A new block
	 * therefore behaves as if the keys were omitted.
	 */
	private boolean d_thicken = false;
	private boolean d_permitHole = true;
	private boolean d_sawtooth = true;
	
	public AlignedBlock(Material mat){
		// Both corners are at the origin in metres, so the block starts with zero size.
		this(new UnitPoint3D(0,0,0,SI.METER),new UnitPoint3D(0,0,0,SI.METER),mat);
	}
	
	public AlignedBlock(String name, Material mat){
		super(name,mat);
	}
	
	public AlignedBlock(UnitPoint3D minPoint, UnitPoint3D maxPoint,
			   			Material mat) {

		this(minPoint,maxPoint,"Obstruction",mat);
		
	}
	
	public AlignedBlock(UnitPoint3D minPoint,UnitPoint3D maxPoint,
			String description, Material mat){
		super(minPoint,maxPoint,description,mat);		
	}

    public AlignedBlock(UnitPoint3D minPoint, UnitPoint3D maxPoint,
    	       			String description, Color c, Material mat) {

    	super(minPoint,maxPoint,description,c,mat);
		
	}
	
	/**
	 * The base fields are copied first. The flags are then set directly on the fields, so no
	 * domain events fire during conversion.
	 */
	public static AlignedBlock fromLegacy(eltabex.legacy_2006_2.legacy.v16.AlignedBlock oldBlock){
		
		AlignedBlock ab = new AlignedBlock(oldBlock.getMaterial());
		
		AAlignedFDSObject.fromLegacy(oldBlock,ab);
		
		ab.d_permitHole = oldBlock.permitsHole();
		ab.d_sawtooth = oldBlock.isSawtoothed();
		ab.d_thicken = oldBlock.isThickened();
		
		return ab;
		
	}

	protected void imprint(Object baseObject) {
	
		// Any other type is ignored silently, and no event is fired.
		if(!(baseObject instanceof AlignedBlock)){
			return;
		}
		
		// Updates are paused so that super.imprint and the three flag copies are announced as one
		// type-5 event when updates resume.
		ADomainObject.pauseUpdates(this, false);
		super.imprint(baseObject);
		AlignedBlock obj = (AlignedBlock)baseObject;
		d_thicken = obj.d_thicken;
		d_permitHole = obj.d_permitHole;
		d_sawtooth = obj.d_sawtooth;
		ADomainObject.resumeUpdates(this, new FDSObjectDomainEvent(this,PyroDomainEvent.OBJECT_CHANGED));
		
	}

	public boolean equals(Object obj) {
		
		if(!super.equals(obj)){
			return false;
		}
		
		if(!(obj instanceof AlignedBlock)){
			return false;
		}
		
		AlignedBlock b = (AlignedBlock)obj;
		
		boolean equal = (d_thicken == b.d_thicken) &&
						(d_permitHole == b.d_permitHole) &&
						(d_sawtooth == b.d_sawtooth);
		
		return equal;
		
	}
	
	public String getPropertyHashString() {
	
		String s = super.getPropertyHashString();
		
		// The field order here is permitHole, thicken, sawtooth. For example: "true,false,true;".
		// Reordering changes every hash string.
		return s + d_permitHole + "," + d_thicken + "," + d_sawtooth + ";";

	}

	public String getFDSType() {

		return "OBST";

	}
	
	protected void fillExtraRecords(FDSInputRecord rec) {

		// All three flags are always written, even when they hold their default values.
		rec.setValue("PERMIT_HOLE",new Boolean(d_permitHole));
		rec.setValue("SAWTOOTH",new Boolean(d_sawtooth));
		rec.setValue("THICKEN",new Boolean(d_thicken));

	}

	public boolean permitsHole(){
	
		return d_permitHole;
		
	}
	
	public boolean isSawtoothed(){
		
		return d_sawtooth;
		
	}
	
	public boolean isThickened(){
		
		return d_thicken;
		
	}
	
	public void setPermitsHole(boolean hole){
	
		d_permitHole = hole;
		// Each setter fires its own type-5 event, with no check for an unchanged value.
		ADomainObject.fireDomainEvent(this, new FDSObjectDomainEvent(this,
		                                         PyroDomainEvent.OBJECT_CHANGED));

	}
	
	public void setIsSawtoothed(boolean d_sawtooth){
	
		this.d_sawtooth = d_sawtooth;
		ADomainObject.fireDomainEvent(this, new FDSObjectDomainEvent(this,
		                                         PyroDomainEvent.OBJECT_CHANGED));

	}
	
	public void setIsThickened(boolean d_thicken){
	
		this.d_thicken = d_thicken;
		ADomainObject.fireDomainEvent(this, new FDSObjectDomainEvent(this,
		                                         PyroDomainEvent.OBJECT_CHANGED));

	}

	public boolean isRasterizable() {
	
		return false;
		
	}

	public String getTypeDescription() {

		return "Aligned Block";
	
	}

	public boolean isSolid() {
	
		return true;

	}

	public IFDSFragGenerator getInteriorFragGenerator() {
		
		return null;
		
	}
	
}
