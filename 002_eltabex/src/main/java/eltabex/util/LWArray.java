package eltabex.util;

import java.lang.reflect.Array;

/**
 * Implements an ArrayList-esque interface on top of an Object.  The Object
 * may be an array or a single object.
 */
public class LWArray {
	
	/**
	 * Storage encoding: null holds no elements, the bare object holds one, and the given array
	 * itself holds two or more.
	 */
	public static <T> Object newArray(T[] objs) {
		if (objs.length == 0) return null;
		if (objs.length == 1) return objs[0];
		return objs;
	}
	
	public static <T> T[] toArray(Object coll, Class<T> type) {
		int size = size(coll);
		// With two or more elements the stored array is returned directly, so writes to it change
		// coll.
		if (size > 1) return (T[])coll;
		
		// Zero or one element needs a new array of the requested type.
		Object[] arr = (Object[])Array.newInstance(type, size);
		if (size == 1) arr[0] = coll;
		return (T[])arr;
	}
	
	public static <T> int size(Object coll) {
		if (coll == null) return 0;
		if (coll instanceof Object[]) return ((Object[])coll).length;
		return 1;
	}
	
	/**
	 * Under this encoding only null means empty.
	 */
	public static boolean isEmpty(Object coll) {
		if (coll == null) return true;
		return false;
	}
	
	public static <T> T get(Object coll, int index) {
		if (coll == null) throw new IndexOutOfBoundsException();
		if (coll instanceof Object[]) return (T)((Object[])coll)[index];
		
		// a single object only has index 0
		if (index > 0|| index < 0) throw new IndexOutOfBoundsException();
		return (T)coll;
	}
	
	/**
	 * Callers must keep the returned storage. A single element is replaced, not written in place.
	 */
	public static <T> Object set(Object coll, int index, T obj) {
		if (coll == null) throw new IndexOutOfBoundsException();
		if (coll instanceof Object[]) {
			((Object[])coll)[index] = obj;
			return coll;
		}
		
		// a single object only has index 0
		if (index > 0|| index < 0) throw new IndexOutOfBoundsException();
		return obj;
	}
}
