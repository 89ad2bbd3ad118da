/*
 * Runs a group of child tasks, then replaces each domain's selection with a fixed set of objects,
 * with updates paused throughout.
 */
package eltabex.domain.tasks;

import java.util.Arrays;
import java.util.Collection;
import java.util.Vector;

import eltabex.PyroMod;

import melvotra.util.CompositeTask;

public class SelectTask extends CompositeTask<PyroMod> {
	private Collection<?> d_objs = null;
	public SelectTask(PyroMod mediator) {
		super(mediator);
	}
	public SelectTask(PyroMod mediator, Object obj) {
		this(mediator, Arrays.asList(obj));
	}

	public SelectTask(PyroMod mediator, Collection<?> objs) {
		super(mediator);
		d_objs = new Vector<Object>(objs);
	}

	public void setObjectsToSelect(Collection<?> objs) {
		d_objs = objs;
	}


	@Override
	public void run() {
		pauseUpdates();
		super.run();
		// A null set, as left by the mediator-only constructor, leaves the selection untouched.
		if( d_objs != null ) {
			for( PyroMod med : getDomains() ) {
				med.getSelectionModel().setSelection(d_objs);
			}
		}
		resumeUpdates();
	}
}
