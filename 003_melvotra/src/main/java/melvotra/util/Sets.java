package melvotra.util;

import java.util.Arrays;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.Set;

/**
 * Builds sets from arrays.
 */
public class Sets {
	/** A new hash set of the set's elements and the given ones. */
	public static <T> Set<T> appendHS(Set<? extends T> set, T... objs) {
		Set<T> result = new HashSet<T>(set);
		result.addAll(Arrays.asList(objs));
		return result;
	}

	public static <T> Set<T> fromArrayHS(T... objs) {
		return new HashSet<T>(Arrays.asList(objs));
	}

	/** Compares the elements by identity. */
	public static <T> Set<T> fromArrayIHS(T... objs) {
		return new IdentityHashSet<T>(Arrays.asList(objs));
	}

	/** Keeps the array's order. */
	public static <T> Set<T> fromArrayLHS(T... objs) {
		return new LinkedHashSet<T>(Arrays.asList(objs));
	}
}
