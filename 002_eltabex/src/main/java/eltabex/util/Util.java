package eltabex.util;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;

import eltabex.domain.geom.FDSComposite;

public class Util {
	
	/**
	 * Removes, in place, every element that is not an instance of type. Nulls are removed only
	 * when removeNull is true. The collection's iterator must support remove.
	 */
	public static void removeAllNotOfType(Collection<?> objs, Class<?> type, boolean removeNull) {
		Iterator<?> it = objs.iterator();
		while (it.hasNext()) {
			Object next = it.next();
			if (next == null && removeNull) it.remove();
			else if (next != null && !type.isInstance(next)) it.remove();
		}
	}
	
	/**
	 * Returns a list of the objects in the given collection that are not of the FDSComposite form.
	 * Objects that are FDSComposite are instead removed from the list, and their objects
	 * inserted in their place.
	 */
	public static <T> List<T> flatten(Collection<? extends T> coll) {
		// The capacity is only a starting size. Composites can expand the result past coll.size().
		List<T> result = new ArrayList<T>(coll.size());
		flatten(coll, result);
		return result;
	}
	
	/**
	 * Appends the objects of the given collection to the given list, expanding composites recursively.
	 */
	@SuppressWarnings("unchecked")
	private static <T> void flatten(Collection<? extends T> coll, List<T> flattened) {
		for (T obj : coll) {
			if (obj instanceof FDSComposite) {
				// Nested composites are expanded recursively, and their members keep the
				// composite's position in the order.
				flatten((Collection<? extends T>) ((FDSComposite)obj).toCollection(), flattened);
			} else {
				flattened.add(obj);
			}
		}
	}
}
