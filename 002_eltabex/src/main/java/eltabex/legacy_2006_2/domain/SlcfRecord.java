package eltabex.legacy_2006_2.domain;

import java.io.Serializable;
import java.util.Collection;

import eltabex.legacy_2006_2.FdsSISystem;
import eltabex.legacy_2006_2.PyroMod;
import eltabex.legacy_2006_2.io.FDSInputRecord;
import eltabex.legacy_2006_2.melvotra.gui.ADomainObject;
import eltabex.legacy_2006_2.melvotra.units.UnitDouble;

/** A slice output (FDS 4 SLCF): a gas phase quantity on the plane PBX, PBY or PBZ = value. */
public class SlcfRecord extends ADomainObject<PyroMod> implements Serializable, IFDSRenderable, IPyroObject {
	static final long serialVersionUID = 1L;

	private String d_quantity;
	private String d_plane;
	private UnitDouble d_value;
	private boolean d_useVector;
	private UnitDouble d_dtsam;

	public SlcfRecord(String quantity, String plane, UnitDouble value, boolean useVector, UnitDouble dtsam) {
		d_quantity = quantity;
		d_plane = plane;
		d_value = value;
		d_useVector = useVector;
		d_dtsam = dtsam;
	}

	public String getGasPhaseQuantity() { return d_quantity; }
	public String getPlane() { return d_plane; }
	public UnitDouble getValue() { return d_value; }
	public boolean getUseVector() { return d_useVector; }
	public UnitDouble getDtsam() { return d_dtsam; }

	/** The quantity, plane and position that tell slices apart. */
	String getKey() {
		return d_quantity + "," + d_plane + "," + d_value.getValueNoUnit() + "," + d_useVector;
	}

	public String getFDSType() {
		return "SLCF";
	}

	public String getTypeDescription() {
		return "Slice";
	}

	public void getInputRecords(Collection<FDSInputRecord> recs) {
		FdsSISystem si = FdsSISystem.getInstance();
		FDSInputRecord rec = new FDSInputRecord();
		rec.setType("SLCF");
		rec.setValue("QUANTITY", d_quantity);
		rec.setValue(d_plane, d_value.getValue(si.getLengthUnit()));
		if (d_useVector)
			rec.setValue("VECTOR", Boolean.TRUE);
		if (d_dtsam != null)
			rec.setValue("DTSAM", d_dtsam.getValue(si.getTimeUnit()));
		recs.add(rec);
	}

	public boolean equals(Object obj) {
		return obj instanceof SlcfRecord && getKey().equals(((SlcfRecord) obj).getKey());
	}

	public int hashCode() {
		return getKey().hashCode();
	}
}
