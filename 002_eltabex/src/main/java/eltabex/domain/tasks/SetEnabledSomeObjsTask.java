/*
 * Enables or disables a fixed list of objects as an undoable task. run saves each object's
 * previous state in an array indexed by list position. undo writes those states back in the same
 * order, and both do so with updates paused.
 */
package eltabex.domain.tasks;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import eltabex.PyroMod;
import eltabex.domain.IPyroObject;

import melvotra.util.Task;

public class SetEnabledSomeObjsTask implements Task {
	private final PyroMod d_mediator;
	private boolean[] d_oldEnabled;
	private final boolean d_newEnabled;
	private final List<? extends IPyroObject> d_selectedObjs;

	public SetEnabledSomeObjsTask(PyroMod med, Collection<? extends IPyroObject> selected, boolean enable) {
		d_mediator = med;
		d_newEnabled = enable;
		// Copied into a list so that run and undo walk the objects in the same order, matching the
		// saved array.
		d_selectedObjs = new ArrayList<IPyroObject>(selected);
	}

	public boolean canUndo() {
		return true;
	}

	public void undo() {
		d_mediator.pauseUpdates();
		int idx = 0;
		for (IPyroObject obst : d_selectedObjs) {
			obst.setEnabled(d_oldEnabled[idx++]);
		}
		d_oldEnabled = null;
		d_mediator.resumeUpdates();
	}

	public int getEst() {
		return 0;
	}

	public void run() {
		d_mediator.pauseUpdates();
		d_oldEnabled = new boolean[d_selectedObjs.size()];
		int idx = 0;
		for (IPyroObject obst : d_selectedObjs) {
			d_oldEnabled[idx++] = obst.isEnabled();
			obst.setEnabled(d_newEnabled);
		}
		d_mediator.resumeUpdates();
	}

}
