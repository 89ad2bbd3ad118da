package eltabex.legacy_2006_2.domain;

import java.util.Set;

import eltabex.legacy_2006_2.PyroMod;
import eltabex.legacy_2006_2.melvotra.util.Task;

/**
 * Makes an object's name unique in its manager; the renaming task is chosen when the task runs.
 */
public abstract class AMakeUniqueNameTask<V> implements Task {
	private final Set<PyroMod> d_domains;
	private final V d_obj;
	private Task d_task;

	protected abstract Task taskMakeUnique(V obj);

	public AMakeUniqueNameTask(Set<PyroMod> domains, V obj) {
		d_domains = domains;
		d_obj = obj;
	}

	public boolean canUndo() {
		return true;
	}

	public int getEst() {
		return 0;
	}

	public void run() {
		for (PyroMod d : d_domains)
			d.pauseUpdates();
		d_task = taskMakeUnique(d_obj);
		if (d_task != null)
			d_task.run();
		for (PyroMod d : d_domains)
			d.resumeUpdates();
	}

	public void undo() {
		if (d_task != null)
			d_task.undo();
	}
}
