// Stand-in for the old JScience units API (org.jscience.physics.units), written over
// javax.measure.unit of jscience 4.3.1. Only the members the suite calls are here.
package org.jscience.physics.units;

/** The SI units and prefixes the suite uses. */
@SuppressWarnings({"rawtypes", "unchecked"})
public final class SI {
	public static final BaseUnit METER = new BaseUnit(javax.measure.unit.SI.METRE);
	public static final BaseUnit KILOGRAM = new BaseUnit(javax.measure.unit.SI.KILOGRAM);
	public static final BaseUnit SECOND = new BaseUnit(javax.measure.unit.SI.SECOND);
	public static final BaseUnit KELVIN = new BaseUnit(javax.measure.unit.SI.KELVIN);
	public static final BaseUnit MOLE = new BaseUnit(javax.measure.unit.SI.MOLE);
	public static final Unit RADIAN = new Unit(javax.measure.unit.SI.RADIAN, null);
	public static final Unit CELSIUS = new Unit(javax.measure.unit.SI.CELSIUS, null);
	public static final Unit PASCAL = new Unit(javax.measure.unit.SI.PASCAL, null);
	public static final Unit GRAM = new Unit(javax.measure.unit.SI.GRAM, null);
	public static final Unit WATT = new Unit(javax.measure.unit.SI.WATT, null);

	private SI() {
	}

	public static Unit KILO(Unit unit) {
		return new Unit(javax.measure.unit.SI.KILO(unit.d_unit), null);
	}

	public static Unit HECTO(Unit unit) {
		return new Unit(javax.measure.unit.SI.HECTO(unit.d_unit), null);
	}

	public static Unit DECI(Unit unit) {
		return new Unit(javax.measure.unit.SI.DECI(unit.d_unit), null);
	}

	public static Unit CENTI(Unit unit) {
		return new Unit(javax.measure.unit.SI.CENTI(unit.d_unit), null);
	}

	public static Unit MILLI(Unit unit) {
		return new Unit(javax.measure.unit.SI.MILLI(unit.d_unit), null);
	}

	public static Unit MICRO(Unit unit) {
		return new Unit(javax.measure.unit.SI.MICRO(unit.d_unit), null);
	}

	public static Unit NANO(Unit unit) {
		return new Unit(javax.measure.unit.SI.NANO(unit.d_unit), null);
	}
}
