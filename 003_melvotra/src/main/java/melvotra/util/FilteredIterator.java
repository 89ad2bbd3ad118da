/*
 * Walks a base iterator and yields only the elements that are instances of the given class and
 * that the filter does not reject. Filter answers can be memoised in a map the caller supplies.
 * One element is always fetched ahead, so hasNext only reads a flag. Removal is not supported.
 */
package melvotra.util;

import java.util.Collection;
import java.util.Iterator;
import java.util.Map;

/**
 * An iterator for objects of type <code>T</code> in an aggregate object.
 */
public class FilteredIterator<T> implements Iterator<T> {

	/**
	 * When this is null, the filter is asked again for every element.
	 */
	private final Map<T, Boolean> d_filterCache;
	private final Iterator<?> d_it;
	private IObjectFilter<T> d_filter;
	private boolean d_hasNext = true;
	private T d_next;
	private final Class<T> d_type;

	public FilteredIterator(Collection<?> objs, Class<T> type) {
		this(objs.iterator(), type);
	}

	public FilteredIterator(Collection<?> objs, Class<T> type,
			IObjectFilter<T> filter) {
		this(objs.iterator(), type, filter);
	}

	public FilteredIterator(Collection<?> objs, Class<T> type,
			IObjectFilter<T> filter, Map<T, Boolean> filterCache) {
		this(objs.iterator(), type, filter, filterCache);
	}

	public FilteredIterator(Iterator<?> baseIt, Class<T> type) {
		this(baseIt, type, new AcceptAllFilter<T>());
	}

	public FilteredIterator(Iterator<?> baseIt, Class<T> type,
			IObjectFilter<T> filter) {
		this(baseIt, type, filter, null);
	}

	public FilteredIterator(Iterator<?> baseIt, Class<T> type,
			IObjectFilter<T> filter, Map<T, Boolean> filterCache) {
		d_it = baseIt;
		d_filter = filter;
		d_type = type;
		d_filterCache = filterCache;
		// Fetching here makes hasNext correct before the first call to next.
		prefetchNext();
	}

	/**
	 * Sets <code>d_next</code> to be the next object in the collection that
	 * meets the criteria for the underlying IObjectFilter. Otherwise
	 * {@linkplain #d_hasNext} is set to <code>false</code> and
	 * <code>d_next</code> is <code>null</code>.
	 */
	private void prefetchNext() {
		while (true) {
			if (d_it.hasNext()) {
				Object o = d_it.next();
				// Elements of other types are skipped without ever reaching the filter.
				if (!d_type.isInstance(o))
					continue;
				if (shouldFilter(d_type.cast(o)))
					continue;
				else
					d_next = d_type.cast(o);
				break;
			}
			d_hasNext = false;
			d_next = null;
			return;
		}
	}

	private boolean shouldFilter(T obj) {
		if (d_filterCache != null) {
			Boolean result = d_filterCache.get(obj);
			if (result == null) {
				result = d_filter.shouldFilter(obj);
				// The verdict is stored, so a later lookup that matches this key reuses it and
				// skips the filter.
				d_filterCache.put(obj, result);
			}
			return result;
		} else
			return d_filter.shouldFilter(obj);
	}

	public boolean hasNext() {
		return d_hasNext;
	}

	public T next() {
		T next = d_next;
		// Fetching before returning means the filter for the following element runs inside this
		// call. Once the iterator is exhausted, next returns null instead of throwing.
		prefetchNext();
		return next;
	}

	public void remove() {
		throw new UnsupportedOperationException();
	}

}
