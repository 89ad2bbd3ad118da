package eltabex.io.fds.v5.parsers;

import java.util.LinkedHashSet;
import java.util.Set;

import eltabex.Intl;
import eltabex.domain.measure.Measurement;
import eltabex.domain.measure.Measurements;
import eltabex.domain.output.Boundaries;
import eltabex.io.fds.FDSParseRecord;
import eltabex.io.fds.FDSRecordFormatException;

/**
 * Adds the quantity of each BNDF record to the model's boundary output. A PROP named by PROP_ID
 * gives the characteristic velocity of the pressure coefficient or the gauge temperature of the
 * gauge heat flux.
 */
public class BoundaryParser extends AFDS5Parser {

	private final PropParser d_propParser;

	public BoundaryParser(FDS5ParsingInfo parsingInfo, PropParser propParser) {
		super(parsingInfo);
		d_propParser = propParser;
	}

	public void getRecordTypes(Set<String> types) {
		types.add("BNDF");
	}

	public void getUnsupportedFields(String type, Set<String> unsupportedFields) {
	}

	@Override
	public boolean process(FDSParseRecord rec) throws FDSRecordFormatException {

		Measurement measurement = parseQuantity(rec, "QUANTITY", "PART_ID", "SPEC_ID", null, 16,
												Intl.__("BNDF ignored"), true, false);
		if (measurement == null) {
			return false;
		}

		Boundaries bndf = getContainer().getBoundaryOutput();
		Set<Measurement> msrs = new LinkedHashSet<Measurement>(bndf.getMeasurements());
		msrs.add(measurement);
		bndf.setMeasurements(msrs);

		String propID = rec.getString("PROP_ID");
		if (propID != null) {
			FDSParseRecord propRec = d_propParser.getProp(propID);
			if (propRec == null) {
				addWarning(rec, String.format(Intl.__("Could not find %s."), propID), Intl.__("Using default values."));
			}
			else if (measurement.equals(Measurements.PRESSURE_COEFFICIENT)) {
				bndf.setPressCoeffCharVel(propRec.getUnitDouble("CHARACTERISTIC_VELOCITY", true));
			}
			else if (measurement.equals(Measurements.GAUGE_HEAT_FLUX)) {
				bndf.setGaugeTemperature(propRec.getUnitDouble("GAUGE_TEMPERATURE", true));
			}
		}

		flagObjectAdded(bndf);
		return true;
	}
}
