// Stand-in for the old JScience units API (org.jscience.physics.units), written over
// javax.measure.unit of jscience 4.3.1. Only the members the suite calls are here.
package org.jscience.physics.units;

import java.io.Serializable;

/**
 * A unit: wraps a jscience 4.3.1 unit and an optional display label. The label (from label() or
 * alias()) is what toString shows; equals and hashCode ignore it.
 */
@SuppressWarnings({"rawtypes", "unchecked"})
public class Unit<Q> implements Serializable {
	private static final long serialVersionUID = 1L;

	public static final Unit ONE = new Unit(javax.measure.unit.Unit.ONE, null);

	final javax.measure.unit.Unit d_unit;
	private final String d_label;

	Unit(javax.measure.unit.Unit unit, String label) {
		d_unit = unit;
		d_label = label;
	}

	/** @throws IllegalArgumentException when the text is no unit */
	public static Unit valueOf(CharSequence text) {
		return new Unit(javax.measure.unit.Unit.valueOf(text), null);
	}

	/** A unit of the same dimension as this (standard) unit, but distinct from it and shown by symbol. */
	public Unit alternate(String symbol) {
		return new Unit(d_unit.alternate(symbol), null);
	}

	public Unit multiply(Unit that) {
		return new Unit(d_unit.times(that.d_unit), null);
	}

	public Unit multiply(double factor) {
		return new Unit(d_unit.times(factor), null);
	}

	public Unit divide(Unit that) {
		return new Unit(d_unit.divide(that.d_unit), null);
	}

	public Unit pow(int n) {
		return new Unit(d_unit.pow(n), null);
	}

	public Unit root(int n) {
		return new Unit(d_unit.root(n), null);
	}

	/** This unit shown as label. */
	public Unit label(String label) {
		return new Unit(d_unit, label);
	}

	/** This unit shown as alias. */
	public Unit alias(String alias) {
		return new Unit(d_unit, alias);
	}

	/** @throws ConversionException when the units are not compatible */
	public Converter getConverterTo(Unit that) {
		try {
			return new Converter(d_unit.getConverterTo(that.d_unit));
		} catch (javax.measure.converter.ConversionException e) {
			throw new ConversionException(e.getMessage());
		}
	}

	public Unit getSystemUnit() {
		return new Unit(d_unit.getStandardUnit(), null);
	}

	public boolean isCompatible(Unit that) {
		return d_unit.isCompatible(that.d_unit);
	}

	@Override
	public boolean equals(Object obj) {
		return obj instanceof Unit && d_unit.equals(((Unit) obj).d_unit);
	}

	@Override
	public int hashCode() {
		return d_unit.hashCode();
	}

	@Override
	public String toString() {
		return d_label != null ? d_label : d_unit.toString();
	}
}
