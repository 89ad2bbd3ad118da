package melvotra.util;

/**
 * A range of doubles.
 */
public class DoubleVR extends AValueRange<Double> {
	private static final long serialVersionUID = 1L;

	public static final DoubleVR UNBOUNDED = new DoubleVR(null, null, true, true);

	protected DoubleVR(Double min, Double max, boolean minInclusive, boolean maxInclusive) {
		super(min, max, minInclusive, maxInclusive);
	}

	public static DoubleVR above(double min, boolean inclusive) {
		return new DoubleVR(min, null, inclusive, true);
	}

	public static DoubleVR below(double max, boolean inclusive) {
		return new DoubleVR(null, max, true, inclusive);
	}

	public static DoubleVR between(double min, double max, boolean minInclusive, boolean maxInclusive) {
		return new DoubleVR(min, max, minInclusive, maxInclusive);
	}

	public boolean checkValue(double value) {
		return checkValue(Double.valueOf(value));
	}

	@Override
	protected String format(Double value) {
		return Global.format(value);
	}
}
