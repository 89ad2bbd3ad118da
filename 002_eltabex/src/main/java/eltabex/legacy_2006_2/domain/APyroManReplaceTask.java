package eltabex.legacy_2006_2.domain;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import eltabex.legacy_2006_2.PyroMod;
import eltabex.legacy_2006_2.melvotra.util.CompositeTask;

/**
 * Composite of a delete subtask followed by an add subtask. Both forward to this class's abstract
 * add/remove.
 */
public abstract class APyroManReplaceTask<K, V extends IPyroObject> extends CompositeTask<PyroMod> {
	private final IPyroManager<K, V> d_manager;
	private final List<V> d_objs;
	// if the replacement is null, a pyroObject won't be added in its place.
	private final List<V> d_replacements;
	
	protected abstract boolean add(V obj);
	protected abstract boolean remove(V obj);

	public APyroManReplaceTask(IPyroManager<K, V> manager, List<V> objs, List<V> replacements) {
		this(manager, objs, replacements, true);
	}

	/** automatically queues tasks unless told not to.
	 */
	public APyroManReplaceTask(IPyroManager<K, V> manager, List<V> objs, List<V> replacements, boolean queueTasks) {
		super(manager.getDomains());
		d_manager = manager;
		// Both lists are copied, so later changes to the caller's lists do not alter the task.
		d_objs = new ArrayList<V>(objs);
		d_replacements = (replacements == null ? null : new ArrayList<V>(replacements));
		if (queueTasks) {
			queueTasks();
		}
	}

	protected List<V> getObjects() {
		return d_objs;
	}

	protected void queueTasks() {
		// Deletion is queued before addition, so the originals are gone before replacements
		// arrive.
		queueDeleteTasks();
		queueAddTasks();
	}

	private void queueAddTasks() {
		if (d_replacements != null) {
			// Null entries are dropped and duplicate replacements collapse. If nothing remains, no
			// add subtask is queued.
			Set<V> actualReplacements = new HashSet<V>(d_replacements.size());
			for (V replacement : d_replacements) {
				if (replacement != null) {
					actualReplacements.add(replacement);
				}
			}
			if (actualReplacements.isEmpty()) {
				return;
			}

			// queue a new task which will add the actual replacements back into the manager
			addTask(new APyroManAddTask<K, V>(d_manager, actualReplacements) {
				protected boolean add(V obj) {
					return APyroManReplaceTask.this.add(obj);
				}

				protected boolean remove(V obj) {
					return APyroManReplaceTask.this.remove(obj);
				}
			});
		}
	}

	private void queueDeleteTasks() {
		// An empty object list queues no delete subtask.
		if (d_objs.isEmpty()) {
			return;
		}

		// queue a new task which will remove the old pyroObjects from the manager
		addTask(new APyroManDeleteTask<K, V>(d_manager, d_objs) {
			protected boolean add(V obj) {
				return APyroManReplaceTask.this.add(obj);
			}

			protected boolean remove(V obj) {
				return APyroManReplaceTask.this.remove(obj);
			}
		});
	}
}
