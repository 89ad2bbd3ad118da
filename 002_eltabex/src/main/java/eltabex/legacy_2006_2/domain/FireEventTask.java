package eltabex.legacy_2006_2.domain;

import java.util.Set;

import eltabex.legacy_2006_2.PyroMod;
import eltabex.legacy_2006_2.melvotra.gui.IDomainEvent;
import eltabex.legacy_2006_2.melvotra.util.Task;

/** Tells the models of a change; run and undo fire the same event. */
public class FireEventTask implements Task {
	private final Set<PyroMod> d_domains;
	private final IDomainEvent d_event;

	public FireEventTask(Set<PyroMod> domains, IDomainEvent event) {
		d_domains = domains;
		d_event = event;
	}

	public boolean canUndo() {
		return true;
	}

	public int getEst() {
		return 0;
	}

	public void run() {
		for (PyroMod d : d_domains)
			d.fireDomainEvent(d_event);
	}

	public void undo() {
		run();
	}
}
