// Stand-in for the old JScience units API (org.jscience.physics.units), written over
// javax.measure.unit of jscience 4.3.1. Only the members the suite calls are here.
package org.jscience.physics.units;

import javax.measure.unit.UnitFormat;

/** The units outside the SI that the suite uses. */
@SuppressWarnings("rawtypes")
public final class NonSI {
	public static final Unit DEGREE_ANGLE = new Unit(javax.measure.unit.NonSI.DEGREE_ANGLE, null);
	public static final Unit FOOT = new Unit(javax.measure.unit.NonSI.FOOT, null);
	public static final Unit INCH = new Unit(javax.measure.unit.NonSI.INCH, null);
	public static final Unit YARD = new Unit(javax.measure.unit.NonSI.YARD, null);
	public static final Unit ANGSTROM = new Unit(javax.measure.unit.NonSI.ANGSTROM, null);
	public static final Unit MINUTE = new Unit(javax.measure.unit.NonSI.MINUTE, null);
	public static final Unit HOUR = new Unit(javax.measure.unit.NonSI.HOUR, null);
	public static final Unit POUND = new Unit(javax.measure.unit.NonSI.POUND, null);
	public static final Unit RANKINE = new Unit(javax.measure.unit.NonSI.RANKINE, null);
	public static final Unit FAHRENHEIT = new Unit(javax.measure.unit.NonSI.FAHRENHEIT, null);
	public static final Unit MILLIMETER_OF_MERCURY = new Unit(javax.measure.unit.NonSI.MILLIMETER_OF_MERCURY, null);
	public static final Unit BAR = new Unit(javax.measure.unit.NonSI.BAR, null);
	/** International table BTU; jscience 4.3.1 has none. */
	public static final Unit BTU = new Unit(javax.measure.unit.SI.JOULE.times(1055.05585262), null);

	static {
		UnitFormat.getInstance().label(BTU.d_unit, "BTU");
	}

	private NonSI() {
	}
}
