// Stand-in for the old JScience units API (org.jscience.physics.units), written over
// javax.measure.unit of jscience 4.3.1. Only the members the suite calls are here.
package org.jscience.physics.units;

import java.io.Serializable;

import javax.measure.converter.UnitConverter;

/** Converts values from one unit to another. */
public class Converter implements Serializable {
	private static final long serialVersionUID = 1L;

	private final UnitConverter d_converter;

	Converter(UnitConverter converter) {
		d_converter = converter;
	}

	public double convert(double value) {
		return d_converter.convert(value);
	}
}
