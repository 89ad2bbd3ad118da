package eltabex.legacy_2006_2.domain;

import java.awt.Color;
import java.io.Serializable;
import java.util.Collection;
import java.util.Vector;

import org.jscience.physics.units.Unit;

import eltabex.legacy_2006_2.FdsSISystem;
import eltabex.legacy_2006_2.PyroMod;
import eltabex.legacy_2006_2.UnitPoint3D;
import eltabex.legacy_2006_2.domain.dependencies.IPyroDependedOn;
import eltabex.legacy_2006_2.io.FDSInputRecord;
import eltabex.legacy_2006_2.melvotra.gui.ADomainObject;
import eltabex.legacy_2006_2.melvotra.units.UnitDouble;

/**
 * A smoke detector (FDS 4 SMOD): its location, the obscuration at which it activates and its
 * model: type 0 a single characteristic length, type 1 the four alpha/beta coefficients.
 */
public class SmodRecord extends ADomainObject<PyroMod> implements Serializable, DisplayablePointObject, IFDSRenderable,
		IPyroDependedOn {
	static final long serialVersionUID = 1L;

	private String d_label;
	private UnitPoint3D d_location;
	private UnitDouble d_length;
	private UnitDouble d_cAlphaC, d_cBetaC, d_cAlphaE, d_cBetaE;
	private UnitDouble d_obscuration;
	private int d_type;

	/** A detector named SD1, SD2 ... as the first free name in the list. */
	public SmodRecord(SmodList list) {
		int i = 1;
		while (list.contains("SD" + i))
			i++;
		d_label = "SD" + i;
	}

	public String getUniqueID() { return d_label; }
	public Object getUniqueTypeKey() { return SmodRecord.class; }
	public void setLabel(String label) { d_label = label; }
	public UnitPoint3D getLocation() { return d_location; }
	public void setLocation(UnitPoint3D location) { d_location = location; }
	public UnitDouble getLength() { return d_length; }
	public void setHLength(UnitDouble length) { d_length = length; }
	public UnitDouble getCAlphaC() { return d_cAlphaC; }
	public void setCAlphaC(UnitDouble v) { d_cAlphaC = v; }
	public UnitDouble getCBetaC() { return d_cBetaC; }
	public void setCBetaC(UnitDouble v) { d_cBetaC = v; }
	public UnitDouble getCAlphaE() { return d_cAlphaE; }
	public void setCAlphaE(UnitDouble v) { d_cAlphaE = v; }
	public UnitDouble getCBetaE() { return d_cBetaE; }
	public void setCBetaE(UnitDouble v) { d_cBetaE = v; }
	public UnitDouble getObscuration() { return d_obscuration; }
	public void setObscuration(UnitDouble v) { d_obscuration = v; }
	public int getType() { return d_type; }
	public void setType(int type) { d_type = type; }
	public Color getColor() { return Color.GRAY; }
	public int getPointSize() { return 5; }

	public String getFDSType() {
		return "SMOD";
	}

	public String getTypeDescription() {
		return "Smoke Detector";
	}

	public void getInputRecords(Collection<FDSInputRecord> recs) {
		FdsSISystem si = FdsSISystem.getInstance();
		Unit lu = si.getLengthUnit();
		FDSInputRecord rec = new FDSInputRecord();
		rec.setType("SMOD");
		rec.setValue("LABEL", d_label);
		if (d_location != null) {
			Vector<Double> xyz = new Vector<Double>(3);
			xyz.add(d_location.x(lu));
			xyz.add(d_location.y(lu));
			xyz.add(d_location.z(lu));
			rec.setValue("XYZ", xyz);
		}
		if (d_length != null)
			rec.setValue("LENGTH", d_length.getValue(lu));
		if (d_type == 1) {
			rec.setValue("ALPHA_C", d_cAlphaC.getValueNoUnit());
			rec.setValue("BETA_C", d_cBetaC.getValueNoUnit());
			rec.setValue("ALPHA_E", d_cAlphaE.getValueNoUnit());
			rec.setValue("BETA_E", d_cBetaE.getValueNoUnit());
		}
		if (d_obscuration != null)
			rec.setValue("ACTIVATION_OBSCURATION", d_obscuration.getValue(si.getObscurationUnit()));
		recs.add(rec);
	}

	public boolean equals(Object obj) {
		return obj instanceof SmodRecord && d_label.equals(((SmodRecord) obj).d_label);
	}

	public int hashCode() {
		return d_label.hashCode();
	}
}
