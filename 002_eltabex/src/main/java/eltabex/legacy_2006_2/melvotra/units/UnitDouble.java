package eltabex.legacy_2006_2.melvotra.units;

import java.io.Serializable;

import org.jscience.physics.units.Unit;

/**
 * A number with its unit, as the 2006 model stores it.
 */
public class UnitDouble implements Comparable<UnitDouble>, Serializable, Cloneable {
	static final long serialVersionUID = 1L;

	private double d_value;
	private Unit d_unit;

	public UnitDouble(double value, Unit unit) {
		d_value = value;
		d_unit = unit;
	}

	/** The value converted from one unit to another; a null unit means no conversion. */
	public static double convert(double value, Unit from, Unit to) {
		if (from == null || to == null || from.equals(to))
			return value;
		return from.getConverterTo(to).convert(value);
	}

	/** The smaller of the two; a tie gives a. */
	public static UnitDouble min(UnitDouble a, UnitDouble b) {
		return b.compareTo(a) < 0 ? b : a;
	}

	public Unit getUnit() {
		return d_unit;
	}

	public double getValueNoUnit() {
		return d_value;
	}

	public double getValue(Unit unit) {
		return convert(d_value, d_unit, unit);
	}

	public int compareTo(UnitDouble ud) {
		return Double.compare(d_value, ud.getValue(d_unit));
	}

	public boolean equals(Object obj) {
		if (!(obj instanceof UnitDouble))
			return false;
		UnitDouble ud = (UnitDouble) obj;
		return d_value == ud.d_value && (d_unit == null ? ud.d_unit == null : d_unit.equals(ud.d_unit));
	}

	public int hashCode() {
		return Double.hashCode(d_value) * 31 + (d_unit == null ? 0 : d_unit.hashCode());
	}

	public Object clone() {
		try {
			return super.clone();
		} catch (CloneNotSupportedException e) {
			throw new IllegalStateException(e);
		}
	}

	public String toString() {
		return d_unit == null ? String.valueOf(d_value) : d_value + " " + d_unit;
	}
}
