/*
 * Keeps grids keyed by name. add refuses a grid whose name is already present, and get finds a
 * grid by scanning for an equal name. Renaming and unique-naming are done through tasks, and the
 * rename task does nothing when the name is unchanged or already used by another grid.
 */
package eltabex.domain;

import java.io.Serializable;

import eltabex.domain.managers.ADepPyroList;
import eltabex.domain.managers.IUniquePyroManager;
import eltabex.domain.managers.Util;
import eltabex.domain.tasks.AMakeUniqueNameTask;
import eltabex.domain.tasks.ASetNameTask;

import melvotra.util.Task;

public class GridList extends ADepPyroList<Grid> implements Serializable, IUniquePyroManager<Grid> {
	static final long serialVersionUID = 1L;
	
	public Class<Grid> getType() {
		return Grid.class;
	}
	
	/**
	 * On a name clash it returns false and leaves the list unchanged.
	 */
	protected boolean add(Grid pyroObject, int index) {
		if(get(pyroObject.getName()) != null) {
			return false;
		}
		
		return super.add(pyroObject,index);
	}
	
	/**
	 * Returns the first grid whose name equals the key, or null.
	 */
	public Grid get(Object key) {
		for(Grid g : this.toCollection()) {
			if(g.getName().equals(key)) {
				return g;
			}
		}
		return null;
	}

	public Task taskRename(final Grid obj, String newName) {
		return new ASetNameTask(newName) {
			protected String getName() {
				return obj.getName();
			}
			protected void setName(String name) {
				// An unchanged name, or one held by a different grid, leaves obj untouched with no
				// error.
				if(name.equals(obj.getName())) { return; }
				for(Grid g : GridList.this) {
					if(g != obj && g.getName().equals(name)) {
						return;
					}
				}
				
				obj.taskSetName(name).run();
			}
		};
	}
	
	public boolean canMakeUnique(Grid pyroObject) {
		return true;
	}

	public Task taskMakeUnique(Grid pyroObject) {
		return new AMakeUniqueNameTask<Grid>(getDomain(),pyroObject) {
			protected Task taskMakeUnique(Grid obj) {
				// The base is the object's current name, made unique against the names in this
				// list.
				return obj.taskSetName(Util.getUniqueName(GridList.this,obj.getName()));
			}
		};
	}

	public String describeObject(Grid pyroObject) {
		return pyroObject.getName();
	}

	/**
	 * Returns the grid holding this name, which may be the given object itself.
	 */
	public Grid getExisting(Grid pyroObject) {
		return get(pyroObject.getName());
	}

	public String getUniqueName(String baseName) {
		return Util.getUniqueName(this,baseName);
	}
}
