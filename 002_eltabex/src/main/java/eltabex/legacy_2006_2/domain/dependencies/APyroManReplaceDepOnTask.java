package eltabex.legacy_2006_2.domain.dependencies;

import java.util.List;
import java.util.Set;

import eltabex.legacy_2006_2.PyroMod;
import eltabex.legacy_2006_2.domain.APyroManReplaceTask;
import eltabex.legacy_2006_2.domain.IPyroManager;
import eltabex.legacy_2006_2.domain.IPyroObject;

/**
 * Removes objects from a manager and puts replacements in their place; the objects that referred
 * to a removed object are pointed at its replacement first.
 */
public abstract class APyroManReplaceDepOnTask<K, V extends IPyroObject> extends APyroManReplaceTask<K, V> {
	private final Set<PyroMod> d_domains;
	private final List<V> d_replacements;

	public APyroManReplaceDepOnTask(IPyroManager<K, V> manager, List<V> objs, List<V> replacements, Set<PyroMod> domains) {
		super(manager, objs, replacements, false);
		d_domains = domains;
		d_replacements = replacements;
	}

	protected void queueBeginRuntimeTasks() {
		List<V> objs = getObjects();
		for (int m = 0; m < objs.size(); m++) {
			if (!(objs.get(m) instanceof IDependedOn))
				continue;
			IDependedOn old = (IDependedOn) objs.get(m);
			IDependedOn repl = d_replacements == null ? null : (IDependedOn) d_replacements.get(m);
			for (PyroMod d : d_domains)
				for (IDependent dep : d.getDependencyManager().getDependentsOf(old))
					addTask(dep.taskUpdateAfterDependedOnReplaced(old, repl));
		}
		queueTasks();
	}
}
