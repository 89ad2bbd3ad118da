package eltabex.legacy_2006_2.melvotra.util;

import melvotra.util.Global;

public class DoubleValueRange extends ValueRange<Double> {
	static final long serialVersionUID = 1L;

	private DoubleValueRange(Double min, Double max, boolean minInclusive, boolean maxInclusive) {
		super(min, max, minInclusive, maxInclusive);
	}

	public static DoubleValueRange createCheckedMin(double min, boolean inclusive) {
		return new DoubleValueRange(min, null, inclusive, true);
	}

	@Override
	protected String format(Double value) {
		return Global.format(value);
	}
}
