package melvotra.util;

/**
 * The values a field or setting accepts.
 */
public interface ValueRange<T> {
	boolean checkValue(T value);

	/** For messages such as "Field X must be ...", e.g. "greater than 0". */
	String describeRange();
}
