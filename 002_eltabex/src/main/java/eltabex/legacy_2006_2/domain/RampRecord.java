package eltabex.legacy_2006_2.domain;

import java.io.Serializable;
import java.util.Collection;

import eltabex.legacy_2006_2.FdsSISystem;
import eltabex.legacy_2006_2.UnitSystem;
import eltabex.legacy_2006_2.io.FDSInputRecord;
import eltabex.legacy_2006_2.melvotra.units.UnitDouble;

/** A class that represents one point of an FDS RAMP. */
public class RampRecord implements Serializable, Cloneable, IFDSRenderable 
{
	static final long serialVersionUID = 1L;
	
	/** Name */
	private String d_name;
	/** x */
	private UnitDouble d_t;
	/** y */
	private UnitDouble d_f;
	/** Unit type of t */
	private int d_tUnit;
	/** Unit type of f */
	private int d_fUnit;
	
	/**
	 * tUnit and fUnit are codes passed to UnitSystem.getUnit when writing, to choose the output
	 * units of t and f.
	 */
	public RampRecord(String name, UnitDouble t, UnitDouble f, int tUnit, int fUnit)
	{
		d_name  = name;
		d_t     = t;
		d_f     = f;
		d_tUnit = tUnit;
		d_fUnit = fUnit;
	}
	
	public Object clone() throws CloneNotSupportedException
	{
		// super.clone copies the name and unit codes. t and f are copied so the clone shares no
		// UnitDouble; both must be non-null.
		RampRecord rec = (RampRecord) super.clone();
		rec.d_t = (UnitDouble) d_t.clone();
		rec.d_f = (UnitDouble) d_f.clone();
		return rec;
	}

	public boolean equals(Object o)
	{
		if (!(o instanceof RampRecord))
			return false;
		
		RampRecord rec = (RampRecord) o;
		
		// Only the name, t and f are compared, and the unit codes are ignored.
		if (!rec.d_name.equals(getName()))
			return false;

		if (!rec.d_t.equals(d_t)  ||  !rec.d_f.equals(d_f))
			return false;
		
		return true;
	}

	/** Return name of this ramp */
	public String getName() { return d_name; }
	
	/** Set the name of this ramp */
	public void setName(String name) { d_name = name; }
	
	/** Return unit type of time parameter */
	public int getTUnit() { return d_tUnit; }
	/** Return unit type of property */
	public int getFUnit() { return d_fUnit; }
	
	/** Return time */
	public UnitDouble getT() { return d_t; }
	/** Return property */
	public UnitDouble getF() { return d_f; }

    /**
     * Return the FDS type of this object.
     *
     * @return type
     */
    
    public String getFDSType ()
    {
        return "RAMP";
    }

    /**
     * Render this object into a series of input records.
     *
     * @param recs collector of records created
     */

    public void getInputRecords (Collection<FDSInputRecord> recs)
    {
        FDSInputRecord rec = new FDSInputRecord ();
        rec.setType ("RAMP");

        // Each point becomes its own RAMP line, and the points of one ramp are tied together only
        // by sharing this ID.
        rec.setValue ("ID", getName ());
        
        UnitSystem si = FdsSISystem.getInstance ();

        rec.setValue ("T", new Double
                      (getT ().getValue (si.getUnit (d_tUnit))));
        
        rec.setValue ("F", new Double
                      (getF ().getValue (si.getUnit (d_fUnit))));

        recs.add (rec);
    }
}
