package melvotra.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;

public class TaskManagerTest {
	private final List<String> d_list = new ArrayList<String>();

	private Task add(final String s) {
		return new AUndoableTask() {
			public void run() {
				d_list.add(s);
			}

			public void undo() {
				d_list.remove(s);
			}
		};
	}

	@Test
	public void undoAndRedo() {
		TaskManager tm = new TaskManager();
		tm.exec(add("a"), "Add a");
		tm.exec(add("b"));
		assertEquals("[a, b]", d_list.toString());
		assertEquals("Undo", tm.describeUndo());
		tm.undo();
		assertEquals("Undo Add a", tm.describeUndo());
		tm.undo();
		assertEquals("[]", d_list.toString());
		assertFalse(tm.canUndo());
		tm.redo();
		assertEquals("[a]", d_list.toString());
		assertTrue(tm.canRedo());
		// a new task drops the redo history
		tm.exec(add("c"));
		assertFalse(tm.canRedo());
		assertEquals("[a, c]", d_list.toString());
	}

	@Test
	public void oneTimeTaskClearsUndoHistory() {
		TaskManager tm = new TaskManager();
		tm.exec(add("a"));
		tm.exec(new AOneTimeTask() {
			public void run() {
				d_list.add("x");
			}
		});
		assertEquals("[a, x]", d_list.toString());
		assertFalse(tm.canUndo());
	}
}
