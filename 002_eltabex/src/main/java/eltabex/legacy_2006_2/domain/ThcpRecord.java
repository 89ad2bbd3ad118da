package eltabex.legacy_2006_2.domain;

import java.awt.Color;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.Serializable;
import java.util.Collection;
import java.util.Hashtable;
import java.util.Vector;

import org.jscience.physics.units.Unit;

import eltabex.legacy_2006_2.FdsSISystem;
import eltabex.legacy_2006_2.PyroMod;
import eltabex.legacy_2006_2.EltaBexObjectInputStream;
import eltabex.legacy_2006_2.UnitBox3D;
import eltabex.legacy_2006_2.UnitPoint3D;
import eltabex.legacy_2006_2.UnitSystem;
import eltabex.legacy_2006_2.events.PyroDomainEvent;
import eltabex.legacy_2006_2.io.FDSInputRecord;
import eltabex.legacy_2006_2.melvotra.gui.ADomainObject;
import eltabex.legacy_2006_2.melvotra.units.UnitDouble;
import eltabex.legacy_2006_2.melvotra.units.UnitDoubleValueRange;
import eltabex.legacy_2006_2.melvotra.util.Task;
import eltabex.legacy_2006_2.melvotra.util.ValueRange;

/**
 Houses the fields found on a THCP line of the FDS input file
 <p>
 */
public class ThcpRecord
	extends ADomainObject<PyroMod>
	implements Serializable,DisplayablePointObject,IFDSRenderable,IPyroObject
{
	/** serial ID */
	static final long serialVersionUID = 1L;

	/** location of the thermocouple */
	public UnitPoint3D d_location = null;

	/** Gas Phase Quantity Type */
	public String d_gasPhaseQuantity = null;

	/** Unique Label */
	public String d_label = null;

	/** SAmple time */
	public UnitDouble d_dtsam = null;

	/** list of valueranges for fields */
	private static final Hashtable<String,ValueRange> d_ranges;
	/**
	 * Only "DTSAM" is registered, so getValueRange returns null for every other field name.
	 */
	static
	{
		UnitSystem si = FdsSISystem.getInstance();
		d_ranges = new Hashtable<String,ValueRange>( 2 );
		// The lower bound is 0.0 in the FDS SI time unit.
		d_ranges.put( "DTSAM", UnitDoubleValueRange.createCheckedMin( 0.0, si.getTimeUnit(), false ));
	}

	/** box swept out by the obstruction */
	public transient UnitBox3D d_xb = null;

	/** depth value */
	public transient UnitDouble d_depth = null;

	/** diameter value */
	public transient UnitDouble d_diameter = null;

	/** emissivity value */
	public transient UnitDouble d_emissivity = null;

	/** orientation */
	public transient Integer d_ior = null;

	/** krowindex, high */
	public transient Integer d_kHigh = null;

	/** krowindex, low */
	public transient Integer d_kLow = null;


	/**
	 Gets a valuerange for a field on a THCP record
	 @param field field of interest
	 @return the range of the field
	 */
	public static ValueRange getValueRange( String field )
	{
		return d_ranges.get( field );
	}


	/**
	  ctor
	  */
	public ThcpRecord()
	{
	}


	/**
	  ctor
	  @param loc location of thermocouple
	  @param quantity quantity you want to measure
	@param label unique label
	@param dtsam sample time
	*/
	public ThcpRecord( UnitPoint3D loc,
	                   String quantity,
	                   String label,
	                   UnitDouble dtsam )
	{
		this();
		d_location = loc;
		d_gasPhaseQuantity = quantity;
		d_label = label;
		d_dtsam = dtsam;
	}


	/**
	  Clones a ThcpRecord
	  @return the new ThcpRecord
	  */
	public Object clone()
	{
		// clone the location first
		UnitPoint3D loc = d_location != null ? (UnitPoint3D)d_location.clone() : null;
		// The location and the sample time are copied. The label and the quantity are Strings and
		// are shared. Transient fields are not carried into the clone.
		UnitDouble dtsam = d_dtsam != null ? (UnitDouble)d_dtsam.clone() : null;
		return new ThcpRecord( loc, d_gasPhaseQuantity, d_label, dtsam );
	}


	/**
	 * This is private so a label change can only come through taskSetLabel. The event fires after
	 * the field is assigned.
	 */
	private void setLabel( String label )
	{
		d_label = label;
		// fire an event
		fireDomainEvent( new PyroDomainEvent( this, ThcpRecord.class, PyroDomainEvent.OBJECT_CHANGED ));
	}

	/**
	 * Sets the label of the thermocouple in a memento safe way
	 */
	public Task taskSetLabel( String label )
	{
		// Both the setter and the getter go through this record, so each label change made by the
		// task fires the label event.
		return new ASetNameTask( label )
		{
			public void setName( String newName )
			{
				ThcpRecord.this.setLabel( newName );
			}

			protected String getName()
			{
				return ThcpRecord.this.getLabel();
			}
		};
	}

	/**
	  Implements the DisplayablePointObject interface, used for displaying the
	  thermocouple in the modeler
	  @return the location of the thermocouple
	  */
	public UnitPoint3D getLocation()
	{
		return d_location;
	}


	/**
	  Gets the default color to render this item in 3D in the modeler
	  @return the color
	  */
	public Color getColor()
	{
		return Color.yellow;
	}


	/**
	 Get the gasPhaseQuantity string
	*/
	public String getGasPhaseQuantity()
	{
		return d_gasPhaseQuantity;
	}

	/**
	  Gets the size to render this object at
	  @return the size, in pixels
	  */
	public int getPointSize()
	{
		return 8;
	}

	/**
	 Gets a unique label
	*/
	public String getLabel()
	{
		return d_label;
	}


	/**
	 Get the sample interval
	*/
	public UnitDouble getDtsam()
	{
		return d_dtsam;
	}

	/**
	  Gets the thermocouple's type token
	  @return the token
	  */
	public String getFDSType()
	{
		return "THCP";
	}


	/**
	  Gets an FDSInputRecord for this thermocouple, which can be output to the
	  FDS input file. Implements the IFDSRenderable interface
	  @param recs Collection for the ThcpRecord
	  */
	public  void getInputRecords( Collection<FDSInputRecord> recs )
	{
		FDSInputRecord rec = new FDSInputRecord();
		rec.setType( "THCP" );

		// XYZ positions
		Unit length = FdsSISystem.getInstance().getLengthUnit();
		Vector xyz = new Vector( 3 );
		// d_location must not be null here. Coordinates are written in the FDS SI length unit.
		xyz.add( new Double( d_location.x( length )));
		xyz.add( new Double( d_location.y( length )));
		xyz.add( new Double( d_location.z( length )));
		rec.setValue( "XYZ", xyz );

		// quantity?
		String quantity = getGasPhaseQuantity();
		// QUANTITY and LABEL are always set, even when null; DTSAM is set only when present.
		rec.setValue( "QUANTITY", quantity );

		//label?
		String label = getLabel();
		rec.setValue( "LABEL", label );

		if( getDtsam() != null )
		{
		  // get the sample interval
		  UnitDouble dtsam = getDtsam();
		  // get the time unit
		  Unit time = FdsSISystem.getInstance().getTimeUnit();

		  // The sample interval is written in the FDS SI time unit.
		  rec.setValue( "DTSAM", new Double( dtsam.getValue( time )));
		}

		recs.add( rec );
	}


	/**
	 Tests whether this record is equivalent to another one. Returns true if the
	 location and gas phase quantity are equal.
	 @param comparison ThcpRecord to compare
	 @return true if the comparison record is equivalent
	 */
	public boolean isDuplicate( ThcpRecord comparison )
	{
		// Only the argument's fields are checked for null. If this record's location or quantity
		// is null, the result depends on equals with a null argument.
		if( comparison.d_location == null
			 || comparison.d_gasPhaseQuantity == null )
			return false;
		if( comparison.d_location.equals( d_location )
			 && comparison.d_gasPhaseQuantity.equals( d_gasPhaseQuantity ) )
			return true;
		return false;
	}

	public boolean equals( Object obj )
	{
		if( obj == this )
			return true;
		if( obj instanceof ThcpRecord )
		{
			ThcpRecord rec = (ThcpRecord)obj;
			// Unlike isDuplicate, this also compares the label and the sample time. All four
			// fields are compared null-safely.
			boolean equal = (rec.d_location == null ? d_location == null : rec.d_location.equals( d_location )) &&
			                (rec.d_gasPhaseQuantity == null ? d_gasPhaseQuantity == null : rec.d_gasPhaseQuantity.equals( d_gasPhaseQuantity )) &&
			                (rec.d_label == null ? d_label == null : rec.d_label.equals( d_label )) &&
			                (d_dtsam == null ? rec.d_dtsam == null : d_dtsam.equals( rec.d_dtsam ));

			return equal;
		}

		return false;
	}


	/**
	 * Transient fields are not stored, so they are null after loading.
	 */
	private void readObject( ObjectInputStream stream )
	throws IOException, ClassNotFoundException
	{
		// perform default deserialization
		stream.defaultReadObject();

		// check valueranges for streams older than version 13
		if( !(( stream instanceof EltaBexObjectInputStream )&&( stream instanceof EltaBexObjectInputStream && ((EltaBexObjectInputStream)stream).getVersion() >= 13 )))
		{
			// Older streams, or streams that are not EltaBexObjectInputStream, get DTSAM
			// validated. An out-of-range value is dropped to null instead of failing the load.
			if( d_dtsam != null )
			{
				if( !getValueRange( "DTSAM" ).checkValue( d_dtsam ))
					d_dtsam = null;
			}
		}
	}

	public String getTypeDescription()
	{
		return "Thermocouple";
	}
}
