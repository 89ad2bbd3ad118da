package eltabex.legacy_2006_2.melvotra.units;

import org.jscience.physics.units.Unit;

import eltabex.legacy_2006_2.melvotra.util.ValueRange;

public class UnitDoubleValueRange extends ValueRange<UnitDouble> {
	static final long serialVersionUID = 1L;

	private UnitDoubleValueRange(UnitDouble min, UnitDouble max, boolean minInclusive, boolean maxInclusive) {
		super(min, max, minInclusive, maxInclusive);
	}

	public static UnitDoubleValueRange createCheckedMin(UnitDouble min, boolean inclusive) {
		return new UnitDoubleValueRange(min, null, inclusive, true);
	}

	public static UnitDoubleValueRange createCheckedMin(double min, Unit unit, boolean inclusive) {
		return createCheckedMin(new UnitDouble(min, unit), inclusive);
	}
}
