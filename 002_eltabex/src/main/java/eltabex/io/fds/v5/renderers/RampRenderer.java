package eltabex.io.fds.v5.renderers;

import java.util.Map;

import org.jscience.physics.units.Unit;

import eltabex.domain.Ramp;
import eltabex.io.fds.FDSRenderRecord;
import eltabex.io.fds.IFDSRecordRenderer;
import eltabex.io.fds.v5.FDS5Const;
import eltabex.unitsystem.SIUS;

public class RampRenderer
{
	/**
	 * Renders a series of Ramp objects to FDS.
	 * @param props the rendering session properties
	 * @param ramps the ramps to render, keyed by ID
	 * @return true iff something rendered
	 */
	public static boolean render(IFDSRecordRenderer props, Map<String, Ramp> ramps)
	{
		// True if at least one ramp wrote a record; an empty map, or ramps that all have no
		// entries, give false.
		boolean rendered = false;
		for (Map.Entry<String, Ramp> entry : ramps.entrySet())
		{
			if (render(props, entry.getKey(), entry.getValue()))
				rendered = true;
		}
		return rendered;
	}
	
	/**
	 * Render a single Ramp with a specified namespace "ID"
	 * @param props
	 * @param id
	 * @param obj
	 * @return true iff the ramp has any records
	 */
	public static boolean render(IFDSRecordRenderer props, String id, Ramp obj)
	{
		// Convert values to SI units.
		Unit tUnit = SIUS.unit(obj.getTUnitType());
		Unit fUnit = SIUS.unit(obj.getFUnitType());
		
		// One RAMP record per entry, all carrying the same ID, with T and F converted to SI units
		// first.
		for (Ramp.Entry entry : obj.getRecords())
		{
			FDSRenderRecord rec = FDS5Const.newRenderRecord("RAMP");
			rec.setValue("ID", id);
			rec.setValue("T", entry.t.getValue(tUnit));
			rec.setValue("F", entry.f.getValue(fUnit));
			props.render(rec, null); // no owning domain object: this is a sub-object
		}
		// A ramp with no entries writes nothing and reports false.
		return !obj.getRecords().isEmpty();
	}
	
	/**
	 * Create a ramp ID for a given "owner" object's resolved ID (should not be null)
	 * and a property qualifier (i.e., "EMISSION" or "TEMPERATURE_DEPTH").
	 * @param nameMap
	 * @param ownerID
	 * @param fieldName
	 * @return the generated ID
	 */
	public static String createID(FDSNameMap nameMap, String ownerID, String fieldName)
	{
		// Owner ID and field name joined by an underscore, e.g. "BURNER" and "EMISSION" give
		// "BURNER_EMISSION"; the name map decides the final ID.
		String baseName = ownerID+"_"+fieldName;
		String id = nameMap.generateName("RAMP", baseName);
		return id;
	}
}
