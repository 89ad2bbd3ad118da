package eltabex.legacy_2006_2.io;

import java.util.Vector;

import org.jscience.physics.units.Unit;

import eltabex.legacy_2006_2.FdsSISystem;
import eltabex.legacy_2006_2.UnitBox3D;
import eltabex.legacy_2006_2.UnitPoint3D;
import eltabex.legacy_2006_2.domain.ThcpRecord;
import eltabex.legacy_2006_2.melvotra.units.UnitDouble;
import eltabex.legacy_2006_2.melvotra.units.UnitDoubleValueRange;

/**
 * Reads THCP records: a gas phase quantity measured at a point (XYZ), or integrated over a box
 * (XB, e.g. HRR or VOLUME FLOW), with an optional LABEL and DTSAM.
 */
public class ThcpProcessor extends AFDSRecordProcessor {
	private int d_nextNum = 1;

	public ThcpProcessor(FDSParsingInfo parsingInfo) {
		super(parsingInfo);
	}

	public String getFDSTypeParsed() {
		return "THCP";
	}

	private static double d(Vector v, int index) {
		return ((Double) v.get(index)).doubleValue();
	}

	public boolean process(FDSInputRecord rec) throws FDSRecordFormatException {
		if (!"THCP".equals(rec.getType()))
			return false;
		try {
			FdsSISystem si = FdsSISystem.getInstance();
			Unit lu = si.getLengthUnit();
			String quantity = (String) rec.getValue("QUANTITY");
			if (quantity == null)
				throw new FDSRecordFormatException(rec, "A THCP record must specify a QUANTITY.");
			Vector xyz = (Vector) rec.getValue("XYZ");
			Vector xb = (Vector) rec.getValue("XB");
			UnitBox3D box = null;
			UnitPoint3D loc;
			if (xyz != null)
				loc = new UnitPoint3D(d(xyz, 0), d(xyz, 1), d(xyz, 2), lu);
			else if (xb != null) {
				box = new UnitBox3D(new UnitDouble(d(xb, 0), lu), new UnitDouble(d(xb, 1), lu), new UnitDouble(d(xb, 2), lu),
						new UnitDouble(d(xb, 3), lu), new UnitDouble(d(xb, 4), lu), new UnitDouble(d(xb, 5), lu));
				loc = new UnitPoint3D((d(xb, 0) + d(xb, 1)) / 2, (d(xb, 2) + d(xb, 3)) / 2, (d(xb, 4) + d(xb, 5)) / 2, lu);
			} else
				throw new FDSRecordFormatException(rec, "A THCP record must specify XYZ or XB.");
			String label = (String) rec.getValue("LABEL");
			if (label == null)
				label = "THCP" + d_nextNum++;
			UnitDouble dtsam = rec.extractDouble("DTSAM", si.getTimeUnit(), null,
					(UnitDoubleValueRange) ThcpRecord.getValueRange("DTSAM"));
			ThcpRecord thcp = new ThcpRecord(loc, quantity, label, dtsam);
			thcp.d_xb = box;
			if (getContainer().getThcpList().containsDuplicate(thcp))
				return true;
			makeUnique(thcp, ThcpRecord.class);
			getContainer().getThcpList().taskAdd(thcp).run();
			flagPyroTypeAffected(ThcpRecord.class);
		} catch (ClassCastException e) {
			throw new FDSRecordFormatException(rec);
		} catch (ArrayIndexOutOfBoundsException e) {
			throw new FDSRecordFormatException(rec);
		}
		return true;
	}

	public void done() {
	}
}
