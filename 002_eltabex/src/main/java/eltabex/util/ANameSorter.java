package eltabex.util;

import java.util.Comparator;

/**
 * Orders objects by a name each subclass takes from them, ignoring case. A null, the "none" choice
 * of a list, comes first.
 */
public abstract class ANameSorter<T> implements Comparator<T> {
	protected abstract String getName(T o);

	public int compare(T o1, T o2) {
		if (o1 == null || o2 == null)
			return (o1 == null ? 0 : 1) - (o2 == null ? 0 : 1);
		return getName(o1).compareToIgnoreCase(getName(o2));
	}
}
