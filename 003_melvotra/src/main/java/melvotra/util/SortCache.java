package melvotra.util;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * A snapshot of a collection as an indexed list, optionally sorted, with fast index lookup.
 */
public class SortCache<T> implements Iterable<T> {
	private final List<T> d_objs;
	private Map<Object, Integer> d_indices;

	/** Keeps the collection's iteration order. */
	public SortCache(Collection<? extends T> objs) {
		d_objs = new ArrayList<T>(objs);
	}

	/** With sort set, the elements (which must be Comparable) are put in their natural order. */
	@SuppressWarnings("unchecked")
	public SortCache(Collection<? extends T> objs, boolean sort) {
		this(objs);
		if (sort)
			Collections.sort((List) d_objs);
	}

	public SortCache(Collection<? extends T> objs, Comparator<? super T> comp) {
		this(objs);
		Collections.sort(d_objs, comp);
	}

	public int size() {
		return d_objs.size();
	}

	public Iterator<T> iterator() {
		return Collections.unmodifiableList(d_objs).iterator();
	}

	public T get(int ix) {
		return d_objs.get(ix);
	}

	/** The index of an equal element, -1 if there is none. */
	public int indexOf(Object obj) {
		if (d_indices == null) {
			d_indices = new HashMap<Object, Integer>();
			for (int ix = d_objs.size() - 1; ix >= 0; ix--)
				d_indices.put(d_objs.get(ix), ix);
		}
		Integer ix = d_indices.get(obj);
		// an element whose hash code changed since the map was made (a control whose input was
		// connected, say) is found by the scan
		return ix == null ? d_objs.indexOf(obj) : ix;
	}

	/**
	 * Binary search for key in the cache, which must be sorted consistently with comp; comp is
	 * called with an element and the key. Returns the index found, else -(insertion point) - 1.
	 */
	@SuppressWarnings("unchecked")
	public int findGeneric(Object key, Comparator comp) {
		return Arrays.binarySearch(d_objs.toArray(), key, comp);
	}

	/** The index of the first element not less than key (size() when there is none). */
	@SuppressWarnings("unchecked")
	public int findLowerBound(Object key, Comparator comp) {
		int low = 0, high = d_objs.size();
		while (low < high) {
			int mid = (low + high) >>> 1;
			if (comp.compare(d_objs.get(mid), key) < 0)
				low = mid + 1;
			else
				high = mid;
		}
		return low;
	}
}
