package eltabex.legacy_2006_2.domain.dependencies;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import eltabex.legacy_2006_2.PyroMod;
import eltabex.legacy_2006_2.melvotra.util.Task;

/**
 * Renames an object referred to by ID, first updating the objects that refer to it.
 */
public abstract class AChangePyroDepOnIDTask implements Task {
	private final IPyroDependedOn d_obj;
	private final String d_newID;
	private final Set<PyroMod> d_domains;
	private String d_oldID;
	private List<Task> d_tasks;

	public abstract void setID(String newID);

	public AChangePyroDepOnIDTask(IPyroDependedOn obj, String newID, Set<PyroMod> domains) {
		d_obj = obj;
		d_newID = newID;
		d_domains = domains;
	}

	public boolean canUndo() {
		return true;
	}

	public int getEst() {
		return 0;
	}

	public void run() {
		d_oldID = d_obj.getUniqueID();
		d_tasks = new ArrayList<Task>();
		for (PyroMod d : d_domains) {
			for (IDependent dep : d.getDependencyManager().getDependentsOf(d_obj)) {
				Task t = dep.taskUpdateBeforeDependedOnRenamed(d_obj, d_newID);
				if (t != null) {
					t.run();
					d_tasks.add(t);
				}
			}
		}
		setID(d_newID);
	}

	public void undo() {
		setID(d_oldID);
		for (int m = d_tasks.size() - 1; m >= 0; m--)
			d_tasks.get(m).undo();
	}
}
