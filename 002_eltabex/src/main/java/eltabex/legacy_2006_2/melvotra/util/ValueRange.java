package eltabex.legacy_2006_2.melvotra.util;

import melvotra.util.AValueRange;

/**
 * The values an input may take: an optional minimum and maximum, each inclusive or not.
 */
public abstract class ValueRange<T extends Comparable<? super T>> extends AValueRange<T> {
	static final long serialVersionUID = 1L;

	protected ValueRange(T min, T max, boolean minInclusive, boolean maxInclusive) {
		super(min, max, minInclusive, maxInclusive);
	}

	public boolean checksMin() {
		return d_min != null;
	}

	public boolean checksMax() {
		return d_max != null;
	}
}
