package melvotra.util;

import java.util.AbstractSet;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.WeakHashMap;

/**
 * A set that holds its elements weakly: an element that nothing else refers to drops out.
 */
public class WeakHashSet<T> extends AbstractSet<T> {
	private final WeakHashMap<T, Boolean> d_map = new WeakHashMap<T, Boolean>();

	@Override
	public boolean add(T o) {
		return d_map.put(o, Boolean.TRUE) == null;
	}

	@Override
	public boolean contains(Object o) {
		return d_map.containsKey(o);
	}

	@Override
	public boolean remove(Object o) {
		return d_map.remove(o) != null;
	}

	@Override
	public void clear() {
		d_map.clear();
	}

	/**
	 * Iterates a snapshot of the live elements, so elements may be added or removed (e.g. by an
	 * observer being notified) while iterating.
	 */
	@Override
	public Iterator<T> iterator() {
		final Iterator<T> it = new ArrayList<T>(d_map.keySet()).iterator();
		return new Iterator<T>() {
			private T d_last;

			public boolean hasNext() {
				return it.hasNext();
			}

			public T next() {
				return d_last = it.next();
			}

			public void remove() {
				d_map.remove(d_last);
			}
		};
	}

	@Override
	public int size() {
		return d_map.size();
	}
}
