package eltabex.legacy_2006_2.melvotra.util;

import java.util.ArrayList;
import java.util.List;
import java.util.ListIterator;
import java.util.Set;

import eltabex.legacy_2006_2.melvotra.gui.Mediator;

import melvotra.util.IdentityHashSet;
import melvotra.util.Sets;

/**
 * A task made of subtasks, run in order and undone in reverse, with the domains' updates paused
 * meanwhile. Subclasses may queue subtasks at the first run (queueBeginRuntimeTasks).
 */
public class CompositeTask<T extends Mediator> implements Task {
	private boolean d_runtimeTasksQueued;
	private boolean d_queuingRuntimeTasks;
	private final List<Task> d_tasks = new ArrayList<Task>();
	private final List<Task> d_runtimeTasks = new ArrayList<Task>();
	private final Set<T> d_mediators;

	public CompositeTask(T mediator) {
		this(mediator != null ? Sets.fromArrayIHS(mediator) : new IdentityHashSet<T>());
	}

	public CompositeTask(Set<T> mediators) {
		d_mediators = new IdentityHashSet<T>(mediators);
	}

	protected void queueBeginRuntimeTasks() {
	}

	public final Set<T> getDomains() {
		return d_mediators;
	}

	public void addTask(Task t) {
		if (t != null)
			(d_queuingRuntimeTasks ? d_runtimeTasks : d_tasks).add(t);
	}

	public boolean canUndo() {
		for (Task t : d_runtimeTasks)
			if (!t.canUndo())
				return false;
		for (Task t : d_tasks)
			if (!t.canUndo())
				return false;
		return true;
	}

	public int getEst() {
		int est = 0;
		for (Task t : d_runtimeTasks)
			est = Math.max(est, t.getEst());
		for (Task t : d_tasks)
			est = Math.max(est, t.getEst());
		return est;
	}

	public void run() {
		pauseUpdates();
		if (!d_runtimeTasksQueued) {
			d_queuingRuntimeTasks = true;
			queueBeginRuntimeTasks();
			d_queuingRuntimeTasks = false;
			d_runtimeTasksQueued = true;
		}
		for (Task t : d_runtimeTasks)
			t.run();
		for (Task t : d_tasks)
			t.run();
		resumeUpdates();
	}

	public void undo() {
		pauseUpdates();
		undoList(d_tasks);
		undoList(d_runtimeTasks);
		resumeUpdates();
	}

	private static void undoList(List<Task> list) {
		for (ListIterator<Task> it = list.listIterator(list.size()); it.hasPrevious();)
			it.previous().undo();
	}

	protected void pauseUpdates() {
		for (T med : d_mediators)
			med.pauseUpdates();
	}

	protected void resumeUpdates() {
		for (T med : d_mediators)
			med.resumeUpdates();
	}
}
