package eltabex.legacy_2006_2.domain;

import java.awt.Color;
import java.io.Serializable;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;
import java.util.Vector;

import eltabex.legacy_2006_2.AbstractUnitSystem;
import eltabex.legacy_2006_2.FdsSISystem;
import eltabex.legacy_2006_2.PyroMod;
import eltabex.legacy_2006_2.domain.dependencies.IPyroDependedOn;
import eltabex.legacy_2006_2.events.MaterialDomainEvent;
import eltabex.legacy_2006_2.events.PyroDomainEvent;
import eltabex.legacy_2006_2.io.FDSInputRecord;
import eltabex.legacy_2006_2.melvotra.gui.ADomainObject;
import eltabex.legacy_2006_2.melvotra.units.UnitDouble;
import eltabex.legacy_2006_2.melvotra.util.Task;

import org.jscience.physics.units.SI;

/**
 * A surface of the 2006 model (an FDS 4 SURF record): a name, a colour, an optional texture and
 * the values of the SURF keywords it sets. Numbers are kept as UnitDoubles in the unit type the
 * keyword has (see AbstractUnitSystem), ramps as Ramp, lists as Vectors.
 */
public class Material extends ADomainObject<PyroMod> implements Serializable, Cloneable, IPyroDependedOn {
	static final long serialVersionUID = 1L;

	/** The type of a keyword's value, its unit type (-1 for none) and its default (null for none). */
	private static class ValueInfo {
		final Class<?> d_type;
		final int d_unitType;
		final Object d_default;

		ValueInfo(Class<?> type, int unitType, Object def) {
			d_type = type;
			d_unitType = unitType;
			d_default = def;
		}
	}

	private static final Map<String, ValueInfo> s_values = new HashMap<String, ValueInfo>();

	private static void ud(String key, int unitType, Double def) {
		s_values.put(key, new ValueInfo(UnitDouble.class, unitType,
				def == null ? null : new UnitDouble(def, FdsSISystem.getInstance().getUnit(unitType))));
	}

	private static void val(String key, Class<?> type, Object def) {
		s_values.put(key, new ValueInfo(type, -1, def));
	}

	static {
		ud("A", AbstractUnitSystem.REAC_PRE_EXP_FACTOR, null);
		ud("ALPHA", AbstractUnitSystem.DIFFUSION, null);
		ud("BURNING_RATE_MAX", AbstractUnitSystem.BURNING_RATE, null);
		ud("C_DELTA_RHO", AbstractUnitSystem.UNITLESS, null);
		ud("C_P", AbstractUnitSystem.SPECIFIC_HEAT, null);
		ud("C_P_CHAR", AbstractUnitSystem.SPECIFIC_HEAT, null);
		ud("CHAR_DENSITY", AbstractUnitSystem.DENSITY, null);
		ud("DELTA", AbstractUnitSystem.LENGTH, null);
		ud("DENSITY", AbstractUnitSystem.DENSITY, null);
		ud("DX_SOLID", AbstractUnitSystem.LENGTH, null);
		ud("E", AbstractUnitSystem.ENERGY_PER_MOL, null);
		ud("E_COEFFICIENT", AbstractUnitSystem.EXTINGUISHING_COEFFICIENT, 0.0);
		ud("HEAT_FLUX", AbstractUnitSystem.HEAT_FLUX, 0.0);
		ud("HEAT_OF_COMBUSTION", AbstractUnitSystem.SPECIFIC_ENERGY, null);
		ud("HEAT_OF_VAPORIZATION", AbstractUnitSystem.SPECIFIC_ENERGY, null);
		ud("HRRPUA", AbstractUnitSystem.HRRPUA, null);
		ud("KS", AbstractUnitSystem.CONDUCTIVITY, null);
		ud("KS_CHAR", AbstractUnitSystem.CONDUCTIVITY, null);
		ud("MASS_FLUX_CRITICAL", AbstractUnitSystem.BURNING_RATE, null);
		ud("SURFACE_DENSITY", AbstractUnitSystem.SURFACE_DENSITY, null);
		ud("TAU_Q", AbstractUnitSystem.TIME, 1.0);
		ud("TAU_V", AbstractUnitSystem.TIME, 1.0);
		ud("TMPIGN", AbstractUnitSystem.TEMPERATURE, null);
		ud("TMPWAL", AbstractUnitSystem.TEMPERATURE, null);
		ud("TMPWAL0", AbstractUnitSystem.TEMPERATURE, null);
		ud("VEL", AbstractUnitSystem.VELOCITY, null);
		ud("VOLUME_FLUX", AbstractUnitSystem.VOLUME_FLUX, null);
		ud("Z0", AbstractUnitSystem.LENGTH, 10.0);
		s_values.put("VEL_T", new ValueInfo(Vector.class, AbstractUnitSystem.VELOCITY, null));
		val("ADIABATIC", Boolean.class, Boolean.FALSE);
		val("BACKING", String.class, "VOID");
		val("BURN_AWAY", Boolean.class, Boolean.FALSE);
		val("EMISSIVITY", Double.class, 0.9);
		val("FUEL_FRACTION", Double.class, null);
		val("LEAKING", Boolean.class, Boolean.FALSE);
		val("MOISTURE_FRACTION", Double.class, null);
		val("NPPC", Integer.class, 1);
		val("PARTICLES", Boolean.class, Boolean.FALSE);
		val("PART_ID", String.class, null);
		val("PHASE", String.class, null);
		val("PLE", Double.class, 0.3);
		val("POROSITY", Double.class, null);
		val("PROFILE", String.class, null);
		val("VBC", Double.class, 0.5);
		val("WALL_POINTS", Integer.class, null);
		for (String r : new String[] { "RAMP_C_P", "RAMP_C_P_CHAR", "RAMP_KS", "RAMP_KS_CHAR", "RAMP_Q", "RAMP_V" })
			val(r, Ramp.class, null);
	}

	private static final Set<String> PREDEFINED = new TreeSet<String>();
	static {
		Collections.addAll(PREDEFINED, "INERT", "OPEN", "MIRROR");
	}

	private String d_name;
	private Color d_color;
	private TextureInfo d_textureInfo;
	private Hashtable<String, Object> d_values = new Hashtable<String, Object>();
	private MaterialProfile.ProfilePath d_profilePath;

	public Material(String name, Color color) {
		d_name = name;
		d_color = color;
	}

	/** The SURF keywords a material may set. */
	public static Set<String> getValueNames() {
		return s_values.keySet();
	}

	/** The FDS 4 default of the keyword, or null. */
	public static Object getDefaultValue(String key) {
		ValueInfo vi = s_values.get(key);
		return vi == null ? null : vi.d_default;
	}

	/** The unit type of the keyword's value, -1 when it has no unit. */
	public static int getUnitType(String key) {
		ValueInfo vi = s_values.get(key);
		return vi == null ? -1 : vi.d_unitType;
	}

	/** The class the keyword's value has in a material (UnitDouble, Double, String ...). */
	public static Class<?> getValueType(String key) {
		ValueInfo vi = s_values.get(key);
		return vi == null ? null : vi.d_type;
	}

	/** Whether a material takes the keyword's default when its profile asks for the keyword. */
	public static boolean isValueSetByDefault(String key) {
		return getDefaultValue(key) != null;
	}

	/** INERT, OPEN and MIRROR are built into FDS. */
	public static boolean isPredefinedMaterial(String name) {
		return PREDEFINED.contains(name);
	}

	public static Set<String> getPredefinedNames() {
		return PREDEFINED;
	}

	public String getName() { return d_name; }
	public String getUniqueID() { return d_name; }
	public Object getUniqueTypeKey() { return Material.class; }
	public Color getColor() { return d_color; }
	public TextureInfo getTextureInfo() { return d_textureInfo; }

	public void setColor(Color c) {
		d_color = c;
		fireDomainEvent(new MaterialDomainEvent(this, PyroDomainEvent.OBJECT_CHANGED));
	}

	public void setTextureInfo(TextureInfo ti) {
		d_textureInfo = ti;
		fireDomainEvent(new MaterialDomainEvent(this, PyroDomainEvent.OBJECT_CHANGED));
	}

	/** The value the material sets for the keyword, or null. */
	public Object getValue(String key) {
		return d_values.get(key);
	}

	/** Sets (or with null, clears) the keyword's value. */
	public void setValue(String key, Object value) {
		if (value == null)
			d_values.remove(key);
		else
			d_values.put(key, value);
		d_profilePath = null;
		fireDomainEvent(new MaterialDomainEvent(this, PyroDomainEvent.OBJECT_CHANGED));
	}

	public boolean isDefined(String key) {
		return d_values.containsKey(key);
	}

	/** The keywords the material sets. */
	public String[] getUsedKeys() {
		return getUsedKeysC().toArray(new String[d_values.size()]);
	}

	public Set<String> getUsedKeysC() {
		return new TreeSet<String>(d_values.keySet());
	}

	/** Where the material sits in the tree of surface profiles; worked out from its values when unset. */
	public MaterialProfile.ProfilePath getProfilePath() {
		if (d_profilePath == null)
			d_profilePath = MaterialProfile.getDefaultProfile().buildBestPathForMat(this);
		return d_profilePath;
	}

	public void setProfilePath(MaterialProfile.ProfilePath path) {
		d_profilePath = path;
	}

	private void setName(String name) {
		d_name = name;
		fireDomainEvent(new MaterialDomainEvent(this, PyroDomainEvent.OBJECT_CHANGED));
	}

	public Task taskSetName(String name) {
		return new ASetNameTask(name) {
			protected String getName() {
				return d_name;
			}

			protected void setName(String name) {
				Material.this.setName(name);
			}
		};
	}

	public String getFDSType() {
		return "SURF";
	}

	public String getTypeDescription() {
		return "Material";
	}

	/** The SURF record: ID, colour, texture and every keyword set, numbers in FDS 4 units. */
	@SuppressWarnings("unchecked")
	public void getInputRecords(Collection<FDSInputRecord> recs) {
		FDSInputRecord rec = new FDSInputRecord();
		rec.setType("SURF");
		rec.setValue("ID", d_name);
		if (d_color != null) {
			float[] rgb = d_color.getRGBColorComponents(null);
			Vector<Double> c = new Vector<Double>(3);
			for (float f : rgb)
				c.add((double) f);
			rec.setValue("RGB", c);
		}
		if (d_textureInfo != null) {
			rec.setValue("TEXTURE_MAP", d_textureInfo.getTexID());
			rec.setValue("TEXTURE_WIDTH", d_textureInfo.getWidth().getValue(SI.METER));
			rec.setValue("TEXTURE_HEIGHT", d_textureInfo.getHeight().getValue(SI.METER));
		}
		for (String key : getUsedKeysC()) {
			Object v = d_values.get(key);
			if (v instanceof UnitDouble)
				v = ((UnitDouble) v).getValue(FdsSISystem.getInstance().getUnit(getUnitType(key)));
			else if (v instanceof Ramp)
				v = ((Ramp) v).getName();
			else if (v instanceof Vector) {
				Vector<Object> vals = new Vector<Object>();
				for (Object o : (Vector<Object>) v)
					vals.add(o instanceof UnitDouble
							? ((UnitDouble) o).getValue(FdsSISystem.getInstance().getUnit(getUnitType(key))) : o);
				v = vals;
			}
			rec.setValue(key, v);
		}
		recs.add(rec);
	}

	@SuppressWarnings("unchecked")
	public Object clone() {
		Material m = (Material) super.clone();
		m.d_values = (Hashtable<String, Object>) d_values.clone();
		return m;
	}

	public boolean equals(Object obj) {
		if (!(obj instanceof Material))
			return false;
		Material m = (Material) obj;
		return d_name.equals(m.d_name) && (d_color == null ? m.d_color == null : d_color.equals(m.d_color))
				&& (d_textureInfo == null ? m.d_textureInfo == null : d_textureInfo.equals(m.d_textureInfo))
				&& d_values.equals(m.d_values);
	}

	public int hashCode() {
		return d_name.hashCode();
	}

	public String toString() {
		return d_name;
	}
}
