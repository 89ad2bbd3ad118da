package melvotra.util;

/**
 * A range of integers. An open bound reads as Integer.MIN_VALUE or MAX_VALUE.
 */
public class IntVR extends AValueRange<Integer> {
	private static final long serialVersionUID = 1L;

	public static final IntVR UNBOUNDED = new IntVR(null, null, true, true);

	private IntVR(Integer min, Integer max, boolean minInclusive, boolean maxInclusive) {
		super(min, max, minInclusive, maxInclusive);
	}

	public static IntVR unbounded() {
		return UNBOUNDED;
	}

	public static IntVR above(int min, boolean inclusive) {
		return new IntVR(min, null, inclusive, true);
	}

	public static IntVR below(int max, boolean inclusive) {
		return new IntVR(null, max, true, inclusive);
	}

	public static IntVR between(int min, int max, boolean minInclusive, boolean maxInclusive) {
		return new IntVR(min, max, minInclusive, maxInclusive);
	}

	public boolean checkValue(int value) {
		return checkValue(Integer.valueOf(value));
	}

	@Override
	public Integer getMinValue() {
		return d_min == null ? Integer.MIN_VALUE : d_min;
	}

	@Override
	public Integer getMaxValue() {
		return d_max == null ? Integer.MAX_VALUE : d_max;
	}
}
