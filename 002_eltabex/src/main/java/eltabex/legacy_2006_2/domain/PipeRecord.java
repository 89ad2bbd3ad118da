package eltabex.legacy_2006_2.domain;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.Serializable;
import java.util.Collection;
import java.util.Hashtable;

import org.jscience.physics.units.Unit;

import eltabex.legacy_2006_2.FdsSISystem;
import eltabex.legacy_2006_2.PyroMod;
import eltabex.legacy_2006_2.EltaBexObjectInputStream;
import eltabex.legacy_2006_2.UnitSystem;
import eltabex.legacy_2006_2.io.FDSInputRecord;
import eltabex.legacy_2006_2.melvotra.gui.ADomainObject;
import eltabex.legacy_2006_2.melvotra.units.UnitDouble;
import eltabex.legacy_2006_2.melvotra.units.UnitDoubleValueRange;
import eltabex.legacy_2006_2.melvotra.util.ValueRange;

/** Class that represents an FDS PIPE record.
    <p>
    <code>DELAY</code> and <code>PRESSURE</code>
    have ranges which are available from {@link #getValueRange(String)}. */
public class PipeRecord extends ADomainObject<PyroMod>
                        implements Serializable, IFDSRenderable,
                                    IPyroObject {
	private static final long serialVersionUID = 1L;

	/** Delay */
	private UnitDouble d_delay;
	/** Pressure */
	private UnitDouble d_pressure;
	
	/** Value ranges for the fields */
	private static final Hashtable<String, ValueRange> d_ranges;
	
	/** Initialize ranges */
	static {
		UnitSystem si = FdsSISystem.getInstance();
		Unit time  = si.getTimeUnit();
		Unit pressure = si.getPipePressureUnit();
		
		// Ranges are built once for the class, each with a minimum of zero in the FDS SI time and
		// pipe-pressure units.
		d_ranges = new Hashtable<String, ValueRange>(2);
		
		d_ranges.put("DELAY",
		      UnitDoubleValueRange.createCheckedMin(new UnitDouble(0.0, time), true));
		d_ranges.put("PRESSURE",
		      UnitDoubleValueRange.createCheckedMin(new UnitDouble(0.0, pressure), true));
	}
	
	/**
	 * Either argument may be null. A null field is left out of the FDS output, and equals treats
	 * it as matching only another null.
	 */
	public PipeRecord(UnitDouble delay, UnitDouble pressure)
	{
		d_delay    = delay;
		d_pressure = pressure;
	}
	
	/** Return the possible value range for given field.
	    @param field should be one of <code>"DELAY"</code> or
	                                 <code>"PRESSURE"</code>
	    @return instance of {@link ValueRange} for given field, or
	            <code>null</code> for any other field. */
	public static ValueRange getValueRange(String field)
	{
		return d_ranges.get(field);
	}
	
	public UnitDouble getDelay()
	{
		return d_delay;
	}
	
	public UnitDouble getPressure()
	{
		return d_pressure;
	}
	
    public String getFDSType()
    {
	    return "PIPE";
    }
    
    public void getInputRecords(Collection<FDSInputRecord> recs)
    {
    	FDSInputRecord rec = new FDSInputRecord();
    	rec.setType("PIPE");

    	UnitSystem si = FdsSISystem.getInstance();
    	Unit time = si.getTimeUnit();
    	si.getPipePressureUnit();
    	
    	// DELAY is written only when it is above zero, so a null or zero delay is omitted.
    	// PRESSURE is written whenever it is set, even at zero.
    	if (d_delay != null  &&  d_delay.getValue(time) > 0)
    		rec.setValue("DELAY",
    				new Double(d_delay.getValue(FdsSISystem.getInstance().getTimeUnit())));
    	
    	if (d_pressure != null)
    		rec.setValue("PRESSURE",
	    		new Double(d_pressure.getValue(FdsSISystem.getInstance().getPipePressureUnit())));

    	// A record with no keys adds nothing. For example, a zero delay with a null pressure
    	// produces no PIPE line.
    	if (rec.getKeys().length > 0)
	    	recs.add(rec);    	
    }
    
    public boolean equals(Object obj)
	{
		if (!(obj instanceof PipeRecord))
			return false;
		
		PipeRecord pr = (PipeRecord) obj;
		
		boolean equal =
			(d_delay == null ? pr.d_delay == null : d_delay.equals(pr.d_delay))  &&
			(d_pressure == null ? pr.d_pressure == null : d_pressure.equals(pr.d_pressure));

		return equal;
	}

	public int hashCode()
	{
		int hash = (d_delay == null ? 0 : d_delay.hashCode());
		hash = 31 * hash + (d_pressure == null ? 0 : d_pressure.hashCode());
		return hash;
	}

	private void readObject(ObjectInputStream stream)
			throws IOException, ClassNotFoundException
	{
		stream.defaultReadObject();
		
		// Reset out-of-range values read from older files
		if (!(stream instanceof EltaBexObjectInputStream)
			||
			(stream instanceof EltaBexObjectInputStream  &&
			   ((EltaBexObjectInputStream) stream).getVersion() < 13))
		{
			// Only streams that are a EltaBexObjectInputStream reporting version 13 or later keep
			// their values as read. Any other stream resets each out-of-range field to zero in FDS
			// SI units.
			UnitSystem si = FdsSISystem.getInstance();
			Unit time = si.getTimeUnit();
			Unit pressure = si.getPipePressureUnit();
			
			if (!getValueRange("DELAY").checkValue(d_delay))
				d_delay = new UnitDouble(0.0, time);
				
			if (!getValueRange("PRESSURE").checkValue(d_pressure))
				d_pressure = new UnitDouble(0.0, pressure);
		}
	}
	
	public String getTypeDescription()
	{
		return "Pipe Record";
	}

	/** Returns a new record with copies of the delay and pressure */
	public Object clone()
	{
		// Each field is copied on its own, so the clone shares no UnitDouble with this record and
		// keeps null fields null.
		UnitDouble delay;
		if (d_delay != null)
			delay = (UnitDouble) d_delay.clone();
		else
			delay = null;
			
		UnitDouble pressure;
		if (d_pressure != null)
			pressure = (UnitDouble) d_pressure.clone();
		else
			pressure = null;
		
		return new PipeRecord(delay, pressure);
	}
}
