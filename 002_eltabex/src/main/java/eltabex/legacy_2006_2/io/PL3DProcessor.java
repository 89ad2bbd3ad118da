package eltabex.legacy_2006_2.io;

import java.util.Vector;

import eltabex.legacy_2006_2.FdsSISystem;
import eltabex.legacy_2006_2.UnitSystem;
import eltabex.legacy_2006_2.domain.GasPhaseQuantitiesList;
import eltabex.legacy_2006_2.domain.PL3DManager;
import eltabex.legacy_2006_2.domain.PL3DRecord;
import eltabex.legacy_2006_2.melvotra.units.UnitDouble;
import eltabex.legacy_2006_2.melvotra.units.UnitDoubleValueRange;

/**
 * Processes FDS PL3D records.
 *
 */
public class PL3DProcessor extends AFDSRecordProcessor {
	
	
	/**
	 * @param parsingInfo
	 */
	public PL3DProcessor(FDSParsingInfo parsingInfo) {
		
		super(parsingInfo);
		
	}


	/**
	 * Name: getFDSTypeParsed<br>
	 * Description: This returns which type of record this processor parses.
	 * Parameters: None.<br>
	 * PreCond: None.<br>
	 * PostCond: None.<br>
	 * Returns: String, one of the FDS prefixes that
	 * AFDSRecordProcessor.process can handle.
	 * 
	 * @see eltabex.legacy_2006_2.io.AFDSRecordProcessor#getFDSTypeParsed()
	 */
	@Override
	public String getFDSTypeParsed() {
		
		return "PL3D";
		
	}

	
	/**
	 * Name: process<br>
	 * Description: This processes a single PL3D record
	 * Parameters: FDSInputRecord rec, the PL3D record
	 * PreCond: None.
	 * PostCond: A FDSRecordFormatException is thrown if the record is
	 * malformed.
	 * Returns: boolean, whether this record was handled.
	 * 
	 * @see eltabex.legacy_2006_2.io.AFDSRecordProcessor#process(eltabex.legacy_2006_2.io.FDSInputRecord)
	 * @see eltabex.legacy_2006_2.domain.PL3DRecord
	 * @see eltabex.legacy_2006_2.io.FDSInputRecord
	 */
	@Override
	public boolean process(FDSInputRecord rec) throws FDSRecordFormatException {
		
		boolean err = false;
		FDSRecordFormatException caughtExc = null;
		
		// Returning false lets other processors claim the record.
		if(!"PL3D".equals(rec.getType()))
			return false;
		
		try {
			
			GasPhaseQuantitiesList phases = new GasPhaseQuantitiesList();
			// QUANTITIES may be a single String or a list; any other type is rejected. That throw
			// is caught below and rethrown with its message intact.
			final Object quantitiesObj = rec.getValue("QUANTITIES");
			Vector quantities;
			if(quantitiesObj != null) {
				if(quantitiesObj instanceof Vector)
					quantities = (Vector)quantitiesObj;
				else if(quantitiesObj instanceof String) {
					quantities = new Vector();
					quantities.add(quantitiesObj);
				} else
					throw new FDSRecordFormatException(rec, "QUANTITIES must be a list containing only Strings.");
			} else quantities = new Vector();
			String[] quantitiesOverrides = new String[5];
			for(int m = 0; m < quantitiesOverrides.length; m++) {
				quantitiesOverrides[m] = null;
			} // m
			int numQuanOR = 0;
			// QUANTITIES(1) to QUANTITIES(5) are 1-based and fill slots 0 to 4. Each value must be
			// a known gas phase quantity.
			for(int m = 1; m <= 5; m++) {
				final String value = (String)rec.getValue("QUANTITIES("+m+")");
				if(value != null) {
					if(!phases.contains(value)) {
						throw new FDSRecordFormatException(rec, value+" is not a valid Gas Phase Quantity.");
					}
					quantitiesOverrides[m-1] = value;
					numQuanOR++;
				}
			} // m
			if(quantities == null) {
				PL3DRecord temp = new PL3DRecord(null);
				String[] defaults = temp.getQuantities();
				quantities = new Vector(5);
				for(int m = 0; m < defaults.length; m++) {
					quantities.add(defaults[m]);
				} // m
			}
			// There are at most five slots. A QUANTITIES list longer than five overflows this
			// array and ends as a generic format exception.
			String[] quantitiesS = new String[5];
			for(int m = 0; m < quantitiesS.length; m++) {
				quantitiesS[m] = null;
			}
			for(int m = 0; m < quantities.size(); m++) {
				final String quan = (String)quantities.get(m);
				if(!phases.contains(quan)) {
					throw new FDSRecordFormatException(rec, quan+" is not a valid Gas Phase Quantity.");
				}
				quantitiesS[m] = quan;
			} // m
			// Indexed overrides win over list entries in the same slot. For example,
			// QUANTITIES='A','B' with QUANTITIES(2)='C' gives A, C.
			for(int m = 0; m < quantitiesOverrides.length; m++) {
				final String quantityOverride = quantitiesOverrides[m];
				if(quantityOverride != null) {
					quantitiesS[m] = quantityOverride;
				}
			}
			int numQuans = 0;
			for(int m = 0; m < quantitiesS.length; m++) {
				final String quan = quantitiesS[m];
				if(quan != null) {
					numQuans++;
				}
			}
			PL3DRecord pl3dRecord = new PL3DRecord(null);
			pl3dRecord.setEnabled(true); // Set regardless of whether extracted.
			// Empty slots are skipped, so QUANTITIES='A' with only QUANTITIES(4)='D' yields A, D.
			// When no slot is set, PL3DRecord keeps the quantities its constructor gives it.
			if(numQuans > 0) {
				pl3dRecord.clearQuantities();
				for(int m = 0; m < quantitiesS.length; m++) {
					final String quan = quantitiesS[m];
					if(quan != null) {
						pl3dRecord.addQuantity(quan);
					}
				}
			}
			
			// DTSAM.
			UnitSystem si = FdsSISystem.getInstance();
			// DTSAM is read in the SI time unit, is null when absent, and is checked against
			// PL3DRecord's range.
			UnitDouble dtsam =
				rec.extractDouble("DTSAM", si.getTimeUnit(), (UnitDouble)null,
					(UnitDoubleValueRange)PL3DRecord.getValueRange("DTSAM"));
			pl3dRecord.setDTSam(dtsam);
			
			// WRITE_XYZ
			Boolean writeXYZ = (Boolean)rec.getValue("WRITE_XYZ");
			if(writeXYZ != null) {
				pl3dRecord.setWriteXYZ(writeXYZ.booleanValue());
			}
			
			// Remove and add.
			PL3DManager pm = getContainer().getPL3DManager();
			// The manager's current record and the new one are passed together, so each PL3D
			// record read takes the current one's place.
			pm.taskRemove(pm.getPL3DRecord(), pl3dRecord).run();
			
			
			flagPyroTypeAffected(PL3DRecord.class);
		} // try
		catch(ClassCastException e) { err = true; }
		catch(FDSRecordFormatException e) { err = true; caughtExc = e; }
		catch(Exception e) { err = true; }
		// A caught format exception is rethrown as is; every other failure becomes a generic
		// format exception for this record.
		if(err) {
			if(caughtExc != null)
				throw caughtExc;
			throw new FDSRecordFormatException(rec);
		}
		return true;
		
	}

	
	/**
	 * Name: done<br>
	 * Description: Nothing to reset for this processor.
	 * Parameters: None.<br>
	 * PreCond: None.<br>
	 * PostCond: None.<br>
	 * Returns: None.<br>
	 * 
	 * @see eltabex.legacy_2006_2.io.AFDSRecordProcessor#done()
	 */
	@Override
	public void done() { }


}
