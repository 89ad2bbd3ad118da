/*
 * Turns ISOF records into isosurfaces in the container's list, keeping one isosurface per
 * measurement. An ISOF record whose measurement already has an isosurface adds its values to that
 * isosurface's contours instead of creating a new one.
 */
package eltabex.io.fds.v5.parsers;

import java.util.List;
import java.util.Set;

import org.jscience.physics.units.Unit;

import eltabex.Intl;
import eltabex.domain.measure.Measurement;
import eltabex.domain.output.Isosurface;
import eltabex.io.fds.FDSParseRecord;
import eltabex.io.fds.FDSRecordFormatException;
import eltabex.unitsystem.SIUS;

import melvotra.units.UnitDouble;

public class IsofParser extends AFDS5Parser {

	public IsofParser(FDS5ParsingInfo parsingInfo) {
		super(parsingInfo);
	}

	public void getRecordTypes(Set<String> types) {
		types.add("ISOF");
	}

	public void getUnsupportedFields(String type, Set<String> unsupportedFields) {
	}

	@Override
	public boolean process(FDSParseRecord rec) throws FDSRecordFormatException {

		Measurement measurement = parseQuantity(
												rec, "QUANTITY", null,
												"SPEC_ID", null,
												32,
												Intl.__("ISOF ignored"),
												true, false);
		// A null measurement means the quantity could not be used, and returning false leaves the
		// record unprocessed.
		if (measurement == null) {
			return false;
		}

		Unit unit = SIUS.unit(measurement.getUnitType());

		// VALUE is read in the SI unit of the measurement's unit type, so the contours match the
		// measurement.
		List<UnitDouble> values = rec.getUnitDoubleList("VALUE", unit, false);
		if (values == null) {
			addWarning(rec,
						Intl.__("No values specified for ISOF record."),
						Intl.__("ISOF record ignored"));
			return false;
		}

		Isosurface isof = getContainer().getIsofList().getIso(measurement);	
		if (isof == null) {

			isof = new Isosurface(
								measurement,
								values);

			getContainer().getIsofList().taskAdd(isof).run();
			flagObjectAdded(isof);
		}
		else {

			// Merge the new values into the existing isosurface's contours.
			//
			values.addAll(isof.getContours());
			isof.setContours(values);

			flagObjectAdded(isof);
		}
		
		return true;
	}
}
