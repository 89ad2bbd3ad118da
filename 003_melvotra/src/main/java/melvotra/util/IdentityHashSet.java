package melvotra.util;

import java.io.Serializable;
import java.util.Collection;
import java.util.IdentityHashMap;
import java.util.Iterator;
import java.util.Set;

/**
 * Java lacks a true identity set. This class approximates the functionality
 * using an {@code IdentityHashMap<T,T>}. Note: the {@code toArray()} method
 * does not return objects in any particular order.
 * 
 * Below is a convenient method for running identity tests (with objects that
 * don't override {@code equals()}:
 * 
 * <pre>
 * <code>
 * IdentityHashSet&lt;A&gt; set = new IdentityHashSet&lt;A&gt;();
 * 
 * A a0 = new A(), a1 = new A();
 * assert set.isEmpty();
 * assert set.add(a0);
 * assert !set.isEmpty();
 * assert set.contains(a0);
 * assert !set.contains(a1);
 * assert !set.contains(new A());
 * assert !set.add(a0);
 * assert set.add(a1);
 * </code>
 * </pre>
 * @param <T> The type of elements in this set.
 */
public class IdentityHashSet<T> implements Set<T>, Serializable {

	static final long serialVersionUID = 1L;

	/**
	 * Elements are the keys, compared with ==. The values are always null.
	 */
	private final IdentityHashMap<T, T> d_map;

	public IdentityHashSet() {
		d_map = new IdentityHashMap<T, T>();
	}

	public IdentityHashSet(int expectedMaxSize) {
		d_map = new IdentityHashMap<T, T>(expectedMaxSize);
	}

	/**
	 * Instances repeated in the source collapse to one, while equal but distinct objects are all
	 * kept.
	 */
	public IdentityHashSet(Collection<? extends T> set) {
		d_map = new IdentityHashMap<T, T>(set.size());
		for (T obj : set) {
			add(obj);
		}
	}

	public int size() {
		return d_map.size();
	}

	public boolean isEmpty() {
		return d_map.isEmpty();
	}

	public boolean contains(Object o) {
		return d_map.containsKey(o);
	}

	public boolean containsAll(Collection<?> c) {
		for (Object o : c) {
			if (!contains(o))
				return false;
		}
		return true;
	}

	public Iterator<T> iterator() {
		return d_map.keySet().iterator();
	}

	public Object[] toArray() {
		return d_map.keySet().toArray();
	}

	public <T2> T2[] toArray(T2[] a) {
		return d_map.keySet().toArray(a);
	}

	/**
	 * An instance already present is left in place and the call returns false.
	 */
	public boolean add(T o) {
		if (d_map.containsKey(o))
			return false;

		d_map.put(o, null);
		return true;
	}

	/**
	 * Returns true only when every element was new. One already-present instance makes it false
	 * even though the others were added.
	 */
	public boolean addAll(Collection<? extends T> c) {
		boolean allAdded = true;
		for (T o : c) {
			allAdded &= add(o);
		}
		return allAdded;
	}

	public boolean remove(Object o) {
		return d_map.keySet().remove(o);
	}

	public boolean removeAll(Collection<?> c) {
		return d_map.keySet().removeAll(c);
	}

	public boolean retainAll(Collection<?> c) {
		return d_map.keySet().retainAll(c);
	}

	public void clear() {
		d_map.clear();
	}

	/**
	 * Compares through the key set, so membership of the other set's elements is tested by
	 * identity.
	 */
	public boolean equals(Object obj) {
		if (obj == this)
			return true;
		if (!(obj instanceof Set<?>))
			return false;
		return d_map.keySet().equals(obj);
	}

	public int hashCode() {
		return d_map.keySet().hashCode();
	}
	
	public String toString() {
		return d_map.keySet().toString();
	}

}
