package eltabex;

import static eltabex.Jobs.OK;
import static eltabex.Jobs.field;
import static eltabex.Jobs.run;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.swing.Action;
import javax.swing.JComboBox;
import javax.swing.SwingUtilities;
import javax.vecmath.Point2d;
import javax.vecmath.Point3d;

import org.jscience.physics.units.SI;
import org.junit.Before;
import org.junit.Test;

import eltabex.domain.Grid;
import eltabex.domain.boundcond.surf.Surface;
import eltabex.domain.devices.measurers.FlowMeasurer;
import eltabex.domain.geom.FDSComposite;
import eltabex.domain.geom.FDSObject;
import eltabex.domain.geom.Hole;
import eltabex.domain.geom.Obstruction;
import eltabex.domain.geom.PartCloud;
import eltabex.domain.geom.Vent;
import eltabex.gui.comboboxes.FDSCompositeComboBox;
import eltabex.gui.geom.AABoxGeomEditor;
import eltabex.treeview.PyroTreeModel;
import eltabex.treeview.PyroTreeView;

import melvotra.geometry.AABox;
import melvotra.geometry.objs.AARectangle;
import melvotra.geometry.objs.AABoxGeom;
import melvotra.geometry.objs.IGeom;
import melvotra.geometry.objs.WallGeom;
import melvotra.gui.guiCheckBox;
import melvotra.gui.guiDoubleField;
import melvotra.gui.guiTextField;
import melvotra.units.UnitDouble;
import melvotra.units.UnitPoint3D;

public class GeometryJobsTest {
	private PyroMod model;

	@Before
	public void newModel() throws Exception {
		model = Jobs.newModel();
	}

	private FDSComposite root() {
		return model.getObstructions();
	}

	private Obstruction addBox(String name, double x0, double x1) {
		Obstruction o = new Obstruction(name, new AABoxGeom(new AABox(x0, 0, 0, x1, 1, 1)),
				new Surface[] { model.getDefaultSurface() });
		model.getTaskManager().exec(root().taskAdd(o), "add");
		model.getSelectionModel().setSelection(Arrays.asList(o));
		return o;
	}

	private static Point3d min(FDSObject o) {
		return ((AABoxGeom) ((Obstruction) o).getGeom()).min;
	}

	/** Edit > New Obstruction/Slab/Vent/Hole/Particle Cloud add one object each; undo and redo. */
	@Test
	public void addObjectsByDialog() throws Exception {
		Action[] adds = { Actions.getAddWallAction(), Actions.getAddSlabAction(), Actions.getAddVentAction(),
				Actions.getAddHoleAction(), Actions.getAddPartCloudAction() };
		Class<?>[] types = { Obstruction.class, Obstruction.class, Vent.class, Hole.class, PartCloud.class };
		Jobs.Step ventOK = d -> {
			// a new vent is a point: give it an extent in its plane
			AABoxGeomEditor box = field(field(field(d, "d_geomEditor"), "d_rectEditor"), "d_boxGeomEditor");
			for (int i = 0; i < 3; i++)
				box.getMaxFields()[i].setValue(new UnitDouble(1, SI.METER));
			OK.on(d);
		};
		for (int i = 0; i < adds.length; i++) {
			run(adds[i], i == 2 ? ventOK : OK);
			assertEquals(i + 1, root().size());
			assertTrue(types[i].isInstance(new ArrayList<FDSObject>(root().getMembers()).get(i)));
		}
		for (int i = 0; i < adds.length; i++)
			run(Actions.getUndoAction());
		assertEquals(0, root().size());
		run(Actions.getRedoAction());
		assertEquals(1, root().size());
	}

	/** New group, change group, move/mirror/scale/rotate dialogs, merge into composite, explode. */
	@Test
	public void groupsAndTransforms() throws Exception {
		Obstruction a = addBox("A", 0, 1);
		run(Actions.getAddGroupAction(), d -> {
			((guiTextField) field(d, "d_newGroupFld")).setText("G1");
			OK.on(d);
		});
		FDSComposite g1 = root().findComposite("G1");
		model.getSelectionModel().setSelection(Arrays.asList(a));
		run(Actions.getAddToGroupAction(), d -> {
			((FDSCompositeComboBox) field(d, "d_group")).setSelectedComposite(g1);
			OK.on(d);
		});
		assertSame(g1, a.getParent());

		run(Actions.getTranslateAction(), d -> {
			for (String f : new String[] { "d_x", "d_y", "d_z" })
				((guiDoubleField) field(d, f)).setValue(f.equals("d_x") ? 2.0 : 0.0);
			OK.on(d);
		});
		assertEquals(2, min(a).x, 1e-9);
		run(Actions.getMirrorAction(), d -> {
			((guiCheckBox) field(d, "d_cbX")).doClick();
			((guiDoubleField) field(d, "d_valueX")).setValue(0.0);
			OK.on(d);
		});
		assertEquals(-3, min(a).x, 1e-9);
		run(Actions.getScaleAction(), d -> {
			((guiDoubleField) field(d, "d_sx")).setValue(2.0);
			((guiDoubleField) field(d, "d_bx")).setValue(0.0);
			OK.on(d);
		});
		assertEquals(-6, min(a).x, 1e-9);
		run(Actions.getRotateAction(), d -> {
			((guiDoubleField) field(d, "d_angle")).setValue(90.0);
			((JComboBox<?>) field(d, "d_angleCB")).setSelectedIndex(4);
			OK.on(d);
		});
		// a quarter turn about the centre (-5, 0.5) of [-6,-4] x [0,1]
		assertEquals(-5.5, min(a).x, 1e-9);
		for (int i = 0; i < 4; i++)
			run(Actions.getUndoAction());
		assertEquals(0, min(a).x, 1e-9);

		Obstruction b = addBox("B", 2, 3);
		model.getSelectionModel().setSelection(Arrays.asList(a, b));
		run(new Actions.GroupGeomAction());
		List<Obstruction> obsts = new ArrayList<Obstruction>(root().toCollection(Obstruction.class, true));
		assertEquals(1, obsts.size());
		model.getSelectionModel().setSelection(obsts);
		run(new Actions.ExplodeAction());
		assertEquals(2, root().toCollection(Obstruction.class, true).size());
	}

	/** Scaling a diagonal wall along x keeps its true slanted outline. */
	@Test
	public void scaleDiagonalWall() throws Exception {
		Obstruction w = new Obstruction("W", new WallGeom(new Point2d(0, 0), new Point2d(1, 1), 0, 1, Math.sqrt(2)),
				new Surface[] { model.getDefaultSurface() });
		model.getTaskManager().exec(root().taskAdd(w), "add");
		model.getSelectionModel().setSelection(Arrays.asList(w));
		run(Actions.getScaleAction(), d -> {
			((guiDoubleField) field(d, "d_sx")).setValue(2.0);
			((guiDoubleField) field(d, "d_bx")).setValue(0.0);
			OK.on(d);
		});
		// the corners (0,0) (1,1) (-1,1) (0,2) go to (0,0) (2,1) (-2,1) (0,2)
		AABox bb = new AABox();
		for (IGeom q : w.getGeom().explode(new ArrayList<IGeom>(), null, 0))
			q.getBoundingBox(bb);
		assertEquals(new Point3d(-2, 0, 0), bb.getMin());
		assertEquals(new Point3d(2, 2, 1), bb.getMax());
	}

	/** Change Group moves an object from a root group into a nested one, the tree expanded. */
	@Test
	public void changeGroupIntoNestedGroup() throws Exception {
		Obstruction a = addBox("A", 0, 1);
		for (String[] g : new String[][] { { "Outer", null }, { "Inner", "Outer" }, { "Plain", null } })
			run(Actions.getAddGroupAction(), d -> {
				((guiTextField) field(d, "d_newGroupFld")).setText(g[0]);
				((FDSCompositeComboBox) field(d, "d_group")).setSelectedComposite(g[1] == null ? root() : root().findComposite(g[1]));
				OK.on(d);
			});
		FDSComposite inner = root().findComposite("Outer").findComposite("Inner");
		PyroTreeView tree = EltaBex.getApp().getTreeView();
		PyroTreeModel tm = (PyroTreeModel) tree.getModel();
		for (FDSComposite g : new FDSComposite[] { root().findComposite("Plain"), inner }) {
			SwingUtilities.invokeAndWait(() -> {
				tree.expandAll(model);
				tree.expandPath(tm.pathForObject(inner));
			});
			model.getSelectionModel().setSelection(Arrays.asList(a));
			run(Actions.getAddToGroupAction(), d -> {
				((FDSCompositeComboBox) field(d, "d_group")).setSelectedComposite(g);
				OK.on(d);
			});
			assertSame(g, a.getParent());
		}
		SwingUtilities.invokeAndWait(() -> assertTrue(tree.getRowForPath(tm.pathForObject(a)) >= 0));
	}

	/** Convert to Blocks turns a sloped slab into boxes of the mesh's cells; undo brings it back. */
	@Test
	public void convertToBlocks() throws Exception {
		Grid g = new Grid("M", new UnitPoint3D(0, 0, 0, SI.METER), new UnitPoint3D(2, 2, 2, SI.METER), 4, 4, 4);
		model.getTaskManager().exec(model.getGridManager().taskAdd(g), "mesh");
		run(Actions.getAddSlabAction(), OK);
		FDSObject slab = root().getMembers().iterator().next();
		model.getSelectionModel().setSelection(Arrays.asList(slab));
		run(Actions.getRasterizeAction(), OK);
		assertTrue(((Obstruction) slab).getGeom() instanceof AABoxGeom);
		run(Actions.getUndoAction());
		assertFalse(((Obstruction) slab).getGeom() instanceof AABoxGeom);
	}

	/** Scale by 2 across x keeps a flow measurer's negative flow direction. */
	@Test
	public void scaleKeepsNegativeFlowDirection() throws Exception {
		FlowMeasurer f = new FlowMeasurer("F", FlowMeasurer.getValidMeasurements(model.getMeasurements()).iterator().next(),
				new AARectangle((byte) 0, 0.5, 0, 0, 1, 1), FlowMeasurer.FLOWDIR_NEG);
		model.getTaskManager().exec(model.getDevices().taskAdd(f), "add");
		model.getSelectionModel().setSelection(Arrays.asList(f));
		run(Actions.getScaleAction(), d -> {
			((guiDoubleField) field(d, "d_sx")).setValue(2.0);
			((guiDoubleField) field(d, "d_bx")).setValue(0.0);
			OK.on(d);
		});
		assertEquals(1.0, f.getRect().d_planeVal, 1e-9);
		assertEquals(FlowMeasurer.FLOWDIR_NEG, f.getFlowDir());
	}
}
