package melvotra.util;

import java.io.Serializable;
import java.util.Map;

/**
 * A map that compares keys by identity and iterates them in insertion order.
 */
public class LinkedIdentityHashMap<K, V> extends theLinkedHashMap<K, V> implements Serializable {
	private static final long serialVersionUID = 1L;

	public LinkedIdentityHashMap() {
		super(16, 0.75f, IdentityHasher.INSTANCE);
	}

	public LinkedIdentityHashMap(Map<? extends K, ? extends V> map) {
		this();
		putAll(map);
	}
}
