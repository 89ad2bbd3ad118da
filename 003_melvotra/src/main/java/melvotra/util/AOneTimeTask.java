package melvotra.util;

/**
 * A short task that cannot be undone: executing it clears the undo history.
 */
public abstract class AOneTimeTask implements Task {
	public final boolean canUndo() {
		return false;
	}

	public void undo() {
		assert false : "one-time tasks cannot be undone";
	}

	public int getEst() {
		return 0;
	}
}
