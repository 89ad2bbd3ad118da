package melvotra.util;

import java.lang.ref.ReferenceQueue;
import java.lang.ref.SoftReference;
import java.util.AbstractMap;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;

/**
 * A cache map whose values are held softly: the collector may drop them when memory runs short,
 * and their entries go with them.
 */
public class SoftHashMap<K, V> extends AbstractMap<K, V> {
	private final Map<K, ValueRef<K, V>> d_map = new HashMap<K, ValueRef<K, V>>();
	private final ReferenceQueue<V> d_queue = new ReferenceQueue<V>();

	private static class ValueRef<K, V> extends SoftReference<V> {
		final K key;

		ValueRef(K key, V value, ReferenceQueue<V> queue) {
			super(value, queue);
			this.key = key;
		}
	}

	@SuppressWarnings("unchecked")
	private void expunge() {
		ValueRef<K, V> ref;
		while ((ref = (ValueRef<K, V>) d_queue.poll()) != null) {
			if (d_map.get(ref.key) == ref)
				d_map.remove(ref.key);
		}
	}

	@Override
	public V get(Object key) {
		expunge();
		ValueRef<K, V> ref = d_map.get(key);
		return ref == null ? null : ref.get();
	}

	@Override
	public boolean containsKey(Object key) {
		return get(key) != null;
	}

	@Override
	public V put(K key, V value) {
		expunge();
		ValueRef<K, V> old = d_map.put(key, new ValueRef<K, V>(key, value, d_queue));
		return old == null ? null : old.get();
	}

	@Override
	public V remove(Object key) {
		expunge();
		ValueRef<K, V> old = d_map.remove(key);
		return old == null ? null : old.get();
	}

	@Override
	public void clear() {
		d_map.clear();
	}

	@Override
	public int size() {
		expunge();
		return d_map.size();
	}

	/** A snapshot of the entries whose values are still held. */
	@Override
	public Set<Map.Entry<K, V>> entrySet() {
		expunge();
		Set<Map.Entry<K, V>> entries = new LinkedHashSet<Map.Entry<K, V>>();
		for (Map.Entry<K, ValueRef<K, V>> e : d_map.entrySet()) {
			V value = e.getValue().get();
			if (value != null)
				entries.add(new SimpleImmutableEntry<K, V>(e.getKey(), value));
		}
		return entries;
	}
}
