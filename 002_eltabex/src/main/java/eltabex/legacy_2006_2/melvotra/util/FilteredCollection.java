package eltabex.legacy_2006_2.melvotra.util;

import java.util.Collection;

/** The members of a collection that are of the given type. */
public class FilteredCollection<T> extends melvotra.util.FilteredCollection<T> {
	public FilteredCollection(Collection<?> src, Class<T> type) {
		super(src, type);
	}
}
