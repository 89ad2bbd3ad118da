package eltabex.legacy_2006_2.io;

import org.jscience.physics.units.Unit;

import eltabex.legacy_2006_2.FdsSISystem;
import eltabex.legacy_2006_2.PyroMod;
import eltabex.legacy_2006_2.melvotra.units.UnitDoubleValueRange;

/** Reads the TIME record: the end time (TWFIN), the first time step (DT) and SYNCHRONIZE. */
public class TimeProcessor extends AFDSRecordProcessor {
	public TimeProcessor(FDSParsingInfo parsingInfo) {
		super(parsingInfo);
	}

	public String getFDSTypeParsed() {
		return "TIME";
	}

	public boolean process(FDSInputRecord rec) throws FDSRecordFormatException {
		if (!"TIME".equals(rec.getType()))
			return false;
		try {
			Unit t = FdsSISystem.getInstance().getTimeUnit();
			PyroMod.TimeRecord time = getContainer().getTimeManager().getTimeRecord();
			time.setSimulationStopTime(rec.extractDouble("TWFIN", t, time.getSimulationStopTime(),
					(UnitDoubleValueRange) PyroMod.TimeRecord.getValueRange("TWFIN")));
			time.setInitialTimeStep(rec.extractDouble("DT", t, time.getInitialTimeStep(),
					(UnitDoubleValueRange) PyroMod.TimeRecord.getValueRange("DT")));
			time.setSyncFlag(rec.extractBoolean("SYNCHRONIZE", time.getSyncFlag()));
			flagPyroTypeAffected(PyroMod.TimeRecord.class);
		} catch (ClassCastException e) {
			throw new FDSRecordFormatException(rec);
		}
		return true;
	}

	public void done() {
	}
}
