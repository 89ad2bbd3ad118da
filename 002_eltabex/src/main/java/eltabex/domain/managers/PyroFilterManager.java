/*
 * Wraps another manager and shows only those of its objects that are instances of a given class.
 * Reads filter: toCollection, iterator and size each build a type-filtered view over the wrapped
 * manager's collection. Every other call passes straight to the wrapped manager, unfiltered: add,
 * remove and uniqueness tasks, descriptions, lookups and the domain. Changes made through this
 * filter therefore change the wrapped manager for all its users.
 */
package eltabex.domain.managers;

import java.util.Collection;
import java.util.Iterator;
import java.util.List;

import eltabex.PyroMod;
import eltabex.domain.IPyroObject;

import melvotra.util.FilteredCollection;
import melvotra.util.FilteredIterator;
import melvotra.util.Task;

/** A manager (pass through) that filters out incompatible types */
public class PyroFilterManager<T extends IPyroObject> extends APyroManager<T> {
	static final long serialVersionUID = 1L;
	
	
/** Fields **/
	
	private final IPyroManager<? super T> d_mgr;
	private final Class<T> d_type;
	
	
/** Constructors **/
	
	public PyroFilterManager(IPyroManager<? super T> mgr, Class<T> type) {
		d_mgr = mgr;
		d_type = type;
	}
	
	
/** Manager implementation **/

	public Class<T> getType() {
		return d_type;
	}
	
	public boolean canMakeUnique(T pyroObject) {
		return d_mgr.canMakeUnique(pyroObject);
	}
	
	public Task taskMakeUnique(T pyroObject) {
		return d_mgr.taskMakeUnique(pyroObject);
	}
	
	public String describeObject(T pyroObject) {
		return d_mgr.describeObject(pyroObject);
	}
	
	@SuppressWarnings("unchecked")
	public T getExisting(T pyroObject) {
		// The wrapped manager's result is cast to T without any check of its type.
		return (T) d_mgr.getExisting(pyroObject);
	}

	public int size() {
		int size = 0;
		
		// The count is recomputed by walking the filtered view on every call. For example, 10
		// wrapped objects of which 3 match the type give 3.
		for (T obj : toCollection())  size++;
		return size;
	}

	public Task taskAdd(T pyroObject) {
		// The task is built by the wrapped manager, so running it adds to that manager directly.
		return d_mgr.taskAdd(pyroObject);
	}
	
	public Task taskAddAll(Collection<? extends T> pyroObjects) {
		return d_mgr.taskAddAll(pyroObjects);
	}
	
	public Task taskRemove(T pyroObject, T replacement) {
		return d_mgr.taskRemove(pyroObject, replacement);
	}
	
	public Task taskRemoveAll(List<? extends T> pyroObjects, List<? extends T> replacements) {
		return d_mgr.taskRemoveAll(pyroObjects, replacements);
	}
	
	
/** Java Collections management **/
	
	public Collection<? extends T> toCollection() {
		return new FilteredCollection<T>(d_mgr.toCollection(), d_type);
	}
	
	public Iterator<T> iterator() {
		// This builds its own filtered iterator over the wrapped collection rather than going
		// through toCollection.
		return new FilteredIterator<T>(d_mgr.toCollection(), d_type);
	}


/** PyroObject implementation **/

	public PyroMod getDomain() {
		return d_mgr.getDomain();
	}

	public void setDomain(PyroMod owner) {
		// Setting the domain here changes the wrapped manager's domain.
		d_mgr.setDomain(owner);
	}
	
}
