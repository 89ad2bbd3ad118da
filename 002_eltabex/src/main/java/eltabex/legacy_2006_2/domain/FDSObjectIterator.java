package eltabex.legacy_2006_2.domain;

import java.util.ArrayDeque;
import java.util.Collection;
import java.util.Deque;
import java.util.Iterator;
import java.util.NoSuchElementException;

/**
 * Iterates over FDS objects in order; when deep, each group is followed by its members (depth
 * first).
 */
public class FDSObjectIterator implements Iterator<FDSObject> {
	private final boolean d_deep;
	private final Deque<Iterator<? extends FDSObject>> d_stack = new ArrayDeque<Iterator<? extends FDSObject>>();

	public FDSObjectIterator(Collection<? extends FDSObject> objs, boolean deep) {
		d_deep = deep;
		d_stack.push(objs.iterator());
	}

	public boolean hasNext() {
		while (!d_stack.isEmpty() && !d_stack.peek().hasNext())
			d_stack.pop();
		return !d_stack.isEmpty();
	}

	public FDSObject next() {
		if (!hasNext())
			throw new NoSuchElementException();
		FDSObject obj = d_stack.peek().next();
		if (d_deep && obj instanceof FDSComposite)
			d_stack.push(((FDSComposite) obj).toCollection().iterator());
		return obj;
	}

	public void remove() {
		throw new UnsupportedOperationException();
	}
}
