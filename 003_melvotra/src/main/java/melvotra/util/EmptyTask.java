package melvotra.util;

/**
 * A task that does nothing, for operations that leave the model as it is.
 */
public class EmptyTask implements Task {
	public static final Task INSTANCE = new EmptyTask();

	public void run() {
	}

	public void undo() {
	}

	public boolean canUndo() {
		return true;
	}

	public int getEst() {
		return 0;
	}
}
