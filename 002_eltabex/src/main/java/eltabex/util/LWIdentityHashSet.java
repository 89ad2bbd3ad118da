package eltabex.util;

import java.util.AbstractCollection;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

import melvotra.util.IdentityHashSet;
import melvotra.util.Pair;

/**
 * Keeps its elements in d_obj as null when empty, a bare object for one, a List for two to nine,
 * or an IdentityHashSet for ten or more.
 */
public class LWIdentityHashSet<T> extends AbstractCollection<T> {
	
	private Object d_obj = null;
	
	public boolean contains(Object o) {
		return contains(d_obj, o);
	}
	
	/**
	 * A very general use contains function
	 */
	public static boolean contains(Object coll, Object o) {
		// A List is searched with ==, any other Collection answers by its own contains. Otherwise
		// coll is the single element and is matched with ==.
		if (coll instanceof List) {
			return indexOf((List)coll, o) != -1;
		} else if (coll instanceof Collection) {
			return ((Collection)coll).contains(o);
		} else if (coll == o) return true;
		else return false;
	}
	
	public Iterator<T> iterator() {
		return iterator(d_obj);
	}
	
	/**
	 * A very general use iterator function
	 */
	public static <T> Iterator<T> iterator(Object coll) {
		// Anything that is not a Collection, null included, iterates as zero or one element.
		if (coll instanceof Collection) return ((Collection)coll).iterator();
		else return new SingleIterator(coll);
	}
	
	public int size() {
		return size(d_obj);
	}
	
	public static int size(Object coll) {
		if (coll instanceof Collection) return ((Collection)coll).size();
		else if (coll != null) return 1;
		else return 0;
	}
	
	//-------------------------------------------------------------------------
	// Single iterator
	//-------------------------------------------------------------------------
	
	private static class SingleIterator<T> implements Iterator<T> {
		private Object d_obj;
		
		public SingleIterator(Object obj) {
			d_obj = obj;
		}
		
		public boolean hasNext() {
			if (d_obj != null) return true;
			else return false;
		}
		
		public T next() {
			if (d_obj == null) return null;
			T next = (T)d_obj;
			d_obj = null;
			return next;
		}
		
		public void remove() {
			throw new UnsupportedOperationException();
		}
	}
	
	//-------------------------------------------------------------------------
	// Basic list functions
	//-------------------------------------------------------------------------
	
	public boolean add(T obj) {
		// The static add may return a different storage object, so d_obj is always reassigned.
		Pair<Object,Boolean> result = add(d_obj, obj);
		d_obj = result.v1;
		return result.v2;
	}
	
	/**
	 * Adds obj to the collection, the return value is the following:
	 *     first:  the new collection object
	 *     second: whether the object was added
	 */
	public static <T> Pair<Object,Boolean> add(Object coll, T obj) {
		if (coll instanceof Set) {
			boolean result = ((Set)coll).add(obj);
			return new Pair(coll, result);
		}
		
		// want to assume that we'll be likely to add more objects than to remove to
		// this list.  having ArrayList as a concrete type branch will allow us to
		// get around this in the add function.
		if (coll instanceof List) {
			List<T> list = (List)coll;
			// The list form rejects an instance already present, compared with ==.
			int ix = indexOf(list, obj);
			if (ix != -1) return new Pair(coll, false);
			
			// The tenth element turns the nine-element list into an IdentityHashSet.
			if (list.size() == 9) {
				Set<T> set = new IdentityHashSet<T>(list);
				set.add(obj);
				coll = set;
			} else {
				list.add(obj);
			}
			return new Pair(coll, true);
		}
		
		if (coll != null) {
			// The same instance is not added twice. Otherwise the bare element and obj become a
			// two-element ArrayList.
			if (obj == coll) return new Pair(coll, false);
			List<T> list = new ArrayList<T>();
			list.add((T)coll);
			list.add(obj);
			coll = list;
			return new Pair(coll, true);
		}
		
		// Null storage: obj itself becomes the storage.
		coll = obj;
		return new Pair(coll, true);
	}
	
	/**
	 * Function to mimic List.indexOf using == instead of .equals
	 */
	private static <T> int indexOf(List<T> list, T obj) {
		for (int i=0; i<list.size(); i++) {
			if (list.get(i) == obj) return i;
		}
		return -1;
	}
	
	public boolean remove(Object o) {
		// The static remove may switch storage forms, so d_obj is always reassigned.
		Pair<Object,Boolean> result = remove(d_obj, o);
		d_obj = result.v1;
		return result.v2;
	}
	
	/**
	 * Removes an object from the collection object.  The return value is the following:
	 *     first:  the new collection object
	 *     second: whether the object was removed
	 */
	public static <T> Pair<Object,Boolean> remove(Object coll, Object o) {
		if (coll instanceof Set) {
			Set set = (Set)coll;
			if (set.remove(o)) {
				// if the size is small enough, then switch back over to a List based storage.
				// note, at this point the object is already removed
				if (set.size() <= 9) coll = new ArrayList(set);
				return new Pair(coll, true);
			}
			return new Pair(coll, false);
		}
		
		// want to assume that we'll be likely to add more objects than to remove to
		// this list.  having ArrayList as a concrete type branch will allow us to
		// get around this in the add function.
		if (coll instanceof List) {
			List<T> list = (List)coll;
			int ix = indexOf(list, (T)o);
			if (ix == -1) return new Pair(coll, false);
			
			list.remove(ix);
			// A list left with one element collapses to that bare element.
			if (list.size() == 1) coll = list.get(0);
			return new Pair(coll, true);
		}
		
		if (coll != null) {
			if (coll == o) {
				// Removing the only element leaves null storage.
				coll = null;
				return new Pair(coll, true);
			} else {
				return new Pair(coll, false);
			}
		}
		
		// Null storage has nothing to remove.
		return new Pair(coll, false);
	}
	
	public void clear() {
		d_obj = clear(d_obj);
	}
	
	public static Object clear(Object coll) {
		return null;
	}
}
