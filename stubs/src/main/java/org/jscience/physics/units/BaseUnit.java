// Stand-in for the old JScience units API (org.jscience.physics.units), written over
// javax.measure.unit of jscience 4.3.1. Only the members the suite calls are here.
package org.jscience.physics.units;

/** A base unit of the SI (metre, kilogram, second, kelvin, mole). */
@SuppressWarnings("rawtypes")
public class BaseUnit<Q> extends Unit<Q> {
	private static final long serialVersionUID = 1L;

	BaseUnit(javax.measure.unit.Unit unit) {
		super(unit, null);
	}
}
