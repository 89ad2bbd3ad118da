package eltabex;

import static eltabex.Jobs.OK;
import static eltabex.Jobs.click;
import static eltabex.Jobs.field;
import static eltabex.Jobs.run;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;

import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JTable;

import org.jscience.physics.units.SI;
import org.junit.Test;

import eltabex.domain.Grid;
import eltabex.domain.geom.Vent;
import eltabex.gui.ManagerDlg;
import eltabex.gui.grid.GridPanel;

import melvotra.gui.guiDialog;
import melvotra.gui.guiValueField;
import melvotra.units.UnitDouble;
import melvotra.units.UnitPoint3D;

public class ModelJobsTest {
	/** Model > Simulation Parameters: OK writes the end time through SimulationTask. */
	@Test
	public void simulationParameters() throws Exception {
		PyroMod m = Jobs.newModel();
		run(Actions.getEditSimulationPropertiesAction(), d -> {
			((guiValueField<?>) field(field(d, "d_timePanel"), "d_dfEndTime")).setValue(new UnitDouble(42, SI.SECOND));
			OK.on(d);
		});
		assertEquals(42, m.getSimParams().getTime().getStopTime().getValue(SI.SECOND), 1e-9);
		// the change is not undoable, so Undo is off
		assertFalse(Actions.getUndoAction().isEnabled());
	}

	/** Model > Edit Libraries: copy a model object into the (new) library, then close without saving it. */
	@Test
	public void libraries() throws Exception {
		Jobs.newModel();
		run(Actions.EDIT_LIBRARIES_ACTION, d -> {
			JComboBox<?> kinds = field(d, "d_libCB");
			JList<?> modelObjs = field(d, "d_modelObjs");
			JList<?> libObjs = field(d, "d_libObjs");
			for (int i = 0; modelObjs.getModel().getSize() == 0; i++)
				kinds.setSelectedIndex(i);
			int before = libObjs.getModel().getSize();
			modelObjs.setSelectedIndex(0);
			click("-->").on(d);
			assertEquals(before + 1, libObjs.getModel().getSize());
			((guiDialog) d).fireButtonPressed(guiDialog.BUTTON_CLOSE);
		}, click("No"));
	}

	/**
	 * Model > Edit Meshes: the alignment test flags overlapping meshes, the Meshmaker table divides
	 * a mesh unevenly, and Open Mesh Boundaries puts open vents on its faces.
	 */
	@Test
	public void meshes() throws Exception {
		PyroMod m = Jobs.newModel();
		final Grid a = new Grid("A", new UnitPoint3D(0, 0, 0, SI.METER), new UnitPoint3D(1, 1, 1, SI.METER), 2, 2, 2);
		Grid b = new Grid("B", new UnitPoint3D(0.5, 0, 0, SI.METER), new UnitPoint3D(1.5, 1, 1, SI.METER), 3, 3, 3);
		m.getTaskManager().exec(m.getGridManager().taskAddAll(Arrays.asList(a, b)), "meshes");
		run(Actions.getGridAction(), d -> {
			Object ed = ((ManagerDlg<?, ?>) d).getEditor();
			assertTrue(((JLabel) field(ed, "d_alignQ")).getText().startsWith("Failed"));
			GridPanel p = field(ed, "d_panel");
			p.setSelection(1);
			Object[][] rows = { { "X", 2, 0.1 }, { "X", 2, 0.4 }, { "Y", 2, 0.5 }, { "Z", 2, 0.5 } };
			JTable t = Jobs.find(p, JTable.class);
			for (int r = 0; r < rows.length; r++) {
				Jobs.press(p, "Add Row");
				for (int c = 0; c < 3; c++)
					t.setValueAt(rows[r][c], r, c);
			}
			OK.on(d);
		});
		assertEquals(4, a.getXDivisions().length);
		assertEquals(0.1, a.getXLinePositions()[1].getValue(SI.METER), 1e-9);

		int vents = m.getObstructions().toCollection(Vent.class, true).size();
		m.getSelectionModel().setSelection(Arrays.asList(a));
		run(Actions.getOpenGridsAction());
		assertEquals(vents + 6, m.getObstructions().toCollection(Vent.class, true).size());
	}
}
