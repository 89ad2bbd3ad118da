package melvotra.util;

/**
 * Leaves nothing out.
 */
public class AcceptAllFilter<T> implements IObjectFilter<T> {
	public boolean shouldFilter(T o) {
		return false;
	}
}
