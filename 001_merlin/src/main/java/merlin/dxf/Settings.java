/*
 * Stores the DXF import options as key and value pairs in a map, with Observable change tracking.
 * The constructor fills the defaults and then clears the changed flag; set raises the flag only
 * when a value actually differs. clone gives a copy whose map can be changed independently, while
 * the stored values stay shared.
 */
package merlin.dxf;

import java.util.Hashtable;
import java.util.Observable;
import java.util.prefs.Preferences;

import javax.vecmath.Matrix4d;

import org.jscience.physics.units.SI;
import org.jscience.physics.units.Unit;

import melvotra.units.UnitDouble;

public class Settings extends Observable implements Cloneable
	{
	/**
	 * Values of several types are stored under the string keys below; Hashtable accepts neither
	 * null keys nor null values.
	 */
	private Hashtable d_map = new Hashtable();

	public static final String SRC_LENGTH_UNIT = "dxf.import.unit";
	public static final String DST_LENGTH_UNIT = "dxf.store.unit";
	public static final String USE_COLORS = "dxf.import.colors";
	public static final String ADD_EMPTY_LAYERS = "dxf.import.emptylayers";
	public static final String ADD_BG_IMAGE = "dxf.import.bgimage";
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
	public static final String INIT_TRANSFORM = "dxf.store.initxform";

	public Settings()
		{
		set(SRC_LENGTH_UNIT, SI.CENTI(SI.METER));
		set(DST_LENGTH_UNIT, SI.METER);
		// Colours and every entity type are on by default; only empty layers are off.
		initBool(USE_COLORS, Boolean.TRUE);
		initBool(ADD_EMPTY_LAYERS, Boolean.FALSE);
		initBool(ADD_BG_IMAGE, Boolean.TRUE);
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
		Matrix4d initXform = new Matrix4d();
		initXform.setIdentity();
		set("dxf.store.initxform", initXform);
		// Clears the flag raised by the default values, so observers see only later changes.
		clearChanged();
		}

	@Override
	public Object clone()
		{
		try
			{
			// Cloning the map lets the copy be set without touching the original; Hashtable.clone
			// is shallow, so units and matrices are shared objects.
			Settings s = (Settings) super.clone();
			s.d_map = (Hashtable) d_map.clone();
			return s;
			}
		catch (CloneNotSupportedException e)
			{
			// Unreachable, since the class implements Cloneable.
			assert false;
			return null;
			}
		}

	@Override
	public void notifyObservers()
		{
		// Observers are called only if setChanged ran since the last notification.
		super.notifyObservers();
		}

	private void initBool(String key, Object defVal)
		{
		initBool(null, key, defVal);
		}

	/**
	 * With no preferences the default's own string is parsed back, so the result equals defVal;
	 * Boolean.parseBoolean gives true only for "true", ignoring case.
	 */
	private void initBool(Preferences d_prefs, String key, Object defVal)
		{
		String str;
		if (d_prefs != null)
			{
			str = d_prefs.get(key, defVal.toString());
			}
		else
			{
			str = defVal.toString();
			}
		if (str != null)
			{
			set(key, Boolean.parseBoolean(str));
			}
		else
			{
			set(key, defVal);
			}
		}

	/**
	 * The same reference returns at once, so a null val for an absent key is a no-op, while a null
	 * val for a present key makes Hashtable.put throw NullPointerException.
	 */
	public void set(String key, Object val)
		{
		Object oldVal = d_map.get(key);
		if (oldVal == val)
			{
			return;
			}
		// An equal but distinct value replaces the old one without raising the changed flag.
		if (oldVal != null && oldVal.equals(val))
			{
			d_map.put(key, val);
			}
		else
			{
			d_map.put(key, val);
			setChanged();
			}
		}

	public String toString()
		{
		return d_map.toString();
		}

	public Unit getUnitVal(Object key)
		{
		return (Unit) d_map.get(key);
		}

	/**
	 * A missing key reads as false.
	 */
	public boolean getBoolVal(Object key)
		{
		Boolean b = (Boolean) d_map.get(key);
		if (b == null)
			{
			return false;
			}
		return b.booleanValue();
		}

	public UnitDouble getUDVal(Object key)
		{
		return (UnitDouble) d_map.get(key);
		}

	/**
	 * The cast is unchecked, so a wrong T fails with ClassCastException where the caller uses the
	 * result.
	 */
	public <T> T getVal(Object key)
		{
		return (T) d_map.get(key);
		}
	}
