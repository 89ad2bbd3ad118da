package eltabex.legacy_2006_2.domain.dependencies;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import eltabex.legacy_2006_2.PyroMod;
import eltabex.legacy_2006_2.melvotra.util.Task;

/** Tells the objects referring to an object that it has changed. */
public class AChangePyroDepOnTask implements Task {
	private final IDependedOn d_obj;
	private final Set<PyroMod> d_domains;
	private final Object d_info;
	private List<Task> d_tasks;

	public AChangePyroDepOnTask(IDependedOn obj, Set<PyroMod> domains) {
		this(obj, domains, null);
	}

	public AChangePyroDepOnTask(IDependedOn obj, Set<PyroMod> domains, Object info) {
		d_obj = obj;
		d_domains = domains;
		d_info = info;
	}

	public boolean canUndo() {
		return true;
	}

	public int getEst() {
		return 0;
	}

	public void run() {
		d_tasks = new ArrayList<Task>();
		for (PyroMod d : d_domains) {
			for (IDependent dep : d.getDependencyManager().getDependentsOf(d_obj)) {
				Task t = dep.taskUpdateAfterDependedOnChanged(d_obj, d_info);
				if (t != null) {
					t.run();
					d_tasks.add(t);
				}
			}
		}
	}

	public void undo() {
		for (int m = d_tasks.size() - 1; m >= 0; m--)
			d_tasks.get(m).undo();
	}
}
