package eltabex.legacy_2006_2.melvotra.util;

public abstract class ATask extends melvotra.util.ATask implements Task {
	public ATask(int est, boolean canUndo) {
		super(est, canUndo);
	}
}
