package eltabex.legacy_2006_2.melvotra.util;

import java.util.AbstractCollection;
import java.util.Collection;
import java.util.Iterator;

/** A collection whose members are all of a known type. */
public class TypedCollection<T> extends AbstractCollection<T> {
	private final Collection<T> d_coll;
	private final Class<? extends T> d_type;

	public TypedCollection(Collection<T> coll, Class<? extends T> type) {
		d_coll = coll;
		d_type = type;
	}

	public Class<? extends T> getType() {
		return d_type;
	}

	public Iterator<T> iterator() {
		return d_coll.iterator();
	}

	public int size() {
		return d_coll.size();
	}
}
