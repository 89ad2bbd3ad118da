package melvotra.util;

import java.io.Serializable;

/**
 * Equality and hashing for the keys of a theHashMap, in place of the keys' own.
 */
public interface IHasher<T> extends Serializable {
	boolean equal(T o1, Object o2);
	int hash(Object o);
}
