package melvotra.util;

import java.util.HashMap;
import java.util.LinkedHashMap;

/**
 * A theHashMap that keeps its keys in insertion order.
 */
public class theLinkedHashMap<K, V> extends theHashMap<K, V> {
	private static final long serialVersionUID = 1L;

	public theLinkedHashMap(int initialCapacity, float loadFactor, IHasher<? super K> hasher) {
		super(initialCapacity, loadFactor, hasher);
	}

	@Override
	protected HashMap<Key, V> newInnerMap(int initialCapacity, float loadFactor) {
		return new LinkedHashMap<Key, V>(initialCapacity, loadFactor);
	}
}
