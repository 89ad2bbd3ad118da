/*
 * Sorts the members of the first object in the current selection, changing the tree in place.
 */
package eltabex.domain.tasks;

import eltabex.PyroMod;
import eltabex.domain.geom.FDSComposite;

import melvotra.util.Task;

public class SortTreeTask implements Task {
	private final PyroMod d_mediator;
	public SortTreeTask(PyroMod mediator) {
		d_mediator = mediator;
	}

	public boolean canUndo() {
		return true;
	}

	public void undo() {
		// the previous member order is not restored
	}

	public int getEst() {
		return 0;
	}

	public void run() {
		// The selection must hold at least one object and the first must be an FDSComposite, or
		// next() or the cast throws.
		FDSComposite obst = (FDSComposite) d_mediator.getSelectionModel().getSelObst().iterator().next();
		obst.sortMembers();
	}
}
