/*
 * Holds the DXF import options in a keyed map and notifies observers when they change. The
 * constructor fills every key with a default. For the boolean keys it uses a stored application
 * preference instead, when one exists. It then clears the changed flag, so startup values alone
 * never count as a change. Later writes go through set, and callers must call notifyObservers to
 * deliver a change.
 */
package eltabex.dxf;

import java.util.Hashtable;
import java.util.Observable;

import org.jscience.physics.units.NonSI;
import org.jscience.physics.units.SI;
import org.jscience.physics.units.Unit;

import eltabex.EltaBex;
import eltabex.unitsystem.EnglishUS;
import eltabex.unitsystem.UnitSystem;

import melvotra.units.UnitDouble;

public class Settings extends Observable {
	/**
	 * Maps each key constant below to its value: Unit for the two length units, UnitDouble for the
	 * wall sizes, the default surface for the material, and Boolean for the rest.
	 */
	private final Hashtable d_map = new Hashtable();

	public Settings() {
		set(SRC_LENGTH_UNIT, getULenDefault());
		set(DST_LENGTH_UNIT, SI.METER);

		initBool(USE_COLORS, Boolean.TRUE);
		initBool(ADD_EMPTY_LAYERS, Boolean.FALSE);
		initBool(ADD_BG_IMAGE, Boolean.TRUE);
		initBool(WALL_CVT_LINES, Boolean.TRUE);
		set(WALL_HT, new UnitDouble(96.0, NonSI.INCH));
		set(WALL_WID, new UnitDouble(3.0, NonSI.INCH));
		set(WALL_MATERIAL, EltaBex.getApp_2().getMediator().getDefaultSurface());

		initBool(USE_3DFACE, Boolean.TRUE);
		initBool(USE_ARC, Boolean.TRUE);
		initBool(USE_BLOCK, Boolean.TRUE);
		initBool(USE_CIRCLE, Boolean.TRUE);
		initBool(USE_ELLIPSE, Boolean.TRUE);
		initBool(USE_LINE, Boolean.TRUE);
		initBool(USE_LWPOLYLINE, Boolean.TRUE);
		initBool(USE_POINT, Boolean.TRUE);
		initBool(USE_POLYLINE, Boolean.TRUE);
		initBool(USE_SOLID, Boolean.TRUE);
		initBool(USE_SPLINE, Boolean.TRUE);
		initBool(USE_TRACE, Boolean.TRUE);

		clearChanged();
	}

	private static Unit getULenDefault() {
		EltaBex pySim = EltaBex.getApp_2();
		UnitSystem uSys = pySim.getUnitSystem();
		// Inches for the English US unit system and centimetres for any other.
		if(EnglishUS.getInstance().equals(uSys)) {
			return NonSI.INCH;
		}
		return SI.CENTI(SI.METER);
	}

	public void notifyObservers() {
		super.notifyObservers();
	}

	private void initBool(String key, Object defValue) {
		EltaBex pySim = EltaBex.getApp_2();
		// A stored preference wins over the default. Boolean.parseBoolean gives true only for
		// "true" in any letter case, so any other stored text becomes false.
		String sVal = pySim.getPreference(key);
		if(sVal != null) {
			set(key, Boolean.parseBoolean(sVal));
		} else {
			set(key, defValue);
		}
	}

	public void set(String key, Object value) {
		Object prev = d_map.get(key);
		// The identity check skips same-reference writes. A different but equal object is stored
		// without setChanged, so notifyObservers will not fire for it.
		if(prev != value) {
			if(prev == null || !prev.equals(value)) {
				d_map.put(key, value);
				setChanged();
			} else {
				d_map.put(key, value);
			}
		}
		// Every Boolean is persisted on every call, even when unchanged. Units and wall sizes are
		// kept only in memory.
		if(value instanceof Boolean) {
			EltaBex pySim = EltaBex.getApp_2();
			pySim.setPreference(key, value.toString());
		}
	}

	public String toString() {
		return d_map.toString();
	}

	public Unit getUnitVal(Object key) {
		return (Unit) d_map.get(key);
	}

	public boolean getBoolVal(Object key) {
		// Unboxing throws NullPointerException when the key has no value, and a ClassCastException
		// when it holds a non-Boolean.
		return (Boolean) d_map.get(key);
	}

	public UnitDouble getUDVal(Object key) {
		return (UnitDouble) d_map.get(key);
	}

	public <T> T getVal(Object key, Class<T> type) {
		return type.cast(d_map.get(key));
	}

	/* units */
	public static final String SRC_LENGTH_UNIT = "dxf.import.unit";
	public static final String DST_LENGTH_UNIT = "dxf.store.unit";

	/* general stuff */
	public static final String USE_COLORS = "dxf.import.colors";
	public static final String ADD_EMPTY_LAYERS = "dxf.import.emptylayers";
	public static final String ADD_BG_IMAGE = "dxf.import.bgimage";
	public static final String WALL_CVT_LINES = "dxf.import.linesToWalls";
	public static final String WALL_HT = "dxf.import.wallht";
	public static final String WALL_WID = "dxf.import.wallwid";
	public static final String WALL_MATERIAL = "dxf.import.material";

	/* entities import */
	public static final String USE_3DFACE = "dxf.import.3dface";
	public static final String USE_ARC = "dxf.import.arc";
	public static final String USE_BLOCK = "dxf.import.block";
	public static final String USE_CIRCLE = "dxf.import.circle";
	public static final String USE_ELLIPSE = "dxf.import.ellipse";
	public static final String USE_LINE = "dxf.import.line";
	public static final String USE_LWPOLYLINE = "dxf.import.lwpolyline";
	public static final String USE_POINT = "dxf.import.point";
	public static final String USE_POLYLINE = "dxf.import.polyline";
	public static final String USE_SOLID = "dxf.import.solid";
	public static final String USE_SPLINE = "dxf.import.spline";
	public static final String USE_TRACE = "dxf.import.trace";

}
