/*
 * Keeps the managed objects in its own set, by default one built on reference identity, so
 * membership means the very same instance. add and addAll refuse objects already held before
 * touching the set and passing the call on to the superclass, and remove passes its call on only
 * when the object was actually present. taskAddAll and taskRemoveAll return add and replace tasks
 * whose add and remove hooks call back into these protected methods. Uniqueness is never a problem
 * here, so taskMakeUnique is an empty task.
 */
package eltabex.domain.managers;

import java.util.Collection;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

import eltabex.domain.IPyroObject;
import eltabex.domain.tasks.APyroManAddTask;
import eltabex.domain.tasks.APyroManReplaceTask;

import melvotra.util.EmptyTask;
import melvotra.util.IdentityHashSet;
import melvotra.util.Task;

/** Abstract superclass that all EltaBex set managers must extend.
*/
public abstract class APyroSet<T extends IPyroObject> extends APyroManager<T> {
	static final long serialVersionUID = 1L;
	
	
/** Fields **/
	
	private Set<T> d_objs = createSet();
	
	
	protected Set<T> createSet() {
		return new IdentityHashSet<T>();
	}
	
	
/** Manager implementation **/
	
	public T getExisting(T pyroObject) {
		// With the identity set from createSet, an equal but distinct object gives null; only the
		// stored instance itself is returned.
		return d_objs.contains(pyroObject) ? pyroObject : null;
	}
	
	public boolean canMakeUnique(T pyroObject) {
		return true;
	}
	
	public Task taskMakeUnique(T pyroObject) {
		return new EmptyTask();
	}

	public int size() {
		return d_objs.size();
	}

	public Iterator<T> iterator() {
		return d_objs.iterator();
	}

	@Override
	public Object clone(){
		// The clone gets its own set, sharing the stored objects, so adds and removes on it never
		// touch this set.
		APyroSet<T> clone = (APyroSet<T>) super.clone();
		clone.d_objs = createSet();
		clone.d_objs.addAll(d_objs);
		return clone;
	}

	
/** APyroManager implementation **/

	protected boolean add(T obj) {
		// Checking first keeps a duplicate out of both this set and the superclass's add.
		if (getExisting(obj)!=null)  return false;  // object already in manager
		
		d_objs.add(obj);
		return super.add(obj);
	}
	
	protected boolean addAll(Collection<? extends T> objs) {
		// If any one object is already held, the whole call fails and nothing is added. For
		// example, adding [a, b] when b is present leaves a out too.
		for (T obj : objs)  if (getExisting(obj) != null)  return false;  // object already in manager
		
		d_objs.addAll(objs);
		return super.addAll(objs);
	}
	
	protected boolean remove(T obj) {
		// An object this set does not hold makes the call return false without reaching the
		// superclass.
		if (!d_objs.remove(obj))  return false;
		return super.remove(obj);
	}
	
	protected boolean removeAll(Collection<? extends T> objs) {
		// Unlike remove, the superclass is always called, whether or not the objects were in this
		// set.
		d_objs.removeAll(objs);
		return super.removeAll(objs);
	}
	
	public Task taskAddAll(Collection<? extends T> pyroObjects) {
		return new APyroManAddTask<T>(this, pyroObjects) {
			protected boolean add(T obj) {
				return APyroSet.this.add(obj);
			}
			
			protected boolean remove(T obj) {
				return APyroSet.this.remove(obj);
			}
		};
	}
	
	public Task taskRemoveAll(List<? extends T> pyroObjects, List<? extends T> replacements) {
		// An empty removal list yields a no-op task instead of a replace task over nothing.
		if (pyroObjects.isEmpty()) return new EmptyTask();
		
		return new APyroManReplaceTask<T>(this, pyroObjects, replacements) {
			protected boolean add(T obj) {
				return APyroSet.this.add(obj);
			}
			
			protected boolean remove(T obj) {
				return APyroSet.this.remove(obj);
			}
		};
	}
}
