package eltabex.legacy_2006_2.domain;

import java.util.Collection;
import java.util.Iterator;
import java.util.NoSuchElementException;

/** Iterates over the FDS objects of one type. */
public class FDSObjectTypeIterator<T> implements Iterator<T> {
	private final FDSObjectIterator d_it;
	private final Class<T> d_type;
	private T d_next;

	public FDSObjectTypeIterator(Collection<? extends FDSObject> objs, boolean deep, Class<T> type) {
		d_it = new FDSObjectIterator(objs, deep);
		d_type = type;
	}

	public boolean hasNext() {
		while (d_next == null && d_it.hasNext()) {
			FDSObject obj = d_it.next();
			if (d_type.isInstance(obj))
				d_next = d_type.cast(obj);
		}
		return d_next != null;
	}

	public T next() {
		if (!hasNext())
			throw new NoSuchElementException();
		T obj = d_next;
		d_next = null;
		return obj;
	}

	public void remove() {
		throw new UnsupportedOperationException();
	}
}
