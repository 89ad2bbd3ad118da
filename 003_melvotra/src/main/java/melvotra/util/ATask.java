package melvotra.util;

/**
 * A task whose estimate and undoability are fixed at construction.
 */
public abstract class ATask implements Task {
	private final int d_est;
	private final boolean d_canUndo;

	public ATask(boolean canUndo) {
		this(0, canUndo);
	}

	public ATask(int est, boolean canUndo) {
		d_est = est;
		d_canUndo = canUndo;
	}

	public boolean canUndo() {
		return d_canUndo;
	}

	public int getEst() {
		return d_est;
	}
}
