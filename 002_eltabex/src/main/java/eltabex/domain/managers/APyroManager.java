/*
 * Supplies the shared bookkeeping that concrete managers call after changing their own storage.
 * Adding sets each object's domain to the manager's, and removing sets it to null. In both cases
 * the added or removed event and the children-changed event are fired between pauseUpdates and
 * resumeUpdates. The single-object and clear tasks are built from the subclass's taskAddAll and
 * taskRemoveAll.
 */
package eltabex.domain.managers;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;

import eltabex.PyroMod;
import eltabex.domain.APyroObject;
import eltabex.domain.IPyroObject;
import eltabex.domain.PyroCollection;
import eltabex.domain.dependencies.DepSnapshot;
import eltabex.domain.dependencies.IDependent;

import melvotra.util.FilteredCollection;
import melvotra.util.Task;
import melvotra.util.theUtil;

/** Base class for collections of pyro-objects.
 * 
 */
public abstract class APyroManager<V extends IPyroObject>
	extends APyroObject implements IPyroManager<V>, IDependent
{
	static final long serialVersionUID = 1L;

	@Override
	public void setDomain(PyroMod owner){
		// Moving the manager to another domain also moves every member.
		super.setDomain(owner);
		
		for (V obj : this){
			obj.setDomain(owner);
		}
	}
	
	protected boolean add(V obj){
		pauseUpdates();
		// The domain is set before addedEvt, so handlers see the object already attached.
		obj.setDomain(getDomain());
		addedEvt(obj);
		changedEvt(PyroMod.EVT_CHILDREN_ADDED);
		resumeUpdates();
		// Always true; subclasses decide any refusal before calling this.
		return true;
	}

	protected boolean addAll(Collection<? extends V> objs){
		pauseUpdates();
		for (V obj : objs)
			obj.setDomain(getDomain());
		addedEvt(objs);
		changedEvt(PyroMod.EVT_CHILDREN_ADDED);
		resumeUpdates();
		return true;
	}

	protected boolean remove(V obj){
		pauseUpdates();
		obj.setDomain(null);
		removedEvt(obj);
		changedEvt(PyroMod.EVT_CHILDREN_REMOVED);
		resumeUpdates();
		return true;
	}

	protected boolean removeAll(Collection<? extends V> objs){
		pauseUpdates();
		for (V obj : objs)
			obj.setDomain(null);
		removedEvt(objs);
		changedEvt(PyroMod.EVT_CHILDREN_REMOVED);
		resumeUpdates();
		return true;
	}

	@Override
	public Task taskAdd(V pyroObject){
		return taskAddAll(Arrays.asList(pyroObject));
	}
	
	@Override
	public Task taskRemove(V pyroObject, V replacement) {
		assert(pyroObject != null);
		// A missing replacement becomes a null list, not a list holding null.
		List<? extends V> rep = (replacement == null) ? null : Arrays.asList(replacement); 
		return taskRemoveAll(Arrays.asList(pyroObject), rep);
	}
	
	public Task taskClear(){
		// Copies the current members into a separate ArrayList before building the removal task.
		return taskRemoveAll(new ArrayList<V>(toCollection()), null);
	}
	
	@Override
	public Collection<? extends V> toCollection(){
		return new PyroCollection<V>(this);
	}
	
	@Override
	public Collection<V> sortByName(){
		return theUtil.sort(new MgrNameSorter<V>(this), toCollection());
	}
	
	@SuppressWarnings("unchecked")
	public <T> Collection<T> toCollection(Class<T> type){
		return new FilteredCollection(toCollection(), type);
	}
	
	public <T extends V> IPyroManager<T> toManager(Class<T> subType) {
		return new PyroFilterManager<T>(this, subType);
	}

	@Override
	public boolean takeDepSnapshot(DepSnapshot deps){
		return deps.add(this, toCollection());
	}
}
