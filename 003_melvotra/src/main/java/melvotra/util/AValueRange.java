package melvotra.util;

import java.io.Serializable;

import melvotra.Intl;

/**
 * A range between two optional bounds, each inclusive or exclusive. A null bound is open.
 */
public abstract class AValueRange<T extends Comparable<? super T>> implements ValueRange<T>, Serializable {
	private static final long serialVersionUID = 1L;

	protected final T d_min, d_max;
	protected final boolean d_minInclusive, d_maxInclusive;

	protected AValueRange(T min, T max, boolean minInclusive, boolean maxInclusive) {
		d_min = min;
		d_max = max;
		d_minInclusive = minInclusive;
		d_maxInclusive = maxInclusive;
	}

	public boolean checkValue(T value) {
		if (d_min != null) {
			int cmp = value.compareTo(d_min);
			if (cmp < 0 || (cmp == 0 && !d_minInclusive))
				return false;
		}
		if (d_max != null) {
			int cmp = value.compareTo(d_max);
			if (cmp > 0 || (cmp == 0 && !d_maxInclusive))
				return false;
		}
		return true;
	}

	/** The nearest value inside the range; an open bound is clamped to itself. */
	public T clampValue(T value) {
		if (d_min != null && value.compareTo(d_min) < 0)
			return d_min;
		if (d_max != null && value.compareTo(d_max) > 0)
			return d_max;
		return value;
	}

	public T getMinValue() {
		return d_min;
	}

	public T getMaxValue() {
		return d_max;
	}

	public boolean isMinInclusive() {
		return d_minInclusive;
	}

	public boolean isMaxInclusive() {
		return d_maxInclusive;
	}

	protected String format(T value) {
		return String.valueOf(value);
	}

	public String describeRange() {
		String min = d_min == null ? null : format(d_min);
		String max = d_max == null ? null : format(d_max);
		if (min == null && max == null)
			return Intl.__("any value");
		if (max == null)
			return String.format(d_minInclusive ? Intl.__("greater than or equal to %s") : Intl.__("greater than %s"), min);
		if (min == null)
			return String.format(d_maxInclusive ? Intl.__("less than or equal to %s") : Intl.__("less than %s"), max);
		return String.format(Intl.__("between %s%s and %s%s"), min, d_minInclusive ? "" : Intl.__(" (exclusive)"), max,
				d_maxInclusive ? "" : Intl.__(" (exclusive)"));
	}

	@Override
	public String toString() {
		return describeRange();
	}
}
