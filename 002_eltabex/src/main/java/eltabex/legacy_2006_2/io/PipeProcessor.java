package eltabex.legacy_2006_2.io;

import eltabex.legacy_2006_2.FdsSISystem;
import eltabex.legacy_2006_2.domain.PipeRecord;
import eltabex.legacy_2006_2.melvotra.units.UnitDouble;
import eltabex.legacy_2006_2.melvotra.units.UnitDoubleValueRange;

/** Reads the PIPE record: the sprinkler pipe's delay and pressure. */
public class PipeProcessor extends AFDSRecordProcessor {
	public PipeProcessor(FDSParsingInfo parsingInfo) {
		super(parsingInfo);
	}

	public String getFDSTypeParsed() {
		return "PIPE";
	}

	public boolean process(FDSInputRecord rec) throws FDSRecordFormatException {
		if (!"PIPE".equals(rec.getType()))
			return false;
		try {
			FdsSISystem si = FdsSISystem.getInstance();
			UnitDouble delay = rec.extractDouble("DELAY", si.getTimeUnit(), null,
					(UnitDoubleValueRange) PipeRecord.getValueRange("DELAY"));
			UnitDouble pressure = rec.extractDouble("PRESSURE", si.getPipePressureUnit(), null,
					(UnitDoubleValueRange) PipeRecord.getValueRange("PRESSURE"));
			getContainer().getPipeManager().taskAdd(new PipeRecord(delay, pressure)).run();
			flagPyroTypeAffected(PipeRecord.class);
		} catch (ClassCastException e) {
			throw new FDSRecordFormatException(rec);
		}
		return true;
	}

	public void done() {
	}
}
