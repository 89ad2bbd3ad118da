/*
 * Holds one boundary output record: a quantity name, an optional sampling interval DTSAM, and
 * named extra parameters that carry a unit, and writes them as one BNDF input record. Two
 * parameter names, CHARACTERISTIC_VELOCITY and GAUGE_TEMPERATURE, are also pushed into the misc
 * record of every domain the record belongs to; reads of them come from the first domain, and the
 * BNDF output leaves them out. Deserialization converts legacy extra-parameter objects and
 * range-checks DTSAM from older streams. Each setter fires OBJECT_CHANGED.
 */
package eltabex.legacy_2006_2.domain;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.Serializable;
import java.util.Collection;
import java.util.Hashtable;
import java.util.Iterator;

import org.jscience.physics.units.SI;

import eltabex.legacy_2006_2.AbstractUnitSystem;
import eltabex.legacy_2006_2.FdsSISystem;
import eltabex.legacy_2006_2.PyroMod;
import eltabex.legacy_2006_2.EltaBexObjectInputStream;
import eltabex.legacy_2006_2.UnitSystem;
import eltabex.legacy_2006_2.events.PyroDomainEvent;
import eltabex.legacy_2006_2.io.FDSInputRecord;
import eltabex.legacy_2006_2.melvotra.gui.ADomainObject;
import eltabex.legacy_2006_2.melvotra.units.UnitDouble;
import eltabex.legacy_2006_2.melvotra.units.UnitDoubleValueRange;
import eltabex.legacy_2006_2.melvotra.util.ValueRange;

/**
 * Class that holds the settings of a boundary file record.
 */
public class BNDFRecord extends ADomainObject<PyroMod> implements Serializable, IFDSRenderable, IPyroObject
{
	static final long serialVersionUID = 1;

	public class ExtraParam implements Serializable
	{
		static final long serialVersionUID = 1;
		/**
		 * Index passed to UnitSystem.getUnit when the value is written, so it selects the output
		 * unit.
		 */
		int d_unitType;
		public UnitDouble d_udValue;
		public String d_sName;
		public double d_dValue;

		public ExtraParam(String name, UnitDouble value, int unitType)
		{
			d_udValue = value;
			d_sName = name;
			d_unitType = unitType;
		}
	}

	public final static String DEPTH = "DEPTH";
	public static final UnitDouble DEF_DEPTH = new UnitDouble(0.0,SI.METER);

	private UnitDouble d_dtsam = null;
	private String d_quantity = null;

	/**
	 * Keyed by parameter name; just after defaultReadObject some values may still be legacy
	 * ExtraParam objects until updateExtraParams replaces them.
	 */
	private Hashtable d_htExtraParams = new Hashtable(5);
	private static final Hashtable<String,ValueRange> d_ranges;
	static
	{
		UnitSystem si = FdsSISystem.getInstance();

		d_ranges = new Hashtable<String,ValueRange>(1);
		// DTSAM is the only name given a range, so getValueRange returns null for any other name.
		d_ranges.put("DTSAM", UnitDoubleValueRange.createCheckedMin(0.0, si.getTimeUnit(),false));
	}

	public BNDFRecord(UnitDouble dtsam, String quantity)
	{
		d_quantity = quantity;
		d_dtsam = dtsam;
	}

	public static ValueRange getValueRange(String name)
	{
		return d_ranges.get(name);
	}

	private void readObject(ObjectInputStream ois)
		throws IOException, ClassNotFoundException
	{
		ois.defaultReadObject();
		// Runs before anything else reads the table, since getAllExtraParams and clone cast every
		// value to this class's ExtraParam.
		updateExtraParams();

		// For non-EltaBex streams or version below 13, an out-of-range DTSAM is reset to null. A
		// null DTSAM is left out of the output.
		if(!(ois instanceof EltaBexObjectInputStream) ||
		   ois instanceof EltaBexObjectInputStream &&
		   ((EltaBexObjectInputStream)ois).getVersion() < 13){

			// A null DTSAM skips the check and stays null.
			if(d_dtsam != null && !getValueRange("DTSAM").checkValue(d_dtsam)){
					
				d_dtsam = null;
				
			}
			
		}
		
	}
	
	public boolean equals( Object o ) 
	{
		if (!(o instanceof BNDFRecord))
		{
			return false;
		}

		BNDFRecord b = (BNDFRecord)o;			
		// DTSAM is compared null-safely; the extra parameters are compared through the Hashtable's
		// own equals.
		if (d_quantity.equals(b.d_quantity) &&
				d_htExtraParams.equals(b.d_htExtraParams) &&
				(d_dtsam == null ? b.d_dtsam == null : d_dtsam.equals(b.d_dtsam)))
		{
			return true;
		}
	
		return false;
	}
	
	public Object clone()
	{
		// Values are cloned so the copy shares no UnitDouble with this record.
		UnitDouble dtsam = d_dtsam != null ? (UnitDouble)d_dtsam.clone() : null;
		BNDFRecord clone = new BNDFRecord(dtsam, d_quantity);

		for (Object param : d_htExtraParams.values())
		{
			ExtraParam ep = (ExtraParam) param;
			// Copying through setExtraParam keeps each unit type and fires one event on the clone
			// per parameter.
			clone.setExtraParam(ep.d_sName, ep.d_udValue != null ? (UnitDouble)ep.d_udValue.clone() : null, ep.d_unitType);
		}

		return clone;
	}
	
	private void updateExtraParams() {

		// Replacing the value of an existing key is not a structural change, so putting while
		// iterating the key set is allowed.
		Iterator keys = d_htExtraParams.keySet().iterator();

		while(keys.hasNext()){

			String sName = (String)keys.next();
			Object value = d_htExtraParams.get(sName);
			if(value instanceof eltabex.legacy_2006_2.legacy.BNDFRecord.ExtraParam){
			
				eltabex.legacy_2006_2.legacy.BNDFRecord.ExtraParam oldParam = (eltabex.legacy_2006_2.legacy.BNDFRecord.ExtraParam)value;
				
				// The legacy raw double is taken as Celsius and given unit type TEMPERATURE.
				UnitDouble udValue = new UnitDouble(oldParam.d_dValue,SI.CELSIUS);
				
				ExtraParam newParam = new ExtraParam(sName,udValue,AbstractUnitSystem.TEMPERATURE);
				
				d_htExtraParams.put(sName,newParam);
				
			}
			
		}
		
	}
	
	public boolean destroy() // Called when BNDFRecord is removed from the list
	{
		// For each domain, a record holding CHARACTERISTIC_VELOCITY or GAUGE_TEMPERATURE resets
		// that value in the misc record to null; other names need no cleanup.
		ExtraParam[] params = getAllExtraParams();
		for (PyroMod mod : getDomains())
		{
			for ( int m = 0; m < params.length; m++  )
			{
				if (params[m].d_sName.equals("CHARACTERISTIC_VELOCITY"))
				{
					mod.getMiscManager().getMiscRecord().setCharVel(null);
				}
				else if (params[m].d_sName.equals("GAUGE_TEMPERATURE"))
				{
					mod.getMiscManager().getMiscRecord().setGaugeTemp(null);
				}
			}
		}
		return true;
	}
	
	public UnitDouble getDTSam()
	{
		return d_dtsam;
	}

	public void setDTSam(UnitDouble dtsam)
	{
		d_dtsam = dtsam;
		fireDomainEvent(new PyroDomainEvent(this,
			BNDFRecord.class,
			PyroDomainEvent.OBJECT_CHANGED));
	}

	public String getQuantity()
	{
		return d_quantity;
	}

	public void setQuantity(String quantity)
	{
		d_quantity = quantity;
		fireDomainEvent(new PyroDomainEvent(this,
			BNDFRecord.class,
			PyroDomainEvent.OBJECT_CHANGED));
	}

	public UnitDouble getExtraParam(String paramName)
	{
		// The first domain answers for the two misc-routed names; with no domains, or for any
		// other name, the local table is used.
		for (PyroMod mod : getDomains())
		{
			if (paramName.equals("CHARACTERISTIC_VELOCITY"))
			{
				return mod.getMiscManager().getMiscRecord().getCharVel();
			}
			else if (paramName.equals("GAUGE_TEMPERATURE"))
			{
				return mod.getMiscManager().getMiscRecord().getGaugeTemp();
			}
		}
		// The name must have been set with setExtraParam, otherwise the lookup yields null and the
		// cast access throws.
		return ((ExtraParam)d_htExtraParams.get(paramName)).d_udValue;
	}

	public int getExtraParamUnitType(String paramName)
	{
		// Same precondition: an unknown name throws rather than returning a default.
		return ((ExtraParam)d_htExtraParams.get(paramName)).d_unitType;
	}

	public ExtraParam[] getAllExtraParams()
	{
		return (ExtraParam[])d_htExtraParams.values().toArray(new ExtraParam[d_htExtraParams.size()]);
	}

	public void setExtraParam(String name, UnitDouble value, int unitType)
	{
		// The misc record is set once per domain; the table is updated whether or not the record
		// has a domain, and an existing entry keeps its original unit type.
		for (PyroMod mod : getDomains())
		{
			if (name.equals("CHARACTERISTIC_VELOCITY"))
			{
				mod.getMiscManager().getMiscRecord().setCharVel(value);
			}
			else if (name.equals("GAUGE_TEMPERATURE"))
			{
				mod.getMiscManager().getMiscRecord().setGaugeTemp(value);
			}
		}

		ExtraParam eparam = (ExtraParam)d_htExtraParams.get(name);
		if(eparam == null)
		{
			eparam = new ExtraParam(name,value,unitType);
			d_htExtraParams.put(name,eparam);
		}
		else
		{
			eparam.d_udValue = value;
		}
		fireDomainEvent(new PyroDomainEvent(this,
							BNDFRecord.class,
							PyroDomainEvent.OBJECT_CHANGED));
	}

	public String getFDSType()
	{
		return "BNDF";
	}

	public void getInputRecords(Collection<FDSInputRecord> recs)
	{

		FDSInputRecord record = new FDSInputRecord();
		
		record.setType("BNDF");
		record.setValue("QUANTITY",d_quantity);
		
		UnitSystem fdsUS = FdsSISystem.getInstance();
		
		if(d_dtsam != null){
		
			// DTSAM is converted into the FDS SI time unit and left out entirely when null.
			record.setValue("DTSAM",
			                new Double(d_dtsam.getValue(fdsUS.getTimeUnit())));
		
		}
	
		ExtraParam[] params = getAllExtraParams();

		for(int m = 0; m < params.length; m++)
		{
				// The two misc-routed names are skipped because their values live in the misc
				// record.
				if (!params[m].d_sName.equals("CHARACTERISTIC_VELOCITY") &&
						!params[m].d_sName.equals("GAUGE_TEMPERATURE"))
				{
					// Each value is converted into the unit its stored unit type selects, so every
					// parameter written must have a non-null value.
					record.setValue(params[m].d_sName,new Double(
							params[m].d_udValue.getValue(
									fdsUS.getUnit(params[m].d_unitType))));
				}
		}

		// Exactly one record is appended per call.
		recs.add(record);

	}

	public String getTypeDescription() {
		return "Boundary Quantity";
	}

}
