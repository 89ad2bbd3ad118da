package eltabex.domain;

import java.util.AbstractCollection;
import java.util.Iterator;

import eltabex.domain.managers.IPyroManager;

/**
 * A read-only Collection view of a manager: size and contents come from the manager at each
 * call; its iterator cannot remove, so every mutating method throws
 * UnsupportedOperationException.
 * @param <V> the objects of the manager
 */
public class PyroCollection<V extends IPyroObject> extends AbstractCollection<V> {
	private final IPyroManager<V> d_manager;

	public PyroCollection(IPyroManager<V> manager) {
		d_manager = manager;
	}

	@Override
	public int size() {
		return d_manager.size();
	}

	@Override
	public Iterator<V> iterator() {
		final Iterator<V> it = d_manager.iterator();
		return new Iterator<V>() {
			public boolean hasNext() {
				return it.hasNext();
			}

			public V next() {
				return it.next();
			}
		};
	}
}
