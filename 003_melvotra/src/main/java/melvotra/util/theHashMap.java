package melvotra.util;

import java.io.Serializable;
import java.util.AbstractMap;
import java.util.AbstractSet;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

/**
 * A hash map whose keys are compared and hashed by an IHasher instead of their own equals and
 * hashCode. The entries live in an inner map of hasher-wrapped keys.
 */
public class theHashMap<K, V> extends AbstractMap<K, V> implements Cloneable, Serializable {
	private static final long serialVersionUID = 1L;

	private final IHasher<? super K> d_hasher;
	private HashMap<Key, V> d_map;

	public theHashMap(IHasher<? super K> hasher) {
		d_hasher = hasher;
		d_map = newInnerMap(16, 0.75f);
	}

	public theHashMap(int initialCapacity, float loadFactor, IHasher<? super K> hasher) {
		d_hasher = hasher;
		d_map = newInnerMap(initialCapacity, loadFactor);
	}

	protected HashMap<Key, V> newInnerMap(int initialCapacity, float loadFactor) {
		return new HashMap<Key, V>(initialCapacity, loadFactor);
	}

	public IHasher<? super K> getHasher() {
		return d_hasher;
	}

	/** A key as the hasher sees it. */
	protected static final class Key implements Serializable {
		private static final long serialVersionUID = 1L;
		final Object obj;
		private final IHasher d_hasher;

		Key(Object obj, IHasher hasher) {
			this.obj = obj;
			d_hasher = hasher;
		}

		@Override
		public int hashCode() {
			return obj == null ? 0 : d_hasher.hash(obj);
		}

		@SuppressWarnings("unchecked")
		@Override
		public boolean equals(Object o) {
			if (!(o instanceof Key))
				return false;
			Object other = ((Key) o).obj;
			if (obj == null || other == null)
				return obj == other;
			return d_hasher.equal(obj, other);
		}
	}

	private Key key(Object o) {
		return new Key(o, d_hasher);
	}

	@Override
	public int size() {
		return d_map.size();
	}

	@Override
	public boolean isEmpty() {
		return d_map.isEmpty();
	}

	@Override
	public V get(Object key) {
		return d_map.get(key(key));
	}

	@Override
	public boolean containsKey(Object key) {
		return d_map.containsKey(key(key));
	}

	@Override
	public boolean containsValue(Object value) {
		return d_map.containsValue(value);
	}

	@Override
	public V put(K key, V value) {
		return d_map.put(key(key), value);
	}

	@Override
	public void putAll(Map<? extends K, ? extends V> m) {
		for (Map.Entry<? extends K, ? extends V> e : m.entrySet())
			put(e.getKey(), e.getValue());
	}

	@Override
	public V remove(Object key) {
		return d_map.remove(key(key));
	}

	@Override
	public void clear() {
		d_map.clear();
	}

	@Override
	public Collection<V> values() {
		return d_map.values();
	}

	@Override
	public Set<K> keySet() {
		return new AbstractSet<K>() {
			public Iterator<K> iterator() {
				final Iterator<Key> it = d_map.keySet().iterator();
				return new Iterator<K>() {
					public boolean hasNext() {
						return it.hasNext();
					}

					@SuppressWarnings("unchecked")
					public K next() {
						return (K) it.next().obj;
					}

					public void remove() {
						it.remove();
					}
				};
			}

			public int size() {
				return d_map.size();
			}

			public boolean contains(Object o) {
				return containsKey(o);
			}

			public boolean remove(Object o) {
				return d_map.keySet().remove(key(o));
			}
		};
	}

	@Override
	public Set<Map.Entry<K, V>> entrySet() {
		return new AbstractSet<Map.Entry<K, V>>() {
			public Iterator<Map.Entry<K, V>> iterator() {
				final Iterator<Map.Entry<Key, V>> it = d_map.entrySet().iterator();
				return new Iterator<Map.Entry<K, V>>() {
					public boolean hasNext() {
						return it.hasNext();
					}

					public Map.Entry<K, V> next() {
						final Map.Entry<Key, V> e = it.next();
						return new Map.Entry<K, V>() {
							@SuppressWarnings("unchecked")
							public K getKey() {
								return (K) e.getKey().obj;
							}

							public V getValue() {
								return e.getValue();
							}

							public V setValue(V value) {
								return e.setValue(value);
							}

							public boolean equals(Object o) {
								if (!(o instanceof Map.Entry))
									return false;
								Map.Entry<?, ?> other = (Map.Entry<?, ?>) o;
								return e.getKey().equals(key(other.getKey()))
										&& Objects.equals(e.getValue(), other.getValue());
							}

							public int hashCode() {
								return e.getKey().hashCode() ^ Objects.hashCode(e.getValue());
							}
						};
					}

					public void remove() {
						it.remove();
					}
				};
			}

			public int size() {
				return d_map.size();
			}
		};
	}

	@SuppressWarnings("unchecked")
	@Override
	public Object clone() {
		try {
			theHashMap<K, V> copy = (theHashMap<K, V>) super.clone();
			copy.d_map = (HashMap<Key, V>) d_map.clone();
			return copy;
		} catch (CloneNotSupportedException e) {
			throw new InternalError(e);
		}
	}
}
