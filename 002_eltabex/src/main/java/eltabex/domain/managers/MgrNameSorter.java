package eltabex.domain.managers;

import eltabex.domain.IPyroObject;
import eltabex.util.ANameSorter;

/** A name sorter that uses a manager to calculate each object's name */
public class MgrNameSorter<T extends IPyroObject> extends ANameSorter<T> {
	private final IPyroManager<T> d_mgr;
	
	
	public MgrNameSorter(IPyroManager<T> mgr) {
		d_mgr = mgr;
	}
	
	
	@Override
	protected String getName(T o) {
		// Orders by the manager's description of each object, not by a name the object holds.
		return d_mgr.describeObject(o);
	}
	
}
