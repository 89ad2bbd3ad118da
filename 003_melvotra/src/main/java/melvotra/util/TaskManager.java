/*
 * Runs tasks and keeps undo and redo histories as two stacks of tasks paired with optional labels.
 * A new task clears the redo history. It is pushed for undo when it can be undone; otherwise it
 * wipes the undo history. getEst selects how a task runs, with 1 wrapping it in a wait cursor.
 * Observers are notified after every exec, undo and redo.
 */
package melvotra.util;

import java.util.Observable;
import java.util.Stack;

import melvotra.Intl;
import melvotra.gui.Application;

public class TaskManager extends Observable {

	private final Stack<DescribedTask> d_undo = new Stack<DescribedTask>();
	private final Stack<DescribedTask> d_redo = new Stack<DescribedTask>();

	public String describeUndo() {
		// Uses the top task's label when present, e.g. "Undo Move"; an unlabeled task or an empty
		// stack gives the plain word.
		return (!d_undo.isEmpty() && d_undo.peek().desc != null) ? String.format(Intl.__("Undo %s"), d_undo.peek().desc) : Intl.__("Undo");
	}
	public String describeRedo() {
		return (!d_redo.isEmpty() && d_redo.peek().desc != null) ? String.format(Intl.__("Redo %s"), d_redo.peek().desc) : Intl.__("Redo");
	}
	
	public void clearHistory() {
		d_undo.clear();
		d_redo.clear();
	}

	public void clearRedoHistory() { d_redo.clear(); }
	public void clearUndoHistory() { d_undo.clear(); }

	public void exec(Task tsk) {
		exec(new DescribedTask(tsk, null), false);
	}
	public void exec(Task tsk, String desc) {
		exec(new DescribedTask(tsk, desc), false);
	}
	
	/**
	 * isRedo is true only when called from redo, so replaying a task keeps the rest of the redo
	 * stack and pushes the task back onto undo.
	 */
	private void exec(DescribedTask tsk, boolean isRedo) {

		// clear the redo stack
		if (!isRedo)
			d_redo.clear();

		// save the command and operation if undo-able
		if (tsk.task.canUndo())
			d_undo.push(tsk);
		else
			d_undo.clear();

		// run command
		switch (tsk.task.getEst()) {
		case 0:
			runShort(tsk.task);
			break;
		case 1:
			runMed(tsk.task);
			break;
		case 2:
			runLong(tsk.task);
			break;
		default:
			assert false;
		}

		setChanged();
		notifyObservers();
	}

	private void runShort(Task tsk) {
		tsk.run();
	}
	private void runMed(Task tsk) {
		Application.getApp().beginWaitCursor();
		tsk.run();
		Application.getApp().endWaitCursor();
	}
	private void runLong(Task tsk) {
		tsk.run();
	}

	private void undoShort(Task tsk) {
		tsk.undo();
	}
	private void undoMed(Task tsk) {
		Application.getApp().beginWaitCursor();
		tsk.undo();
		Application.getApp().endWaitCursor();
	}
	private void undoLong(Task tsk) {
		tsk.undo();
	}

	public boolean canUndo() {
		return !d_undo.empty();
	}

	public void undo() {
		assert (canUndo());

		DescribedTask tsk = d_undo.pop();
		assert (tsk.task.canUndo());

		// The task goes onto redo before its undo runs, so redo can later replay it through exec.
		d_redo.push(tsk);

		switch (tsk.task.getEst()) {
		case 0:
			undoShort(tsk.task);
			break;
		case 1:
			undoMed(tsk.task);
			break;
		case 2:
			undoLong(tsk.task);
			break;
		default:
			assert false;
		}

		setChanged();
		notifyObservers();
	}

	public boolean canRedo() {
		return !d_redo.empty();
	}

	public void redo() {
		assert (canRedo());

		DescribedTask tsk = d_redo.pop();
		exec(tsk, true);
	}

	private static class DescribedTask {
		public final Task task;
		public final String desc;
		public DescribedTask(Task t, String desc) {
			this.task = t; this.desc = desc;
		}
	}
}
