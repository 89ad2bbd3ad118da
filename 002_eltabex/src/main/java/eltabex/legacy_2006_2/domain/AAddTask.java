package eltabex.legacy_2006_2.domain;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Set;

import eltabex.legacy_2006_2.melvotra.gui.Mediator;
import eltabex.legacy_2006_2.melvotra.util.Task;

/**
 * Adds objects; undo removes those that were actually added.
 */
public abstract class AAddTask<E> implements Task {
	private final Set<? extends Mediator> d_mediators;
	private final Collection<E> d_toAdd;
	private final Collection<E> d_actuallyAdded;

	protected abstract boolean add(E obj);

	protected abstract boolean remove(E obj);

	public AAddTask(Set<? extends Mediator> mediators, Collection<E> toAdd) {
		d_mediators = mediators;
		d_toAdd = new ArrayList<E>(toAdd);
		d_actuallyAdded = new ArrayList<E>(toAdd.size());
	}

	public boolean canUndo() {
		return true;
	}

	public int getEst() {
		return 0;
	}

	public void run() {
		pauseUpdates();
		for (E obj : d_toAdd)
			if (add(obj))
				d_actuallyAdded.add(obj);
		resumeUpdates();
	}

	public void undo() {
		pauseUpdates();
		for (E obj : d_actuallyAdded)
			remove(obj);
		d_actuallyAdded.clear();
		resumeUpdates();
	}

	private void pauseUpdates() {
		if (d_mediators != null)
			for (Mediator med : d_mediators)
				med.pauseUpdates();
	}

	private void resumeUpdates() {
		if (d_mediators != null)
			for (Mediator med : d_mediators)
				med.resumeUpdates();
	}
}
