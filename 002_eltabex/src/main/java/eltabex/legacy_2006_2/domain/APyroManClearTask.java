package eltabex.legacy_2006_2.domain;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import eltabex.legacy_2006_2.melvotra.util.Task;

/**
 * Removes every object of a manager; undo adds them back.
 */
public abstract class APyroManClearTask<K, V extends IPyroObject> implements Task {
	private final IPyroManager<K, V> d_manager;
	private List<V> d_removed;

	protected abstract void addAll(Collection<V> objs);

	protected abstract void removeAll(Collection<V> objs);

	public APyroManClearTask(IPyroManager<K, V> manager) {
		d_manager = manager;
	}

	public boolean canUndo() {
		return true;
	}

	public int getEst() {
		return 0;
	}

	public void run() {
		d_removed = new ArrayList<V>(d_manager.toCollection());
		removeAll(d_removed);
	}

	public void undo() {
		addAll(d_removed);
	}
}
