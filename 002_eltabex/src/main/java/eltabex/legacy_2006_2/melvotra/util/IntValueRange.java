package eltabex.legacy_2006_2.melvotra.util;

public class IntValueRange extends ValueRange<Integer> {
	static final long serialVersionUID = 1L;

	private IntValueRange(Integer min, Integer max, boolean minInclusive, boolean maxInclusive) {
		super(min, max, minInclusive, maxInclusive);
	}

	public static IntValueRange createCheckedMin(int min, boolean inclusive) {
		return new IntValueRange(min, null, inclusive, true);
	}

	public static IntValueRange createUncheckedRange() {
		return new IntValueRange(null, null, true, true);
	}
}
