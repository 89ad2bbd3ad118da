/*
 * Stores pyro-objects in a HashMap under the key each subclass derives with getKey, so size,
 * iteration and lookups all come from the map. Keys are read at add and remove time. If an
 * object's key changes while it is stored, its map entry goes stale; getOutOfSync reports this and
 * synchronize repairs it by rebuilding the map. Cloning copies the map, either sharing or cloning
 * each value.
 */
package eltabex.domain.managers;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import eltabex.domain.IPyroObject;
import eltabex.domain.tasks.APyroManAddTask;
import eltabex.domain.tasks.APyroManReplaceTask;

import melvotra.util.EmptyTask;
import melvotra.util.Task;

public abstract class APyroMap<K, T extends IPyroObject> extends APyroManager<T> {
	static final long serialVersionUID = 1L;
	
	protected abstract K getKey(T obj);

	private Map<K, T> d_map;
	private boolean d_shallowClone;
	
	public APyroMap(boolean shallowClone){
		super();
		d_map = new HashMap<K, T>();
		d_shallowClone = shallowClone;
	}
	

	/**
	 * Finds all the synchronization problems in the internal hashMap.
	 * Makes no changes.
	 *  
	 * @return list of objects in the list that are out of sync.
	 */
	public List<T> getOutOfSync(){
		List<T> outOfSync = new ArrayList<T>();
		
		for (T obj : this){
			// Checks only that the current key is present. For example, an object stored under A
			// whose key now reads B is reported, since B is not a key.
			if (!getMap().containsKey(getKey(obj)))
				outOfSync.add(obj);
		}
		return outOfSync;
	}
	
	/**
	 * Synchronize the internal hashMap with the collection.
	 * Return the list of objects found to be out of sync.  
	 * 
	 * @return list of objects that were out of sync.
	 */
	public List<T> synchronize(){
		List<T> outOfSync = getOutOfSync();
		if (outOfSync.isEmpty())
			return Collections.emptyList();
		
		// Copied first because values() is a view of the map and would empty on clear. If two
		// objects now give the same key, the one put last stays.
		ArrayList<T> objs = new ArrayList<T>(d_map.values());
		d_map.clear();
		for (T obj : objs){
			K key = getKey(obj);
			d_map.put(key, obj);
		}
		return outOfSync;
	}

	protected Map<K, T> getMap() { return d_map; }

	public T get(Object key) {
		return d_map.get(key);
	}

	@Override
	public T getExisting(T pyroObject) {
		return d_map.get(getKey(pyroObject));
	}

	@Override
	public Object clone(){
		APyroMap clone;
		try {
			clone = (APyroMap)super.clone();
			// A new HashMap, so the clone's adds and removes never touch this map.
			clone.d_map = new HashMap<K, T>();

			if (d_shallowClone)
				for (T obj : d_map.values())
					clone.d_map.put(getKey(obj), obj);
			else
				for (T obj : d_map.values()){
					T cloneObj = (T) obj.clone();
					// In the deep case, each copy is keyed by the copy's own key.
					clone.d_map.put(getKey(cloneObj), cloneObj);
				}

		} catch (Throwable e) {
			// sneakyThrow rethrows any failure unchanged, checked or not; the throw keyword is
			// there only for the compiler, since the call never returns.
			throw sneakyThrow(e);
		}
		return clone;
	}

	/**
	 * Rethrows <code>thrown</code> unchanged, without declaring checked exceptions.
	 */
	@SuppressWarnings("unchecked")
	private static <E extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws E {
		// E is inferred as an unchecked type at the call, and the erased cast does no check, so
		// the original Throwable propagates.
		throw (E) thrown;
	}
	
	public String toString(){
		StringBuffer sb = new StringBuffer("[");
		sb.append(this.getClass().getName());
		sb.append(": {");
		for (K name : d_map.keySet()){
			sb.append(name);
			sb.append(", ");
		}
		if (this.size() > 0){
			// Drops the trailing ", " after the last key; for example, keys a and b give [name:
			// {a, b}].
			sb.deleteCharAt(sb.length() - 1);
			sb.deleteCharAt(sb.length() - 1);
		}
		sb.append("}]");
		return sb.toString();
	}

	@Override
	protected boolean add(T obj){
		K key = getKey(obj);
		// A taken key refuses the add with no events, even when the object is a different one.
		if (d_map.containsKey(key))
			return false;
		d_map.put(key, obj);
		super.add(obj);
		return true;
	}

	@Override
	protected boolean remove(T obj){
		K key = getKey(obj);
		// Only the exact instance stored under its key is removed; a different object with the
		// same key returns false.
		if (d_map.get(key) != obj)
			return false;
		d_map.remove(key);
		super.remove(obj);
		return true;
	}
	
	@Override
	public int size() { return d_map.size(); }
	
	@Override
	public Iterator<T> iterator(){ return d_map.values().iterator(); }

	@Override
	public Task taskAddAll(Collection<? extends T> pyroObjects) {
		return new APyroManAddTask<T>(this, pyroObjects) {
			@Override
			protected boolean add(T obj) {
				return APyroMap.this.add(obj);
			}

			@Override
			protected boolean remove(T obj) {
				return APyroMap.this.remove(obj);
			}
		};
	}

	@Override
	public Task taskRemoveAll(List<? extends T> pyroObjects, List<? extends T> replacements) {
		if (pyroObjects.isEmpty())
			return new EmptyTask();
		return new APyroManReplaceTask<T>(this, pyroObjects, replacements) {
			@Override
			protected boolean add(T obj) {
				return APyroMap.this.add(obj);
			}

			@Override
			protected boolean remove(T obj) {
				return APyroMap.this.remove(obj);
			}
		};
	}

	@Override
	public String describeObject(T pyroObject) {
		return getKey(pyroObject).toString();
	}
}
