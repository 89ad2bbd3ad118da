package eltabex.legacy_2006_2.io;

import eltabex.legacy_2006_2.FdsSISystem;
import eltabex.legacy_2006_2.domain.GasPhaseQuantitiesList;
import eltabex.legacy_2006_2.domain.SlcfRecord;
import eltabex.legacy_2006_2.melvotra.units.UnitDouble;

/** Reads SLCF records: a gas phase quantity on the plane PBX, PBY or PBZ, with VECTOR and DTSAM. */
public class SlcfProcessor extends AFDSRecordProcessor {
	private static final String[] PLANES = { "PBX", "PBY", "PBZ" };

	public SlcfProcessor(FDSParsingInfo parsingInfo) {
		super(parsingInfo);
	}

	public String getFDSTypeParsed() {
		return "SLCF";
	}

	public boolean process(FDSInputRecord rec) throws FDSRecordFormatException {
		if (!"SLCF".equals(rec.getType()))
			return false;
		try {
			FdsSISystem si = FdsSISystem.getInstance();
			String quantity = (String) rec.getValue("QUANTITY");
			if (quantity == null || !new GasPhaseQuantitiesList().contains(quantity))
				throw new FDSRecordFormatException(rec, quantity + " is not a valid Gas Phase Quantity.");
			String plane = null;
			Double pos = null;
			for (String p : PLANES) {
				if (rec.getValue(p) != null) {
					plane = p;
					pos = (Double) rec.getValue(p);
				}
			}
			if (plane == null)
				throw new FDSRecordFormatException(rec, "An SLCF record must specify PBX, PBY or PBZ.");
			boolean vector = rec.extractBoolean("VECTOR", false);
			UnitDouble dtsam = rec.extractDouble("DTSAM", si.getTimeUnit(), null, null);
			SlcfRecord slcf = new SlcfRecord(quantity, plane, new UnitDouble(pos, si.getLengthUnit()), vector, dtsam);
			getContainer().getSlcfList().taskAdd(slcf).run();
			flagPyroTypeAffected(SlcfRecord.class);
		} catch (ClassCastException e) {
			throw new FDSRecordFormatException(rec);
		}
		return true;
	}

	public void done() {
	}
}
