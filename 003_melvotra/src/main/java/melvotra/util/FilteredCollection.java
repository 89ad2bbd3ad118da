package melvotra.util;

import java.util.AbstractCollection;
import java.util.Collection;
import java.util.IdentityHashMap;
import java.util.Iterator;
import java.util.Map;

/**
 * A live, read-only view of the objects of type T in a collection that the filter keeps. With
 * caching on, the filter is asked once per object over the life of the view.
 */
public class FilteredCollection<T> extends AbstractCollection<T> {
	private final Collection<?> d_src;
	private final Class<T> d_type;
	private final IObjectFilter<T> d_filter;
	private final Map<T, Boolean> d_filterCache;

	public FilteredCollection(Collection<?> src, Class<T> type) {
		this(src, type, new AcceptAllFilter<T>(), false);
	}

	public FilteredCollection(Collection<?> src, Class<T> type, IObjectFilter<T> filter) {
		this(src, type, filter, true);
	}

	public FilteredCollection(Collection<?> src, Class<T> type, IObjectFilter<T> filter, boolean cacheFilterResults) {
		d_src = src;
		d_type = type;
		d_filter = filter;
		d_filterCache = cacheFilterResults ? new IdentityHashMap<T, Boolean>() : null;
	}

	@Override
	public Iterator<T> iterator() {
		return new FilteredIterator<T>(d_src, d_type, d_filter, d_filterCache);
	}

	@Override
	public int size() {
		int size = 0;
		for (Iterator<T> it = iterator(); it.hasNext(); it.next())
			size++;
		return size;
	}
}
