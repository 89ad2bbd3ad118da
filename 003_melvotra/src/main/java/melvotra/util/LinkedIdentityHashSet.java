package melvotra.util;

import java.io.Serializable;
import java.util.AbstractSet;
import java.util.Collection;
import java.util.Iterator;

/**
 * A set that compares its elements by identity and iterates them in insertion order. Adding an
 * element that is already present leaves its position unchanged.
 */
public class LinkedIdentityHashSet<T> extends AbstractSet<T> implements Serializable {
	private static final long serialVersionUID = 1L;

	private final LinkedIdentityHashMap<T, Boolean> d_map = new LinkedIdentityHashMap<T, Boolean>();

	public LinkedIdentityHashSet() {
	}

	public LinkedIdentityHashSet(int expectedSize) {
	}

	public LinkedIdentityHashSet(Collection<? extends T> objs) {
		addAll(objs);
	}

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

	@Override
	public Iterator<T> iterator() {
		return d_map.keySet().iterator();
	}

	@Override
	public int size() {
		return d_map.size();
	}
}
