package eltabex.legacy_2006_2.domain;

import java.util.Collection;

/**
 * Adds objects to a manager; undo removes those that were actually added.
 */
public abstract class APyroManAddTask<K, V extends IPyroObject> extends AAddTask<V> {
	@SuppressWarnings("unchecked")
	public APyroManAddTask(IPyroManager<K, V> manager, Collection<? extends V> objs) {
		super(manager.getDomains(), (Collection<V>) objs);
	}
}
