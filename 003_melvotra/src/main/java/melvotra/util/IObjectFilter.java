package melvotra.util;

/**
 * Returns true for objects to leave out.
 */
public interface IObjectFilter<T> {
	boolean shouldFilter(T o);
}
