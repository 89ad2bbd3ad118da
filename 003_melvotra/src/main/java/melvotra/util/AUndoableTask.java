package melvotra.util;

/**
 * A short task that can be undone.
 */
public abstract class AUndoableTask implements Task {
	public boolean canUndo() {
		return true;
	}

	public int getEst() {
		return 0;
	}
}
