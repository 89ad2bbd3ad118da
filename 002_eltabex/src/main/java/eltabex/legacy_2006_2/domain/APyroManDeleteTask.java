package eltabex.legacy_2006_2.domain;

import java.util.Collection;

/**
 * Removes objects from a manager; undo adds back those that were actually removed.
 */
public abstract class APyroManDeleteTask<K, V extends IPyroObject> extends ARemoveTask<V> {
	public APyroManDeleteTask(IPyroManager<K, V> manager, Collection<V> objs) {
		super(manager.getDomains(), objs);
	}
}
