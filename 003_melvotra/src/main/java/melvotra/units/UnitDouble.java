package melvotra.units;

import java.io.Serializable;

import org.jscience.physics.units.Unit;

import melvotra.util.Global;

/**
 * A value with its unit. Immutable: arithmetic and conversion return new instances. Two
 * UnitDoubles are equal when they have the same value in the same unit; compareTo compares the
 * quantities, converting the other to this unit.
 */
@SuppressWarnings("rawtypes")
public class UnitDouble implements Comparable<UnitDouble>, Serializable, Cloneable {
	private static final long serialVersionUID = 1L;

	private final double d_value;
	private final Unit d_unit;

	public UnitDouble(double value, Unit unit) {
		d_value = value;
		d_unit = unit;
	}

	/** value given in unit 'from', converted to unit 'to'. */
	public static double convert(double value, Unit from, Unit to) {
		if (from == to || from.equals(to))
			return value;
		return from.getConverterTo(to).convert(value);
	}

	/** value given in unit 'from', as a UnitDouble in unit 'to'. */
	public static UnitDouble from(double value, Unit from, Unit to) {
		return new UnitDouble(convert(value, from, to), to);
	}

	public static UnitDouble maxValue(Unit unit) {
		return new UnitDouble(Double.MAX_VALUE, unit);
	}

	public static UnitDouble maxNegValue(Unit unit) {
		return new UnitDouble(-Double.MAX_VALUE, unit);
	}

	public Unit getUnit() {
		return d_unit;
	}

	/** The value in this UnitDouble's own unit. */
	public double getValueNoUnit() {
		return d_value;
	}

	/** The value converted to unit. */
	public double getValue(Unit unit) {
		return convert(d_value, d_unit, unit);
	}

	/** The same quantity in unit. */
	public UnitDouble convert(Unit unit) {
		if (unit == d_unit || unit.equals(d_unit))
			return this;
		return new UnitDouble(getValue(unit), unit);
	}

	/** The same number taken in another unit, without conversion. */
	public UnitDouble reinterpret(Unit unit) {
		return new UnitDouble(d_value, unit);
	}

	public boolean isInfinite() {
		return Double.isInfinite(d_value);
	}

	public UnitDouble abs() {
		return new UnitDouble(Math.abs(d_value), d_unit);
	}

	public UnitDouble negate() {
		return new UnitDouble(-d_value, d_unit);
	}

	/** The sum, in this unit. */
	public UnitDouble add(UnitDouble ud) {
		return new UnitDouble(d_value + ud.getValue(d_unit), d_unit);
	}

	/** The difference, in this unit. */
	public UnitDouble sub(UnitDouble ud) {
		return new UnitDouble(d_value - ud.getValue(d_unit), d_unit);
	}

	/** The product, in the product of the units. */
	public UnitDouble mul(UnitDouble ud) {
		return new UnitDouble(d_value * ud.d_value, d_unit.multiply(ud.d_unit));
	}

	/** Whether ud is within epsilon of this value, in this unit. */
	public boolean epsilonEquals(UnitDouble ud, double epsilon) {
		return Math.abs(d_value - ud.getValue(d_unit)) <= epsilon;
	}

	public int compareTo(UnitDouble ud) {
		return Double.compare(d_value, ud.getValue(d_unit));
	}

	@Override
	public boolean equals(Object obj) {
		if (!(obj instanceof UnitDouble))
			return false;
		UnitDouble ud = (UnitDouble) obj;
		return Double.compare(d_value, ud.d_value) == 0 && d_unit.equals(ud.d_unit);
	}

	@Override
	public int hashCode() {
		return Double.hashCode(d_value) * 31 + d_unit.hashCode();
	}

	@Override
	public Object clone() {
		try {
			return super.clone();
		} catch (CloneNotSupportedException e) {
			throw new InternalError(e);
		}
	}

	/** The value and its unit, e.g. "2.5 m". */
	@Override
	public String toString() {
		return Global.format(this);
	}
}
