package melvotra.util;

import java.util.AbstractSet;
import java.util.Collection;
import java.util.Iterator;

/**
 * A live, read-only set view of the objects of type T in a collection that the filter keeps.
 */
public class FilteredSet<T> extends AbstractSet<T> {
	private final FilteredCollection<T> d_coll;

	public FilteredSet(Collection<?> src, Class<T> type) {
		d_coll = new FilteredCollection<T>(src, type);
	}

	public FilteredSet(Collection<?> src, Class<T> type, IObjectFilter<T> filter) {
		d_coll = new FilteredCollection<T>(src, type, filter, false);
	}

	@Override
	public Iterator<T> iterator() {
		return d_coll.iterator();
	}

	@Override
	public int size() {
		return d_coll.size();
	}
}
