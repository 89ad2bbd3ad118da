package eltabex.legacy_2006_2.domain;

import java.io.Serializable;
import java.util.Collection;
import java.util.List;
import java.util.Vector;

import eltabex.legacy_2006_2.FdsSISystem;
import eltabex.legacy_2006_2.PyroMod;
import eltabex.legacy_2006_2.io.FDSInputRecord;
import eltabex.legacy_2006_2.melvotra.gui.ADomainObject;
import eltabex.legacy_2006_2.melvotra.units.UnitDouble;

/** An isosurface output (FDS 4 ISOF): a gas phase quantity and the values drawn. */
public class IsofRecord extends ADomainObject<PyroMod> implements Serializable, IFDSRenderable, IPyroObject {
	static final long serialVersionUID = 1L;

	private Vector<UnitDouble> d_values;
	private String d_quantity;
	private UnitDouble d_dtsam;

	public IsofRecord(Vector<UnitDouble> values, String quantity, UnitDouble dtsam) {
		d_values = values;
		d_quantity = quantity;
		d_dtsam = dtsam;
	}

	public List<UnitDouble> getValues() { return d_values; }
	public String getGasPhaseQuantity() { return d_quantity; }
	public UnitDouble getDtsam() { return d_dtsam; }

	public String getFDSType() {
		return "ISOF";
	}

	public String getTypeDescription() {
		return "Isosurface";
	}

	public void getInputRecords(Collection<FDSInputRecord> recs) {
		FDSInputRecord rec = new FDSInputRecord();
		rec.setType("ISOF");
		rec.setValue("QUANTITY", d_quantity);
		for (int m = 0; m < d_values.size(); m++)
			rec.setValue("VALUE(" + (m + 1) + ")", d_values.get(m).getValueNoUnit());
		if (d_dtsam != null)
			rec.setValue("DTSAM", d_dtsam.getValue(FdsSISystem.getInstance().getTimeUnit()));
		recs.add(rec);
	}

	public boolean equals(Object obj) {
		if (!(obj instanceof IsofRecord))
			return false;
		IsofRecord r = (IsofRecord) obj;
		return d_quantity.equals(r.d_quantity) && d_values.equals(r.d_values)
				&& (d_dtsam == null ? r.d_dtsam == null : d_dtsam.equals(r.d_dtsam));
	}

	public int hashCode() {
		return d_quantity.hashCode();
	}
}
