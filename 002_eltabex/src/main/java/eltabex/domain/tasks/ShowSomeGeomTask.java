/*
 * Shows or hides a fixed list of geometry objects as an undoable task. run records each object's
 * visibility by list position before applying the new value. undo writes those values back
 * position by position, and both do so with updates paused.
 */
package eltabex.domain.tasks;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import eltabex.PyroMod;
import eltabex.domain.IGeomSrc;

import melvotra.util.Task;

public class ShowSomeGeomTask implements Task {
	private final PyroMod d_mediator;
	private boolean[] d_oldVisible;
	private final boolean d_newVisible;
	private final List<? extends IGeomSrc> d_selectedObjs;

	public ShowSomeGeomTask(PyroMod med, Collection<? extends IGeomSrc> selected, boolean newVisible) {
		d_mediator = med;
		d_newVisible = newVisible;
		d_selectedObjs = new ArrayList<IGeomSrc>(selected);
	}

	public boolean canUndo() {
		return true;
	}

	/**
	 * Must follow run, since it reads the array that run fills; it then clears that array.
	 */
	public void undo() {
		d_mediator.pauseUpdates();
		int idx = 0;
		for (IGeomSrc obst : d_selectedObjs) {
			obst.setVisible(d_oldVisible[idx++]);
		}
		d_oldVisible = null;
		d_mediator.resumeUpdates();
	}

	public int getEst() {
		return 0;
	}

	public void run() {
		d_mediator.pauseUpdates();
		d_oldVisible = new boolean[d_selectedObjs.size()];
		int idx = 0;
		for (IGeomSrc obst : d_selectedObjs) {
			d_oldVisible[idx++] = obst.isVisible();
			obst.setVisible(d_newVisible);
		}
		d_mediator.resumeUpdates();
	}

}
