package eltabex.domain.tasks;

import java.util.Collection;

import eltabex.domain.APyroObject;

import melvotra.util.Task;

/**
 * Undoable task that replaces one member of a collection held by <code>owner</code>; a null
 * replacement just removes the old member.
 * @param <T> type of the members
 */
public class SetReplacementTask<T> implements Task {
	private final APyroObject d_owner;
	private final Collection<T> d_coll;
	private final T d_old;
	private final T d_replacement;
	private boolean d_removed;
	private boolean d_added;

	@SuppressWarnings("unchecked")
	public SetReplacementTask(APyroObject owner, Collection<T> coll, Object old, Object replacement) {
		d_owner = owner;
		d_coll = coll;
		d_old = (T) old;
		d_replacement = (T) replacement;
	}

	public void run() {
		d_removed = d_coll.remove(d_old);
		// A replacement already in the collection is not added twice, and so not removed on undo.
		d_added = d_removed && d_replacement != null && !d_coll.contains(d_replacement)
				&& d_coll.add(d_replacement);
		if (d_removed)
			d_owner.changedEvt();
	}

	public void undo() {
		if (d_added)
			d_coll.remove(d_replacement);
		if (d_removed) {
			d_coll.add(d_old);
			d_owner.changedEvt();
		}
	}

	public boolean canUndo() {
		return true;
	}

	public int getEst() {
		return 0;
	}
}
