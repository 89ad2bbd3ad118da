package eltabex.domain.tasks;

import melvotra.util.Task;

/**
 * Undoable task that replaces one reference held by its owner: run sets the replacement, undo
 * sets the old object back.
 * @param <T> type of the reference
 */
public abstract class AReplaceRefTask<T> implements Task {
	private final T d_old;
	private final T d_replacement;

	@SuppressWarnings("unchecked")
	public AReplaceRefTask(Object old, Object replacement) {
		d_old = (T) old;
		d_replacement = (T) replacement;
	}

	/**
	 * Stores <code>obj</code> (may be null) as the owner's reference.
	 */
	protected abstract void set(T obj);

	public void run() {
		set(d_replacement);
	}

	public void undo() {
		set(d_old);
	}

	public boolean canUndo() {
		return true;
	}

	public int getEst() {
		return 0;
	}
}
