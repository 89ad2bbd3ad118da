package melvotra.gui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.awt.Canvas;
import java.util.ArrayList;
import java.util.List;

import javax.swing.JCheckBoxMenuItem;
import javax.swing.JLabel;

import org.junit.Test;

import melvotra.gui.tool.PropertyEditor;
import melvotra.gui.tool.ToolAdapter;
import melvotra.gui.tool.ToolManager;

public class ActionTest {

	private static class CountingAction extends BooleanAction {
		int changes = 0;

		CountingAction(boolean selected) {
			super("&Count", selected);
		}

		protected void stateChanged() {
			changes++;
		}
	}

	private static class Exclusive extends MutuallyExclusiveAction {
		Exclusive(boolean selected) {
			super("x", selected);
		}
	}

	@Test
	public void booleanActionFollowsItsMenuItem() {
		CountingAction a = new CountingAction(false);
		assertEquals("Count", a.getValue(javax.swing.Action.NAME));
		JCheckBoxMenuItem item = new JCheckBoxMenuItem(a);
		item.doClick();
		assertTrue(a.isSelected());
		assertEquals(1, a.changes);
		a.setSelected(false);
		assertFalse(item.isSelected());
		assertEquals(2, a.changes);
	}

	@Test
	public void groupKeepsOneActionSelected() {
		Exclusive a = new Exclusive(true), b = new Exclusive(false);
		ActionGroup g = new ActionGroup();
		g.add(a);
		g.add(b);
		b.setSelected(true);
		assertFalse(a.isSelected());
		assertTrue(b.isSelected());
	}

	@Test
	public void propsActionEnabledForPropertyEditorTools() {
		class Editing extends ToolAdapter implements PropertyEditor {
			int edits = 0;

			public void editProperties() {
				edits++;
			}
		}
		ToolManager tm = new ToolManager(new Canvas());
		Editing editing = new Editing();
		ToolAdapter plain = new ToolAdapter() {
		};
		tm.addTool(editing, "e", "e", null);
		tm.addTool(plain, "p", "p", null);
		tm.setCurrentTool(plain);
		assertFalse(tm.getToolPropsAction().isEnabled());
		tm.getToolbarButton(editing).doClick();
		assertTrue(tm.getCurrentTool() == editing);
		assertTrue(tm.getToolPropsAction().isEnabled());
		tm.getToolPropsAction().actionPerformed(null);
		assertEquals(1, editing.edits);
	}

	@Test
	public void chainedLinksFollowTheOuterButton() {
		guiCheckBox outer = new guiCheckBox("outer"), inner = new guiCheckBox("inner", true);
		JLabel field = new JLabel();
		LinkStatus.link(outer, inner);
		LinkStatus.link2(inner, field);
		assertFalse(field.isEnabled());
		outer.setSelected(true);
		assertTrue(field.isEnabled());
		inner.setSelected(false);
		assertFalse(field.isEnabled());
	}

	@Test
	public void multiStateBoxPassesOnUserChangesOnly() {
		final guiMultiStateCheckBox box = new guiMultiStateCheckBox("box");
		JLabel field = new JLabel();
		LinkStatus.link(box, field);
		final List<Integer> heard = new ArrayList<Integer>();
		box.addItemListener(e -> heard.add(box.getState()));
		box.setState(guiMultiStateCheckBox.CHECKED);
		assertTrue(field.isEnabled());
		box.setState(guiMultiStateCheckBox.UNDETERMINED);
		assertFalse(field.isEnabled());
		assertTrue(heard.isEmpty());
		box.doClick();
		assertEquals(List.of(guiMultiStateCheckBox.CHECKED), heard);
	}
}
