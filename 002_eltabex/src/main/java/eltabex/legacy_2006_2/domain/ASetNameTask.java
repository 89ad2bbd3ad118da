package eltabex.legacy_2006_2.domain;

import eltabex.legacy_2006_2.melvotra.util.Task;

/** Renames an object; undo restores the name it had when the task ran. */
public abstract class ASetNameTask implements Task {
	private final String d_name;
	private String d_oldName;

	protected abstract String getName();

	protected abstract void setName(String name);

	public ASetNameTask(String name) {
		d_name = name;
	}

	public boolean canUndo() {
		return true;
	}

	public int getEst() {
		return 0;
	}

	public void run() {
		d_oldName = getName();
		setName(d_name);
	}

	public void undo() {
		setName(d_oldName);
	}
}
