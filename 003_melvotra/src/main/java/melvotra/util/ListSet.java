package melvotra.util;

import java.io.Serializable;
import java.util.AbstractSet;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;

/**
 * A small set kept in a list, in insertion order, whose membership is decided by a hasher's
 * equal.
 */
public class ListSet<T> extends AbstractSet<T> implements Serializable {
	private static final long serialVersionUID = 1L;

	private final IHasher<? super T> d_hasher;
	private final List<T> d_list = new ArrayList<T>(2);

	public ListSet(IHasher<? super T> hasher) {
		d_hasher = hasher;
	}

	public ListSet(IHasher<? super T> hasher, Collection<? extends T> objs) {
		this(hasher);
		addAll(objs);
	}

	/** A set of one object, compared with equals. */
	public ListSet(T obj) {
		this(JavaHasher.INSTANCE);
		add(obj);
	}

	private int find(Object o) {
		for (int ix = 0; ix < d_list.size(); ix++) {
			if (equal(d_list.get(ix), o))
				return ix;
		}
		return -1;
	}

	@SuppressWarnings("unchecked")
	private boolean equal(T member, Object o) {
		return ((IHasher<T>) d_hasher).equal(member, o);
	}

	@Override
	public boolean contains(Object o) {
		return find(o) >= 0;
	}

	@Override
	public boolean add(T o) {
		if (find(o) >= 0)
			return false;
		return d_list.add(o);
	}

	@Override
	public boolean remove(Object o) {
		int ix = find(o);
		if (ix < 0)
			return false;
		d_list.remove(ix);
		return true;
	}

	@Override
	public Iterator<T> iterator() {
		return d_list.iterator();
	}

	@Override
	public int size() {
		return d_list.size();
	}

	@Override
	public int hashCode() {
		int hash = 0;
		for (T o : d_list)
			hash += d_hasher.hash(o);
		return hash;
	}
}
