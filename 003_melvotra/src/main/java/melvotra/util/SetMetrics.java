/*
 * Keeps objects grouped by their exact runtime class and answers questions about them by class.
 * Each bucket in d_hash is a set created on the first add for that class and dropped once a remove
 * empties it. The query methods filter, isEmpty(IFilter) and count walk every bucket and keep
 * those whose class is assignable to one of the filter's classes. They cast each member and ask
 * the filter whether it passes. The class-only overloads use DefFilter, which passes every object.
 */
package melvotra.util;

import java.io.Serializable;
import java.util.Collection;
import java.util.Collections;
import java.util.Hashtable;
import java.util.Map;
import java.util.Set;

public class SetMetrics implements Serializable {

	public static final long serialVersionUID = 1L;

	public static interface IFilter<T> {
		boolean objectPasses(T obj);
		Class<? extends T>[] getClazzes();
		boolean reset();
	}
	
	public static abstract class AFilter<T> implements IFilter<T> {
		private final Class<? extends T>[] d_clazzes;
		public AFilter(Class<? extends T> ... clazzes) {
			d_clazzes = clazzes;
		}
		public Class<? extends T>[] getClazzes() { return d_clazzes; }
	}
	
	public final static class DefFilter<T> extends SetMetrics.AFilter<T> {
		public DefFilter(Class<? extends T> ... clazzes) {
			super(clazzes);
		}
		public final boolean objectPasses(T obj) { return true; }
		public boolean reset() { return false; }
	}
	

	private final Hashtable<Class, Set<Object>> d_hash;

	public SetMetrics(Collection s) {
		d_hash = new Hashtable<Class, Set<Object>>();
		for (Object o : s) {
			add(o);
		}
	}

	public SetMetrics() {
		this(Collections.EMPTY_SET);
	}

	/**
	 * Keyed by obj.getClass(), so a null argument throws NullPointerException.
	 */
	public boolean add(Object obj) {
		return addEntry(obj.getClass(), obj);
	}
	
	public boolean contains(Object obj) {
		Set<Object> vals = d_hash.get(obj.getClass());
		if (vals != null)
			return vals.contains(obj);
		return false;
	}
	
	public boolean remove(Object obj) {
		return removeEntry(obj.getClass(), obj);
	}

	public void clear() {
		d_hash.clear();
	}

	private boolean removeEntry(Class clazz, Object obj) {
		Set<Object> vals = d_hash.get(clazz);
		if (vals == null)
			return false;
		
		boolean removed = vals.remove(obj);
		// Dropping an emptied bucket keeps isExclusive from counting a class that no longer has
		// members.
		if (vals.isEmpty())
			d_hash.remove(clazz);
		return removed;
	}
	
	private boolean addEntry(Class clazz, Object obj) {
		Set<Object> objs = d_hash.get(clazz);
		if (objs== null) {
			objs = new LinkedIdentityHashSet<Object>();
			d_hash.put(clazz, objs);
		}
		return objs.add(obj);
	}
	
	public <T> Set<T> filter(Class<? extends T> ... clazzes) {
		return filter(new DefFilter<T>(clazzes));
	}
	
	public <T> Set<T> filter(IFilter<T> c) {
		Set<T> found = new LinkedIdentityHashSet<T>();
		for (Map.Entry<Class, Set<Object>> entry : d_hash.entrySet()) {
			// An object whose class matches several of the listed classes is visited once per
			// match. The result set absorbs the repeats, but count does not.
			for (Class<? extends T> clazz : c.getClazzes()) {
				if (clazz.isAssignableFrom(entry.getKey())) {
					for (Object o : entry.getValue()) {
						T obj = clazz.cast(o);
						if (c.objectPasses(obj))
							found.add(obj);
					}
				}
			}
		}
		return found;
	}

	public <T> boolean isEmpty(IFilter<T> c) {
		for (Map.Entry<Class, Set<Object>> entry : d_hash.entrySet()) {
			for (Class<? extends T> clazz : c.getClazzes()) {
				if (clazz.isAssignableFrom(entry.getKey())) {
					for (Object o : entry.getValue()) {
						T obj = clazz.cast(o);
						if (c.objectPasses(obj))
							return false;
					}
				}
			}
		}
		return true;
	}

	public <T> int count(IFilter<T> c) {
		int count = 0;
		for (Map.Entry<Class, Set<Object>> entry : d_hash.entrySet()) {
			for (Class<? extends T> clazz : c.getClazzes()) {
				if (clazz.isAssignableFrom(entry.getKey())) {
					for (Object o : entry.getValue()) {
						T obj = clazz.cast(o);
						if (c.objectPasses(obj))
							++count;
					}
				}
			}
		}
		return count;
	}

	/**
	 * Example: with one Integer stored, getNum(Number.class, Integer.class) returns 2, because
	 * both classes match its bucket.
	 */
	public int getNum(Class... clazzes) {
		return count(new DefFilter<Object>(clazzes));
	}
	
	public boolean isEmpty() {
		for (Set<?> set : d_hash.values()) {
			if (!set.isEmpty())
				return false;
		}
		return true;
	}

	/**
	 * True only when something is stored and every stored class is assignable to one of the given
	 * classes. With Integer and Double stored, isExclusive(Number.class) is true; adding a String
	 * makes it false, and an empty instance gives false.
	 */
	public boolean isExclusive(Class... clazzes) {
		boolean isPresent = false;
		for (Class key : d_hash.keySet()) {
			boolean keyIsPresent = false;
			for (Class clazz : clazzes) {
				if (clazz.isAssignableFrom(key)) {
					keyIsPresent = true;
					break;
				}
			}
			if (keyIsPresent)
				isPresent = true;
			else
				return false;
		}

		return isPresent;
	}
}
