package eltabex.util;

import java.util.Comparator;

/**
 * Orders objects by a name each subclass takes from them, ignoring case.
 */
public abstract class ANameSorter<T> implements Comparator<T> {
	protected abstract String getName(T o);

	public int compare(T o1, T o2) {
		return getName(o1).compareToIgnoreCase(getName(o2));
	}
}
