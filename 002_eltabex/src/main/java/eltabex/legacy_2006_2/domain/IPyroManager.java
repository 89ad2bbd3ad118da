package eltabex.legacy_2006_2.domain;

import java.util.Collection;
import java.util.List;

import eltabex.legacy_2006_2.PyroMod;
import eltabex.legacy_2006_2.melvotra.gui.ADomainObject;
import eltabex.legacy_2006_2.melvotra.util.Task;

/**
 * Holds the objects of one type of the 2006 model by key; every change is made through a task.
 */
public interface IPyroManager<K, V extends IPyroObject> extends Iterable<V>, ADomainObject.IDomainOwner<PyroMod> {
	public Class<V> getVClass();
	public Class<K> getKClass();
	public Collection<? extends V> toCollection();
	public V get(K key);
	public boolean contains(K key);
	public int size();
	public boolean isEmpty();
	public V[] toArray();
	public V[] toArray(V[] array);
	public boolean canMakeUnique(V pyroObject);
	public Task taskMakeUnique(V pyroObject);
	public Task taskAdd(V pyroObject);
	public Task taskAddAll(Collection<? extends V> pyroObjects);
	public Task taskRemoveAll(List<V> pyroObjects, List<V> replacements);
}
