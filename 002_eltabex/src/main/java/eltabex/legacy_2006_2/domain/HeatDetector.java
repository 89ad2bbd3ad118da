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

/** A heat detector (FDS 4 HEAT record): a location, its RTI and activation temperature. */
public class HeatDetector extends ADomainObject<PyroMod> implements Serializable, DisplayablePointObject, IFDSRenderable,
		IPyroDependedOn, UniqueElement {
	static final long serialVersionUID = 1L;

	private UnitPoint3D d_location;
	private UnitDouble d_rti;
	private UnitDouble d_activationTemp;
	private String d_label;

	public HeatDetector(UnitPoint3D location, UnitDouble rti, UnitDouble activationTemp, String label) {
		d_location = location;
		d_rti = rti;
		d_activationTemp = activationTemp;
		d_label = label;
	}

	public UnitPoint3D getLocation() { return d_location; }
	public UnitDouble getRTI() { return d_rti; }
	public UnitDouble getActivationTemp() { return d_activationTemp; }
	public String getUniqueID() { return d_label; }
	public Object getUniqueTypeKey() { return HeatDetector.class; }
	public Color getColor() { return Color.RED; }
	public int getPointSize() { return 5; }
	public String getTypeDescription() { return "Heat Detector"; }
	public String getFDSType() { return "HEAT"; }

	public void getInputRecords(Collection<FDSInputRecord> recs) {
		FdsSISystem si = FdsSISystem.getInstance();
		Unit lu = si.getLengthUnit();
		FDSInputRecord rec = new FDSInputRecord();
		rec.setType("HEAT");
		Vector<Double> xyz = new Vector<Double>(3);
		xyz.add(d_location.x(lu));
		xyz.add(d_location.y(lu));
		xyz.add(d_location.z(lu));
		rec.setValue("XYZ", xyz);
		rec.setValue("RTI", d_rti.getValue(si.getRtiUnit()));
		rec.setValue("ACTIVATION_TEMPERATURE", d_activationTemp.getValue(si.getTempUnit()));
		rec.setValue("LABEL", d_label);
		recs.add(rec);
	}

	public boolean equals(Object obj) {
		if (!(obj instanceof HeatDetector))
			return false;
		HeatDetector h = (HeatDetector) obj;
		return d_location.equals(h.d_location) && d_rti.equals(h.d_rti) && d_activationTemp.equals(h.d_activationTemp)
				&& d_label.equals(h.d_label);
	}

	public int hashCode() {
		return d_label.hashCode();
	}

	public String toString() {
		return d_label;
	}
}
