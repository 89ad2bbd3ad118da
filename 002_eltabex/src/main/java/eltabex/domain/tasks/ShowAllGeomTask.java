/*
 * Makes every geometry object the mediator reports visible as an undoable task. Each object's
 * previous visibility is saved first so that undo can restore it.
 */
package eltabex.domain.tasks;

import java.util.ArrayList;
import java.util.List;

import eltabex.PyroMod;
import eltabex.domain.IGeomSrc;

import melvotra.util.Task;

public class ShowAllGeomTask implements Task {
	private final PyroMod d_mediator;
	private boolean[] d_oldVisible;
	private List<IGeomSrc> d_allObjs;
	public ShowAllGeomTask(PyroMod med) {
		d_mediator = med;
	}

	public boolean canUndo() {
		return true;
	}

	public void undo() {
		d_mediator.pauseUpdates();
		int idx = 0;
		for( IGeomSrc obst : d_allObjs ) {
			obst.setVisible(d_oldVisible[idx]);
			idx++;
		}
		d_oldVisible = null;
		d_allObjs = null;
		d_mediator.resumeUpdates();
	}

	public int getEst() {
		return 0;
	}

	public void run() {
		// The list is captured at run time, so undo restores exactly the objects that run changed.
		// Undo then drops both the list and the saved states.
		d_allObjs = new ArrayList<IGeomSrc>(d_mediator.getAllGeom(true));
		d_oldVisible = new boolean[d_allObjs.size()];
		d_mediator.pauseUpdates();
		int idx = 0;
		for( IGeomSrc obst : d_allObjs ) {
			d_oldVisible[idx] = obst.isVisible();
			obst.setVisible(true);
			idx++;
		}
		d_mediator.resumeUpdates();
	}

}
