package eltabex.legacy_2006_2.domain;

import eltabex.legacy_2006_2.melvotra.util.Task;

/**
 * Copies the state of a base object onto an object; undo copies back the state the object had.
 */
public abstract class AImprintTask<T extends FDSObject> implements Task {
	private final T d_obj;
	private final T d_base;
	private final Class<T> d_type;
	private T d_saved;

	protected abstract void imprint(T objToImprint, T baseObject);

	public AImprintTask(T obj, T baseObject, Class<T> type) {
		d_obj = obj;
		d_base = baseObject;
		d_type = type;
	}

	public boolean canUndo() {
		return true;
	}

	public int getEst() {
		return 0;
	}

	public void run() {
		d_saved = d_type.cast(d_obj.clone());
		imprint(d_obj, d_base);
	}

	public void undo() {
		imprint(d_obj, d_saved);
	}
}
