package melvotra.util;

/**
 * A unit of work for the TaskManager. getEst is 0 for short, 1 for medium (wait cursor) and 2 for
 * long tasks.
 */
public interface Task {
	void run();
	void undo();
	boolean canUndo();
	int getEst();
}
