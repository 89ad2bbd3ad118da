/*
 * An axis-aligned box that is cut out of obstructions rather than filled. It reuses AlignedBlock's
 * corners, events and copying, but its faces carry no materials, and it is written as an FDS HOLE
 * record. Its color, when set, is always stored with the fixed alpha from ALPHA. The dependency
 * hooks skip Material, so material edits never reach a hole.
 */
package eltabex.legacy_2006_2.legacy.v16;

import java.awt.Color;
import java.io.Serializable;
import java.util.Collection;
import java.util.Set;
import java.util.Vector;

import org.jscience.physics.units.Unit;

import eltabex.legacy_2006_2.FdsSISystem;
import eltabex.legacy_2006_2.UnitPoint3D;
import eltabex.legacy_2006_2.domain.FDSObject;
import eltabex.legacy_2006_2.domain.Material;
import eltabex.legacy_2006_2.domain.dependencies.IDependedOn;
import eltabex.legacy_2006_2.events.FDSObjectDomainEvent;
import eltabex.legacy_2006_2.events.PyroDomainEvent;
import eltabex.legacy_2006_2.geom.Geometry;
import eltabex.legacy_2006_2.io.FDSInputRecord;
import eltabex.legacy_2006_2.melvotra.gui.ADomainObject;
import eltabex.legacy_2006_2.melvotra.util.Task;

public class AlignedHole extends AlignedBlock implements Serializable, Cloneable{

	static final long serialVersionUID = 1L;

	private static final double ALPHA = 0.4;
	/**
	 * (int)(0.4 * 255) truncates to 102, so the default gray is drawn partly transparent.
	 */
	public static final Color DEF_COLOR = new Color(Color.GRAY.getRed(), Color.GRAY.getGreen(), Color.GRAY.getBlue(), (int)(ALPHA * 255));
	
	/**
	 * Creates a hole with no corner points.
	 */
	public AlignedHole(){
		// Both corners stay null until imprint or the setters supply them.
		this(null, null);
	}

	/**
	 * Creates a hole starting at <code>minPoint</code> and ending
	 * at <code>maxPoint</code>.
	 * 
	 * @param minPoint a corner of the block
	 * @param maxPoint the corner of the block opposite <code>minPoint</code>
	 */
	public AlignedHole(UnitPoint3D minPoint, UnitPoint3D maxPoint){
		this(minPoint, maxPoint, "Hole");
	}

	public AlignedHole(UnitPoint3D minPoint, UnitPoint3D maxPoint, String description){
		// This resolves to the four-argument AlignedBlock constructor, so every face gets a null
		// material. That constructor's setColor call dispatches to the override below.
		super(minPoint, maxPoint, description, null);
		setColor(null);
	}

	/**
	 * Creates a hole based on an old legacy hole.
	 * 
	 * @param oldHole an old hole
	 * @return <code>oldHole</code> converted into a new hole
	 */
	public static AlignedHole fromLegacy(eltabex.legacy_2006_2.legacy.v15.Hole oldHole){
		// Builds an empty hole and copies the legacy object's state into it through imprint.
		AlignedHole newHole = new AlignedHole();
		newHole.imprint(oldHole);
		return newHole;
	}

	public Object clone(){
		AlignedHole clone = (AlignedHole)super.clone();
		return clone;
	}
	
	public void imprint(Object baseObject){
		// Only AlignedHole and the legacy v15 Hole are accepted. Any other object leaves this hole
		// unchanged.
		if(!(baseObject instanceof AlignedHole) && !(baseObject instanceof eltabex.legacy_2006_2.legacy.v15.Hole)) return;
		// Pausing updates here means the copy from the superclass and the color change below end
		// in a single OBJECT_CHANGED event.
		ADomainObject.pauseUpdates(this, false);
		super.imprint(baseObject);
		FDSObject obj = (FDSObject)baseObject;
		setColor(obj.getColor());
		ADomainObject.resumeUpdates(this,
			new FDSObjectDomainEvent(this, PyroDomainEvent.OBJECT_CHANGED));
	}

	/*  OVERRIDDEN METHODS **********************/

	/* equals ****************************/
	public boolean equals(Object obj){
		// The type check runs first, so a plain AlignedBlock with the same fields never equals a
		// hole.
		if(!(obj instanceof AlignedHole)) return false;
		else if(!super.equals(obj)) return false;
		return true;
	}

	/* setColor ***************************/
	/**
	 * Sets the color of this hole.  Note that the color is given a low alpha value.
	 */
	public void setColor(Color c){
		if(c != null){
			// Any alpha in c is replaced. For example, opaque red (255,0,0,255) is stored as
			// (255,0,0,102).
			super.setColor(new Color(c.getRed(), c.getGreen(), c.getBlue(), (int)(ALPHA * 255)));
		}else super.setColor(null);
	}

	/* toString *******************************/
	public String toString(){
		// For example, a hole named "Door" prints as "Hole [Door]".
		String result = getTypeDescription();
		String name = getName();
		if(!(name == null || name.equals(""))){
			result += " [" + name + "]";
		}
		return result;
	}


	/*  NON-OVERRIDDEN METHODS ******************/

	/* misc *************************/
	
	public void setMaterial(int faceIndex, Material mat){}

	/**
	 * Every face reports null, so the inherited getMaterial() returns null and isUniformMaterial()
	 * is false.
	 */
	public Material getMaterial(int faceIndex){
		return null;
	}
	
	public void getGeometry(Geometry g){}

	public String getTypeDescription(){
		return "Hole";
	}

	public String getFDSType(){
		return "HOLE";
	}

	/**
	 * XB is written as min x, max x, min y, max y, min z, max z in the FDS length unit. Unlike an
	 * obstruction, a hole writes no surface or flag values.
	 */
	public void getInputRecords(Collection<FDSInputRecord> recs){
		FDSInputRecord rec = new FDSInputRecord();
		rec.setType("HOLE");
		UnitPoint3D minPoint = getMinPoint();
		UnitPoint3D maxPoint = getMaxPoint();
		Vector coords = new Vector(6);
		Unit u = FdsSISystem.getInstance().getLengthUnit();
		coords.add(new Double(minPoint.x(u)));
		coords.add(new Double(maxPoint.x(u)));
		coords.add(new Double(minPoint.y(u)));
		coords.add(new Double(maxPoint.y(u)));
		coords.add(new Double(minPoint.z(u)));
		coords.add(new Double(maxPoint.z(u)));
		rec.setValue("XB", coords);
		rec.setComment(getName());
		// getRGBComponents gives components from 0 to 1, and alpha is not written.
		if(getColor() != null){
			float[] rgb = getColor().getRGBComponents(null);
			Vector color = new Vector(3);
			color.add(new Double(rgb[0]));
			color.add(new Double(rgb[1]));
			color.add(new Double(rgb[2]));
			rec.setValue("RGB", color);
		}
		Collection eventRecords = getEventInputRecords(rec);
		// When event records exist, they are added instead of the plain record.
		if(eventRecords.size() != 0){
			recs.addAll(eventRecords);
		}else{
			recs.add(rec);
		}
	}
	
	/* dependencies *************************/
	
	/**
	 * A hole has no materials, so it never depends on one.
	 */
	public boolean dependsOnObject(IDependedOn depOn){
		if(depOn instanceof Material) return false;
		return super.dependsOnObject(depOn);
	}

	public void getObjectsDependedOn(Set<IDependedOn> dependencies, Class<IDependedOn> type){
		// A request for Material, or for any subtype of it, adds nothing.
		if(Material.class.isAssignableFrom(type)) return;
		super.getObjectsDependedOn(dependencies, type);
	}
	
	public Task taskUpdateAfterDependedOnChanged(IDependedOn dep, Object info){
		// A null task means no update runs for material changes.
		if(dep instanceof Material) return null;
		return super.taskUpdateAfterDependedOnChanged(dep, info);
	}
	
	public Task taskUpdateAfterDependedOnReplaced(IDependedOn old, IDependedOn replacement){
		if(old instanceof Material) return null;
		return super.taskUpdateAfterDependedOnReplaced(old, replacement);
	}
	
	public Task taskUpdateBeforeDependedOnRenamed(IDependedOn dep, String newID){
		if(dep instanceof Material) return null;
		return super.taskUpdateBeforeDependedOnRenamed(dep, newID);
	}

}
