/*
 * Keeps named objects in a map keyed by each object's current name. The map has no key of its own
 * stored beside the name, so a rename must move the entry. taskRename does that by taking the
 * entry out under the old name, renaming, and putting it back under the new one. taskMakeUnique
 * renames an object to a free name taken from Util.getUniqueName, and getUniqueSorter orders
 * objects by name ignoring case.
 */
package eltabex.domain.managers;

import java.util.Comparator;

import eltabex.PyroMod;
import eltabex.domain.INamed;
import eltabex.domain.tasks.AMakeUniqueNameTask;
import eltabex.domain.tasks.ASetNameTask;

import melvotra.util.Task;

/** A map (enforcing uniqueness by name) of objects managed by EltaBex */
public abstract class APyroUniqueMap<T extends INamed> extends APyroMap<String, T> implements IUniquePyroManager<T> {
	static final long serialVersionUID = 1L;
	
	
/** Constructors **/
	
	public APyroUniqueMap(boolean shallowClone) {
		super(shallowClone);
	}
	

/** MgrUniqueMap implementation **/
	
	protected String getKey(T obj) {
		return obj.getName();
	}
	
	public boolean canMakeUnique(T pyroObject) {
		return true;
	}
	
	public Task taskMakeUnique(T pyroObject) {
		return new AMakeUniqueNameTask<T>(getDomain(), pyroObject) {
			protected Task taskMakeUnique(T obj) {
				// Util returns the name unchanged when it is free. Otherwise it appends a
				// two-digit counter from 2: if "Fuel" is taken this gives "Fuel02", or "Fuel03" if
				// that is taken as well.
				String newName = eltabex.domain.managers.Util.getUniqueName(
					APyroUniqueMap.this, obj.getName());
				
				return obj.taskSetName(newName);
			}
		};
	}
	
	public Task taskRename(final T obj, String name) {
		return new ASetNameTask(name) {
			protected String getName() {
				return obj.getName();
			}
			
			protected void setName(String name) {
				// Renaming to the same name, or to a name another object already holds, is
				// silently ignored, which keeps keys unique.
				if (obj.getName().equals(name)  ||  getMap().containsKey(name))  return;
				
				pauseUpdates();
				
				// The entry must be removed before the rename, because afterwards getName returns
				// the new name and the old key would be left behind.
				getMap().remove(obj.getName());
				obj.taskSetName(name).run();
				getMap().put(name, obj);
				
				changedEvt(PyroMod.EVT_ORDER_CHANGED);
				
				resumeUpdates();
			}
		};
	}
	
	
/** Java Collections management **/
	
	public Comparator<T> getUniqueSorter() {
		return new Comparator<T>() {
			public int compare(T o1, T o2) {
				// Keys are compared exactly, but this sorter ignores case, so "fuel" and "Fuel"
				// can both be keys yet sort as equal.
				return o1.getName().compareToIgnoreCase(o2.getName());
			}
		};
	}
}
