package eltabex.domain.managers;

import java.util.Collection;
import java.util.List;

import eltabex.domain.IPyroObject;

import melvotra.util.Task;

/**
 * A collection of model objects. Changes go through undoable tasks.
 * @param <V> the objects managed
 */
public interface IPyroManager<V extends IPyroObject> extends IPyroObject, Iterable<V> {
	public Class<V> getType();

	public int size();

	public Collection<? extends V> toCollection();

	public <T> Collection<T> toCollection(Class<T> type);

	public Collection<V> sortByName();

	public <T extends V> IPyroManager<T> toManager(Class<T> subType);

	/**
	 * @return the managed object that <code>pyroObject</code> would clash with, or null
	 */
	public V getExisting(V pyroObject);

	public String describeObject(V pyroObject);

	public boolean canMakeUnique(V pyroObject);

	public Task taskMakeUnique(V pyroObject);

	public Task taskAdd(V pyroObject);

	public Task taskAddAll(Collection<? extends V> pyroObjects);

	/**
	 * @param replacement takes the place of <code>pyroObject</code> in the objects that depend
	 *            on it; may be null
	 */
	public Task taskRemove(V pyroObject, V replacement);

	public Task taskRemoveAll(List<? extends V> pyroObjects, List<? extends V> replacements);

	public Task taskClear();
}
