/*
 * Bundles several undo operations into one named entry. insertEntry pushes onto the deque's head,
 * so perform and getReverseOp iterate newest first. cancel undoes, newest first, the entries added
 * after a marker() value.
 */
package merlin.actions;

import java.util.ArrayDeque;
import java.util.Iterator;

import merlin.actions.Undo.UndoOp;
import merlin.data.MerlinSelectionModel;

public class CompositeUndo implements UndoOp {
	private ArrayDeque<UndoOp> d_undoStack = new ArrayDeque<>();

	private final String d_name;

	public CompositeUndo(String name) {
		d_name = name;
	}


	
	public String getName() {
		return d_name;
	}

	/**
	 * gets the current position in the undo entry stack.
	 * @return
	 */
	public int marker() {
		return d_undoStack.size();
	}


	public boolean isEmpty() {
		return d_undoStack.isEmpty();
	}


	public void clear() {
		d_undoStack.clear();
	}


	/**
	 * inserts an undo entry
	 * @param op
	 */
	public void insertEntry(UndoOp op) {
		d_undoStack.push(op);
	}


	/**
	 * cancels the last undo entry
	 */
	public void cancelEntry() {
		d_undoStack.pop();
	}
	



	/**
	 * called when done collecting actions; copies the entry stack.
	 */
	public void complete() {
		d_undoStack = new ArrayDeque<>(d_undoStack);
	}


	

	@Override
	public String toString() {
		StringBuffer buf = new StringBuffer(getClass().getName());
		buf.append("[");
		Iterator<UndoOp> it = d_undoStack.descendingIterator();
		while (it.hasNext()) {
			buf.append(it.next().toString());
			buf.append(",");
		}
		buf.append("]");
		return buf.toString();
	}


	@Override
	public UndoOp getReverseOp() {
		CompositeUndo redoUndoStack = new CompositeUndo(d_name);
		// Iterating newest first while pushing leaves the reversed ops with the oldest on top, so
		// the redo entry replays them in their original order.
		for (UndoOp op : d_undoStack) {
			redoUndoStack.insertEntry(op.getReverseOp());
		}
		return redoUndoStack;
	}


	@Override
	public void perform(MerlinSelectionModel slm) {
		for (UndoOp op : d_undoStack) {
			op.perform(slm);
		}

	}


	public void cancel(int marker, MerlinSelectionModel slm) {
		// Each popped entry is performed and then dropped, so the stack shrinks back to the size
		// the marker recorded.
		while (d_undoStack.size() > marker) {
			UndoOp op = d_undoStack.pop();
			op.perform(slm);
		}
	}

}
