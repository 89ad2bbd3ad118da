package eltabex.legacy_2006_2.domain;

import java.util.ArrayList;
import java.util.List;

import eltabex.legacy_2006_2.PyroMod;
import eltabex.legacy_2006_2.melvotra.util.Task;

/** Selects objects (deselecting the rest); undo restores the previous selection. */
public class SelectTask implements Task {
	private final PyroMod d_mod;
	private final List<? extends FDSObject> d_objs;
	private List<Object> d_oldSelection;

	public SelectTask(PyroMod mod, List<? extends FDSObject> objs) {
		d_mod = mod;
		d_objs = objs;
	}

	public boolean canUndo() {
		return true;
	}

	public int getEst() {
		return 0;
	}

	public void run() {
		d_oldSelection = new ArrayList<Object>(d_mod.getSelectionModel().getSelected(Object.class));
		d_mod.getSelectionModel().clearSelection();
		for (FDSObject obj : d_objs)
			d_mod.getSelectionModel().select(obj);
	}

	public void undo() {
		d_mod.getSelectionModel().clearSelection();
		for (Object obj : d_oldSelection)
			d_mod.getSelectionModel().select(obj);
	}
}
