package eltabex.util;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;

/**
 * Implements an ArrayList-esque interface on top of an Object.  The Object
 * may be a collection or a single object.  Unlike LWArray, this class will allow
 * for childless objects to become ArrayLists.
 */
public class LWArrayList {
	
	/**
	 * Same encoding as LWArray, except two or more elements go into a new ArrayList.
	 */
	public static <T> Object newList(Collection<? extends T> objs) {
		if (objs.isEmpty()) return null;
		if (objs.size() == 1) return objs.iterator().next();
		return new ArrayList<T>(objs);
	}
	
	/**
	 * Returns the new storage, which callers must keep. A bare object becomes a two-element array,
	 * and arrays grow by one copy per add. Adding to a 10-element array switches to an ArrayList
	 * of 11.
	 */
	public static <T> Object add(Object coll, T obj) {
		if (coll == null) return obj;
		if (coll instanceof Object[]) {
			Object[] arr = (Object[])coll;
			if (arr.length == 10) {
				ArrayList list = new ArrayList(arr.length+1);
				list.addAll(Arrays.asList(arr));
				list.add(obj);
				coll = list;
			} else {
				arr = resizeArray(arr, arr.length+1);
				arr[arr.length-1] = obj;
				coll = arr;
			}
			return coll;
		}
		
		// want to assume that we'll be likely to add more objects than to remove to
		// this list.  having ArrayList as a concrete type branch will allow us to
		// get around this in the add function.
		if (coll instanceof List) {
			((ArrayList)coll).add(obj);
			return coll;
		}
		
		// A single stored object plus obj become a two-element array.
		return new Object[] {coll, obj};
	}
	
	/**
	 * Copies into a fresh array. newSize must be at least arr.length.
	 */
	private static Object[] resizeArray(Object[] arr, int newSize) {
		Object[] newArr = new Object[newSize];
		for (int i=0; i<arr.length; i++) newArr[i] = arr[i];
		return newArr;
	}
	
	public static Object clear(Object coll) {
		// Empty storage is null, so callers store the returned value.
		return null;
	}
	
	public static int size(Object coll) {
		if (coll == null) return 0;
		if (coll instanceof Object[]) return ((Object[])coll).length;
		if (coll instanceof List) return ((List)coll).size();
		return 1;
	}
	
	public static boolean isEmpty(Object coll) {
		if (coll == null) return true;
		return false;
	}
	
	public static <T> T get(Object coll, int index) {
		if (coll == null) throw new IndexOutOfBoundsException();
		if (coll instanceof Object[]) return (T)((Object[])coll)[index];
		if (coll instanceof List) return (T)((List)coll).get(index);
		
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
		if (coll instanceof List) {
			((List)coll).set(index, obj);
			return coll;
		}
		
		// a single object only has index 0
		if (index > 0|| index < 0) throw new IndexOutOfBoundsException();
		return obj;
	}
}
