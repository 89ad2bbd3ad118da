package eltabex;

import static eltabex.Jobs.run;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.awt.Toolkit;
import java.awt.datatransfer.StringSelection;
import java.util.Arrays;

import javax.swing.SwingUtilities;
import javax.swing.text.JTextComponent;
import javax.swing.tree.TreePath;

import org.jscience.physics.units.SI;
import org.junit.Test;

import eltabex.domain.Grid;
import eltabex.domain.GridList;
import eltabex.domain.boundcond.surf.Surface;
import eltabex.domain.devices.aspiration.Aspirator;
import eltabex.domain.devices.aspiration.AspiratorSampler;
import eltabex.domain.geom.FDSComposite;
import eltabex.domain.geom.FreePointLoc;
import eltabex.domain.geom.Obstruction;
import eltabex.domain.measure.Measurements;
import eltabex.domain.output.Isosurface;
import eltabex.domain.output.IsosurfaceMgr;
import eltabex.treeview.PyroTreeModel;
import eltabex.treeview.PyroTreeView;

import melvotra.geometry.AABox;
import melvotra.geometry.objs.AABoxGeom;
import melvotra.units.UnitDouble;
import melvotra.units.UnitPoint3D;
import melvotra.util.Task;

public class EditJobsTest {
	/** Copy/paste, cut/paste, delete with undo, hide/show all, disable, and rename in the tree. */
	@Test
	public void editSelection() throws Exception {
		final PyroMod model = Jobs.newModel();
		FDSComposite root = model.getObstructions();
		final Obstruction a = new Obstruction("A", new AABoxGeom(new AABox(0, 0, 0, 1, 1, 1)),
				new Surface[] { model.getDefaultSurface() });
		model.getTaskManager().exec(root.taskAdd(a), "add");
		model.getSelectionModel().setSelection(Arrays.asList(a));

		run(Actions.getCopyAction());
		run(Actions.getPasteAction());
		assertEquals(2, root.size());
		model.getSelectionModel().setSelection(Arrays.asList(a));
		run(Actions.getCutAction(), Jobs.click("Yes"));
		assertEquals(1, root.size());
		run(Actions.getPasteAction());
		assertEquals(2, root.size());
		Obstruction b = (Obstruction) root.getMembers().iterator().next();
		model.getSelectionModel().setSelection(Arrays.asList(b));
		run(Actions.getDeleteAction(), Jobs.click("Yes"));
		assertEquals(1, root.size());
		run(Actions.getUndoAction());
		assertEquals(2, root.size());

		model.getSelectionModel().setSelection(Arrays.asList(b));
		run(Actions.getHideNodeAction());
		assertFalse(b.isVisible());
		run(Actions.getShowAllNodesAction());
		assertTrue(b.isVisible());
		run(Actions.getDisableNodeAction());
		assertFalse(b.isEnabled());
		run(Actions.getEnableNodeAction());
		assertTrue(b.isEnabled());

		// rename as the tree's editor does it
		final PyroTreeView tree = EltaBex.getApp().getTreeView();
		final Obstruction c = b;
		SwingUtilities.invokeAndWait(() -> {
			TreePath tp = ((PyroTreeModel) tree.getModel()).pathForObject(c);
			tree.setSelectionPath(tp);
			tree.getRenameAction().actionPerformed(null);
			Jobs.find(tree, JTextComponent.class).setText("Renamed");
			tree.stopEditing();
		});
		assertEquals("Renamed", c.getName());
	}

	/** Deleting a sampler in favour of another and undoing it leaves the aspirator as it was. */
	@Test
	public void undoDeleteOfAnAspiratorSampler() {
		PyroMod model = new PyroMod(true);
		AspiratorSampler s1 = new AspiratorSampler("S1", new FreePointLoc());
		AspiratorSampler s2 = new AspiratorSampler("S2", new FreePointLoc());
		Aspirator asp = new Aspirator("ASP", new FreePointLoc());
		asp.setSamplerLine(new Aspirator.SamplerLine(s1));
		model.getDevices().taskAddAll(Arrays.asList(s1, s2, asp)).run();

		Task del = model.getDevices().taskRemove(s1, s2);
		del.run();
		assertTrue(asp.isConnectedTo(s2));
		del.undo();
		assertTrue(asp.isConnectedTo(s1));
		assertFalse(asp.isConnectedTo(s2));
	}

	/** Pasting the same FDS text twice, then undoing the second paste, keeps the first one's records. */
	@Test
	public void undoPasteKeepsRecordsAlreadyThere() throws Exception {
		final PyroMod model = Jobs.newModel();
		Toolkit.getDefaultToolkit().getSystemClipboard().setContents(new StringSelection("&FOO A=1 /"), null);
		// each paste reports the record as not understood
		run(Actions.getPasteAction(), Jobs.OK);
		run(Actions.getPasteAction(), Jobs.OK);
		run(Actions.getUndoAction());
		assertTrue(model.getUnprocessedRecords().contains("&FOO A=1"));
	}

	/**
	 * A mesh added to a copy of the mesh list, or an isosurface to a copy of the isosurface set,
	 * stays out of the model's own manager.
	 */
	@Test
	public void copyOfManagerKeepsItsOwnMembers() {
		PyroMod model = new PyroMod(true);
		int before = model.getGridManager().size();
		GridList copy = (GridList) model.getGridManager().clone();
		copy.taskAdd(new Grid("M", new UnitPoint3D(0, 0, 0, SI.METER), new UnitPoint3D(1, 1, 1, SI.METER), 2, 2, 2)).run();
		assertEquals(before + 1, copy.size());
		assertEquals(before, model.getGridManager().size());
		IsosurfaceMgr isofs = (IsosurfaceMgr) model.getIsofList().clone();
		isofs.taskAdd(new Isosurface(Measurements.TEMPERATURE, new UnitDouble(100, SI.CELSIUS))).run();
		assertEquals(1, isofs.size());
		assertEquals(0, model.getIsofList().size());
	}
}
