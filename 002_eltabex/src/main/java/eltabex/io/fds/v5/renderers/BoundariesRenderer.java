/*
 * Turns a Boundaries object into one BNDF record per measurement, plus at most one PROP record.
 * The PROP record is built when pressure coefficient or gauge heat flux is measured. It holds the
 * characteristic velocity and gauge temperature where these are set, and is dropped if neither
 * value landed. A BNDF record links to the PROP record only when the value for its own measurement
 * was written. The PROP record is rendered after all BNDF records.
 */
package eltabex.io.fds.v5.renderers;

import java.util.Set;

import eltabex.domain.IPyroObject;
import eltabex.domain.measure.Measurement;
import eltabex.domain.measure.Measurements;
import eltabex.domain.output.Boundaries;
import eltabex.io.fds.FDSRenderRecord;
import eltabex.io.fds.IFDSRecordRenderer;
import eltabex.io.fds.v5.FDS5Const;
import eltabex.io.fds.v5.MeasurementMap;

public class BoundariesRenderer extends AFDS5Renderer {
	private final MeasurementMap		d_measurementMap;
	private final FDSNameMap			d_nameMap;
	
	public BoundariesRenderer(MeasurementMap mmap, FDSNameMap nameMap) {
		d_measurementMap = mmap;
		d_nameMap = nameMap;
	}
	
	@Override
	public void getPyroTypes(Set<Class<? extends IPyroObject>> types) {
		types.add(Boundaries.class);
	}	
	
	@Override
	public boolean render(IFDSRecordRenderer props, IPyroObject b) {
		Boundaries obj = (Boundaries) b;
		
		boolean pressCoeffWritten = false;
		boolean gaugeTempWritten = false;
		FDSRenderRecord propRec = null;
		String propName = null;

		/* NB: propRec gets created if *either of* these measurements is active.  It is then populated on a per-variable basis. */
		if (obj.getMeasurements().contains(Measurements.PRESSURE_COEFFICIENT) 
				|| obj.getMeasurements().contains(Measurements.GAUGE_HEAT_FLUX)) {
			propRec = FDS5Const.newRenderRecord("PROP");
			
			/* CHARACTERISTIC_VELOCITY -- only used with pressure coeff measurements*/
			if (obj.getMeasurements().contains(Measurements.PRESSURE_COEFFICIENT)) {				
				if (obj.getPressCoeffCharVel() != null) {
					propRec.setValue("CHARACTERISTIC_VELOCITY", obj.getPressCoeffCharVel(), false);	
					// The flag is read back from the record instead of being assumed true, so
					// PROP_ID is linked only when the key really holds a value.
					pressCoeffWritten = propRec.contains("CHARACTERISTIC_VELOCITY");
				}
			}
			
			/* GAUGE_TEMPERATURE -- only used with gauge heat flux measurements */
			if (obj.getMeasurements().contains(Measurements.GAUGE_HEAT_FLUX)) {
				if (obj.getGaugeTemperature() != null) {
					propRec.setValue("GAUGE_TEMPERATURE", obj.getGaugeTemperature(), false);
					gaugeTempWritten = propRec.contains("GAUGE_TEMPERATURE");
				}
			}
			
			
			if (propRec.empty()) {
				propRec = null; /* propName stays null, too, so variables render without links to ghost objects. */
			} else {
				// An ID is generated only for a PROP record that will actually be emitted.
				propName = d_nameMap.generateName("PROP", "BNDF_PROP");
				propRec.setValue("ID", propName);
			}		
		}		
		
		for (Measurement m : obj.getMeasurements()) {
			FDSRenderRecord record = FDS5Const.newRenderRecord("BNDF");
			d_measurementMap.renderMeasurement(record, "QUANTITY", "PART_ID", "SPEC_ID", null, m);
			
			if (propRec != null) {
				// If both measurements are present but only the gauge temperature is set, only the
				// GAUGE_HEAT_FLUX record gets PROP_ID.
				if ((m.equals(Measurements.PRESSURE_COEFFICIENT) && pressCoeffWritten) 
						|| ((m.equals(Measurements.GAUGE_HEAT_FLUX) && gaugeTempWritten))) record.setValue("PROP_ID", propName);
			}		
			
			props.render(record, obj);
		}
		
		if (propRec != null) props.render(propRec, obj);
				
		// Returns true exactly when at least one BNDF record was rendered, that is, when the
		// measurement set is not empty.
		return !obj.getMeasurements().isEmpty();
	}
}
