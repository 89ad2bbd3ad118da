package eltabex.legacy_2006_2.domain;

import java.io.Serializable;
import java.util.Collection;
import java.util.Hashtable;
import java.util.LinkedHashMap;
import java.util.Map;

import eltabex.legacy_2006_2.AbstractUnitSystem;
import eltabex.legacy_2006_2.FdsSISystem;
import eltabex.legacy_2006_2.PyroMod;
import eltabex.legacy_2006_2.domain.dependencies.IPyroDependedOn;
import eltabex.legacy_2006_2.events.PyroDomainEvent;
import eltabex.legacy_2006_2.events.ReactionDomainEvent;
import eltabex.legacy_2006_2.io.FDSInputRecord;
import eltabex.legacy_2006_2.melvotra.gui.ADomainObject;
import eltabex.legacy_2006_2.melvotra.units.UnitDouble;
import eltabex.legacy_2006_2.melvotra.units.UnitDoubleValueRange;

/**
 * A reaction of the 2006 model (an FDS 4 REAC record): its ID and the values of the REAC keywords
 * it sets, as UnitDoubles. Unset keywords take the FDS 4 defaults (propane).
 */
public class Reaction extends ADomainObject<PyroMod> implements Serializable, Cloneable, IPyroDependedOn {
	static final long serialVersionUID = 1L;

	/** What a keyword holds: the type it is read as, its unit type, default and allowed range. */
	public static class ValueInfo {
		public final Class<?> d_fdsParsingDataType;
		public final int d_unitType;
		public final UnitDouble d_defaultValue;
		public final UnitDoubleValueRange d_valueRange;

		ValueInfo(int unitType, Double def) {
			d_fdsParsingDataType = Double.class;
			d_unitType = unitType;
			d_defaultValue = def == null ? null : new UnitDouble(def, FdsSISystem.getInstance().getUnit(unitType));
			d_valueRange = UnitDoubleValueRange.createCheckedMin(0.0, FdsSISystem.getInstance().getUnit(unitType), true);
		}
	}

	private static final Map<String, ValueInfo> s_values = new LinkedHashMap<String, ValueInfo>();
	static {
		s_values.put("MW_FUEL", new ValueInfo(AbstractUnitSystem.MOLECULAR_WEIGHT, 44.0));
		s_values.put("NU_O2", new ValueInfo(AbstractUnitSystem.UNITLESS, 5.0));
		s_values.put("NU_CO2", new ValueInfo(AbstractUnitSystem.UNITLESS, 3.0));
		s_values.put("NU_H2O", new ValueInfo(AbstractUnitSystem.UNITLESS, 4.0));
		s_values.put("NU_FUEL", new ValueInfo(AbstractUnitSystem.UNITLESS, 1.0));
		s_values.put("EPUMO2", new ValueInfo(AbstractUnitSystem.SPECIFIC_ENERGY, 13100.0));
		s_values.put("Y_F_INLET", new ValueInfo(AbstractUnitSystem.UNITLESS, 1.0));
		s_values.put("Y_O2_INFTY", new ValueInfo(AbstractUnitSystem.UNITLESS, 0.23));
		s_values.put("FUEL_N2", new ValueInfo(AbstractUnitSystem.UNITLESS, 0.0));
		s_values.put("SOOT_YIELD", new ValueInfo(AbstractUnitSystem.UNITLESS, 0.01));
		s_values.put("CO_YIELD", new ValueInfo(AbstractUnitSystem.UNITLESS, 0.0));
		s_values.put("RADIATIVE_FRACTION", new ValueInfo(AbstractUnitSystem.UNITLESS, 0.35));
		s_values.put("X_O2_LL", new ValueInfo(AbstractUnitSystem.UNITLESS, 0.15));
		s_values.put("CRITICAL_FLAME_TEMPERATURE", new ValueInfo(AbstractUnitSystem.TEMPERATURE, 1427.0));
		s_values.put("MASS_EXTINCTION_COEFFICIENT", new ValueInfo(AbstractUnitSystem.VISIBILITY, 7600.0));
		s_values.put("VISIBILITY_FACTOR", new ValueInfo(AbstractUnitSystem.UNITLESS, 3.0));
		s_values.put("MAXIMUM_VISIBILITY", new ValueInfo(AbstractUnitSystem.LENGTH, 30.0));
	}

	private String d_name;
	private Hashtable<String, Object> d_values = new Hashtable<String, Object>();

	public Reaction(String name) {
		d_name = name;
	}

	/** The REAC keywords besides ID. */
	public static String[] getOptionalKeys() {
		return s_values.keySet().toArray(new String[s_values.size()]);
	}

	public static ValueInfo getValueInfo(String key) {
		return s_values.get(key);
	}

	public String getName() { return d_name; }
	public String getUniqueID() { return d_name; }
	public Object getUniqueTypeKey() { return Reaction.class; }

	public Object getValue(String key) {
		return d_values.get(key);
	}

	public void setValue(String key, Object value) {
		if (value == null)
			d_values.remove(key);
		else
			d_values.put(key, value);
		fireDomainEvent(new ReactionDomainEvent(this, PyroDomainEvent.OBJECT_CHANGED));
	}

	public boolean isDefined(String key) {
		return d_values.containsKey(key);
	}

	public String getFDSType() {
		return "REAC";
	}

	public String getTypeDescription() {
		return "Reaction";
	}

	public void getInputRecords(Collection<FDSInputRecord> recs) {
		FDSInputRecord rec = new FDSInputRecord();
		rec.setType("REAC");
		rec.setValue("ID", d_name);
		for (String key : s_values.keySet()) {
			Object v = d_values.get(key);
			if (v instanceof UnitDouble)
				rec.setValue(key, ((UnitDouble) v).getValue(FdsSISystem.getInstance().getUnit(s_values.get(key).d_unitType)));
		}
		recs.add(rec);
	}

	@SuppressWarnings("unchecked")
	public Object clone() {
		Reaction r = (Reaction) super.clone();
		r.d_values = (Hashtable<String, Object>) d_values.clone();
		return r;
	}

	public boolean equals(Object obj) {
		if (!(obj instanceof Reaction))
			return false;
		Reaction r = (Reaction) obj;
		return d_name.equals(r.d_name) && d_values.equals(r.d_values);
	}

	public int hashCode() {
		return d_name.hashCode();
	}

	public String toString() {
		return d_name;
	}
}
