package eltabex;

import static eltabex.Jobs.OK;
import static eltabex.Jobs.click;
import static eltabex.Jobs.run;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.awt.Container;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.Arrays;
import java.util.Map;
import java.util.function.Supplier;

import javax.swing.AbstractAction;
import javax.swing.AbstractButton;
import javax.swing.Action;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JTabbedPane;
import javax.swing.JTable;
import javax.swing.JTextArea;
import javax.swing.SwingUtilities;
import javax.swing.table.TableModel;

import org.jscience.physics.units.SI;

import org.junit.Test;

import eltabex.domain.Ramp;
import eltabex.domain.boundcond.surf.Surface;
import eltabex.domain.controls.CustomCtrl;
import eltabex.domain.controls.DblGreaterThanOp;
import eltabex.domain.controls.DeadbandCtrl;
import eltabex.domain.devices.measurers.Clock;
import eltabex.domain.controls.ControlBridge;
import eltabex.domain.devices.AlarmInfo;
import eltabex.domain.devices.measurers.LayerMeasurer;
import eltabex.domain.evac.Pers;
import eltabex.domain.geom.Obstruction;
import eltabex.domain.managers.IPyroManager;
import eltabex.gui.TimeFunctionEditor;
import eltabex.domain.measure.Measurement;
import eltabex.domain.reaction.Reaction;
import eltabex.gui.controls.ControlDesc;
import eltabex.gui.controls.ControlPnl;
import eltabex.gui.evac.PersEditor;
import eltabex.gui.output.StatisticsPanel;
import eltabex.gui.reaction.ReactionConfigPanel;
import eltabex.io.fds.FDS;
import eltabex.io.fds.FDSRenderProps;
import eltabex.io.fds.FDSStringRenderer;

import melvotra.geometry.AABox;
import melvotra.geometry.objs.AABoxGeom;
import melvotra.geometry.objs.Point;
import melvotra.gui.guiDialog;
import melvotra.gui.guiDoubleField;
import melvotra.gui.guiTextField;
import melvotra.gui.guiUnitDoubleField;
import melvotra.units.UnitDouble;

public class EditorJobsTest {
	/**
	 * Each kind's editor (Model / Devices / Output menus): New... in its manager makes one record
	 * through its new-record dialog, OK on the manager keeps it, and undo takes it out again.
	 */
	@Test
	public void newRecordInEachEditor() throws Exception {
		final PyroMod m = Jobs.newModel();
		Object[][] kinds = {
				{ Actions.getMaterialManagerAction(), "New...", (Supplier<IPyroManager<?>>) m::getMaterialMgr },
				{ Actions.getSurfaceManagerAction(), "New...", (Supplier<IPyroManager<?>>) m::getSurfaceMgr },
				{ Actions.getReactionManagerAction(), "New...", (Supplier<IPyroManager<?>>) m::getReactions },
				{ Actions.getExSpecListAction(), "New", (Supplier<IPyroManager<?>>) m::getExSpecList },
				{ Actions.getParticleAction(), "New...", (Supplier<IPyroManager<?>>) m::getPartList },
				{ Actions.ZONES_ACTION, "New...", (Supplier<IPyroManager<?>>) m::getZoneMgr },
				{ Actions.CONTROLS_ACTION, "New...", (Supplier<IPyroManager<?>>) m::getControls },
				{ Actions.getHeatLinkModelManagerAction(), "New...", (Supplier<IPyroManager<?>>) m::getHeatLinkModels },
				{ Actions.getSprinklerLinkModelManagerAction(), "New...",
						(Supplier<IPyroManager<?>>) m::getSprinklerLinkModels },
				{ Actions.getSprayModelManagerAction(), "New...", (Supplier<IPyroManager<?>>) m::getSprayModels },
				{ Actions.getSmokeDetectorModelsAction(), "New", (Supplier<IPyroManager<?>>) m::getSmokeLinkModels },
				{ Actions.MSR_STATS_ACTION, "New...", (Supplier<IPyroManager<?>>) m::getMsrStatMgr },
				{ Actions.getGridAction(), "New", (Supplier<IPyroManager<?>>) m::getGridManager }, };
		newRecords(kinds);
	}

	private static void newRecords(Object[][] kinds) throws Exception {
		for (Object[] k : kinds) {
			@SuppressWarnings("unchecked")
			IPyroManager<?> mgr = ((Supplier<IPyroManager<?>>) k[2]).get();
			int before = mgr.size();
			final String newText = (String) k[1];
			run((Action) k[0], d -> {
				click(newText).on(d);
				OK.on(d);
			}, OK);
			assertEquals((String) ((Action) k[0]).getValue(Action.NAME), before + 1, mgr.size());
			run(Actions.getUndoAction());
			assertEquals(before, mgr.size());
		}
	}

	/** Devices > Smoke Detector Models: Cancel in the New model dialog adds no model. */
	@Test
	public void cancelNewSmokeDetectorModel() throws Exception {
		PyroMod m = Jobs.newModel();
		int before = m.getSmokeLinkModels().size();
		run(Actions.getSmokeDetectorModelsAction(), d -> {
			click("New").on(d);
			OK.on(d);
		}, d -> ((guiDialog) d).fireButtonPressed(guiDialog.BUTTON_CANCEL));
		assertEquals(before, m.getSmokeLinkModels().size());
	}

	/** Model > Reactions: CO, H2 and soot yields of 0.34, 0.56 and 0.1, adding up to one, are kept. */
	@Test
	public void reactionYieldsAddingUpToOne() throws Exception {
		PyroMod m = Jobs.newModel();
		run(Actions.getReactionManagerAction(), d -> {
			click("New...").on(d);
			Container by = Jobs.field(Jobs.find(d, ReactionConfigPanel.class), "d_byproductsPanel");
			// the yields are typed on their own tab
			((JTabbedPane) by.getParent()).setSelectedComponent(by);
			String[] yields = { "d_co", "d_h2", "d_soot" };
			for (int i = 0; i < yields.length; i++)
				((guiDoubleField) Jobs.field(by, yields[i])).setValue(new double[] { 0.34, 0.56, 0.1 }[i]);
			OK.on(d);
		}, OK);
		boolean kept = false;
		for (Reaction r : m.getReactions().toCollection())
			kept |= r.getByproducts().d_sootYield == 0.1;
		assertTrue(kept);
	}

	/** Evac menu: switch FDS+Evac on, its global properties, and New... in each of its editors. */
	@Test
	public void fdsEvac() throws Exception {
		final PyroMod m = Jobs.newModel();
		run(ActionsEvac.ENABLE_FDSEVAC);
		assertTrue(m.getFdsEvacEnabled());
		run(ActionsEvac.EDIT_PROPERTIES, OK);
		Object[][] kinds = {
				{ ActionsEvac.EDIT_PERS, "New...", (Supplier<IPyroManager<?>>) m::getPersList },
				{ ActionsEvac.EDIT_EVAC, "New", (Supplier<IPyroManager<?>>) m::getEvacList },
				{ ActionsEvac.EDIT_EVHO, "New", (Supplier<IPyroManager<?>>) m::getEvhoList },
				{ ActionsEvac.EDIT_EXIT, "New...", (Supplier<IPyroManager<?>>) m::getExitList },
				{ ActionsEvac.EDIT_ENTR, "New", (Supplier<IPyroManager<?>>) m::getEntrList },
				{ ActionsEvac.EDIT_DOOR, "New...", (Supplier<IPyroManager<?>>) m::getDoorList },
				{ ActionsEvac.EDIT_CORR, "New...", (Supplier<IPyroManager<?>>) m::getCorrList },
				{ ActionsEvac.EDIT_EVSS, "New", (Supplier<IPyroManager<?>>) m::getEvssList }, };
		// the other editors need a person type to exist
		run(ActionsEvac.EDIT_PERS, d -> {
			click("New...").on(d);
			OK.on(d);
		}, OK);
		newRecords(kinds);
		run(ActionsEvac.ENABLE_FDSEVAC);
		assertFalse(m.getFdsEvacEnabled());
	}

	/** Devices > New ... Device: each device dialog's OK adds one device of its kind. */
	@Test
	public void newDeviceOfEachKind() throws Exception {
		PyroMod m = Jobs.newModel();
		for (Field f : Actions.class.getFields())
			if (Actions.NewDeviceAction.class.isAssignableFrom(f.getType())) {
				int before = m.getDevices().size();
				run((Action) f.get(null), OK);
				assertEquals(f.getName(), before + 1, m.getDevices().size());
			}
	}

	/** Output menu: slices, isosurfaces and solid profiles from their tables; boundary and Plot3D quantities. */
	@Test
	public void outputs() throws Exception {
		PyroMod m = Jobs.newModel();
		final Measurement gas = m.getMeasurements().getQuantities(128).iterator().next();
		run(Actions.getSliceAction(), d -> {
			click("Add Row").on(d);
			JTable t = Jobs.find(d, JTable.class);
			t.setValueAt("Z", 0, 0);
			t.setValueAt("NO", 0, 3);
			t.setValueAt(1.0, 0, 1);
			t.setValueAt(gas, 0, 2);
			OK.on(d);
		});
		assertEquals(1, m.getSlcfList().size());
		run(Actions.getIsosurfaceAction(), d -> {
			JTable t = Jobs.find(d, JTable.class);
			t.setValueAt(true, 0, 0);
			t.setValueAt(Arrays.asList(new UnitDouble(300, SI.KELVIN)), 0, 2);
			OK.on(d);
		});
		assertEquals(1, m.getIsofList().size());
		run(Actions.getProfListAction(), d -> {
			click("Add Row").on(d);
			JTable t = Jobs.find(d, JTable.class);
			Object[] row = { "P", 1.0, 1.0, 0.0, "Z-", m.getMeasurements().getQuantities(256).iterator().next() };
			for (int c = 0; c < row.length; c++)
				t.setValueAt(row[c], 0, c);
			OK.on(d);
		});
		assertEquals(1, m.getProfList().size());
		int p3d = m.getPlot3d().getMeasurements().size();
		for (Action a : new Action[] { Actions.getBoundaryConditionAction(), Actions.getPlot3DAction() }) {
			run(a, d -> {
				// boundaries: tick the first quantity; Plot3D starts with its five: untick the first of them
				JTable t = Jobs.find(d, JTable.class);
				int r = 0;
				while (a != Actions.getBoundaryConditionAction() && !(Boolean) t.getValueAt(r, 0))
					r++;
				t.setValueAt(!(Boolean) t.getValueAt(r, 0), r, 0);
				OK.on(d);
			});
		}
		assertEquals(p3d - 1, m.getPlot3d().getMeasurements().size());
		assertEquals(1, m.getBoundaryOutput().getMeasurements().size());
	}

	/**
	 * Output > Statistics: a time integral records at a point; OK with a coordinate left blank is
	 * refused with a message, and the statistic keeps its geometry.
	 */
	@Test
	public void statisticPointWithBlankCoordinate() throws Exception {
		PyroMod m = Jobs.newModel();
		run(Actions.MSR_STATS_ACTION, d -> {
			click("New...").on(d);
			StatisticsPanel p = Jobs.find(d, StatisticsPanel.class);
			Map<Integer, ? extends AbstractButton> stats = Jobs.field(p, "d_stats");
			stats.get(16777216).doClick();
			Jobs.<guiUnitDoubleField>field(Jobs.field(p, "d_pointPanel"), "d_xLoc").setValue(null);
			OK.on(d);
			((guiDialog) d).fireButtonPressed(guiDialog.BUTTON_CANCEL);
		}, OK, click("OK"));
		assertFalse(m.getMsrStatMgr().toCollection().iterator().next().getGeom() instanceof Point);
	}

	/** A custom ramp, as the surface and vent editors take one: Edit Values... fills its table. */
	@Test
	public void customRamp() throws Exception {
		Jobs.model();
		final TimeFunctionEditor ed = new TimeFunctionEditor("Ramp", TimeFunctionEditor.DEFAULT | TimeFunctionEditor.CUSTOM);
		ed.getCombo().setSelectedItem(TimeFunctionEditor.STR_CUSTOM);
		run(new AbstractAction() {
			public void actionPerformed(ActionEvent e) {
				ed.getButton().doClick();
			}
		}, d -> {
			TableModel t = Jobs.find(d, JTable.class).getModel();
			double[][] pts = { { 0, 0 }, { 10, 1 } };
			for (int r = 0; r < pts.length; r++)
				for (int c = 0; c < 2; c++)
					t.setValueAt(pts[r][c], r, c);
			OK.on(d);
		});
		Ramp ramp = (Ramp) ed.saveFunction().val;
		assertEquals(2, ramp.getRecords().size());
	}

	/**
	 * Devices > Edit Activation Controls > New... > Custom: the CTRL records typed in are offered
	 * to pick from, an obstruction driven by the picked one exports with its CTRL_ID, and the
	 * records go into the export.
	 */
	@Test
	public void customControl() throws Exception {
		PyroMod m = Jobs.newModel();
		final Obstruction o = new Obstruction("door", new AABoxGeom(new AABox(0, 0, 0, 1, 1, 1)),
				new Surface[] { m.getDefaultSurface() });
		m.getTaskManager().exec(m.getObstructions().taskAdd(o), "add");
		run(Actions.CONTROLS_ACTION, d -> {
			click("New...").on(d);
			ControlPnl p = Jobs.find(d, ControlPnl.class);
			Jobs.press(p, "Custom");
			Container stmt = Jobs.field(p, "d_statementPnl");
			Jobs.find(stmt, JTextArea.class).setText("&DEVC ID='CLOCK', QUANTITY='TIME', XYZ=0,0,0, SETPOINT=5 /\n"
					+ "&CTRL ID='BOTH', FUNCTION_TYPE='ALL', INPUT_ID='CLOCK','CLOCK' /\n"
					+ "&CTRL ID='LATER', FUNCTION_TYPE='TIME_DELAY', INPUT_ID='CLOCK', DELAY=10 /\n");
			Method names = stmt.getClass().getDeclaredMethod("getCustomCtrlNames");
			names.setAccessible(true);
			assertEquals(Arrays.asList("BOTH", "LATER"), names.invoke(stmt));
			// what picking the name and the obstruction in the statement's links does
			ControlDesc desc = Jobs.field(stmt, "d_desc");
			desc.setCustomCtrlName("LATER");
			desc.setSinks(Arrays.asList(o));
			OK.on(d);
		}, OK);
		FDSStringRenderer rend = new FDSStringRenderer(new FDSRenderProps());
		FDS.newRenderer(m).renderAllObjects(rend);
		String text = rend.toString();
		assertTrue(text, text.contains("&CTRL ID='LATER', FUNCTION_TYPE='TIME_DELAY'"));
		assertTrue(text, text.contains("&CTRL ID='BOTH', FUNCTION_TYPE='ALL'"));
		assertTrue(text, text.matches("(?s).*&OBST [^/]*CTRL_ID='LATER'.*"));
	}

	/**
	 * A copy of a custom, deadband or compare control wired to the clock, as the control editor
	 * wires one, takes the clock's time unit for its own trip values and leaves the original's alone.
	 */
	@Test
	public void copyOfControlTakesItsOwnInputUnit() {
		CustomCtrl ctrl = new CustomCtrl(false, Arrays.asList(new UnitDouble(5, SI.CELSIUS)));
		CustomCtrl copy = (CustomCtrl) ctrl.clone();
		copy.getInputPin().connect(Clock.INSTANCE.getOutputPins().get(0));
		assertEquals(new UnitDouble(5, SI.SECOND), copy.getTripValues().first());
		assertEquals(new UnitDouble(5, SI.CELSIUS), ctrl.getTripValues().first());
		DeadbandCtrl band = new DeadbandCtrl(DeadbandCtrl.TRIP_LOWER, new UnitDouble(5, SI.CELSIUS), null);
		DeadbandCtrl bandCopy = (DeadbandCtrl) band.clone();
		bandCopy.getInputPin().connect(Clock.INSTANCE.getOutputPins().get(0));
		assertEquals(new UnitDouble(5, SI.SECOND), bandCopy.getLowerBound());
		assertEquals(new UnitDouble(5, SI.CELSIUS), band.getLowerBound());
		DblGreaterThanOp op = new DblGreaterThanOp(new UnitDouble(5, SI.CELSIUS));
		DblGreaterThanOp opCopy = (DblGreaterThanOp) op.clone();
		opCopy.getInputPin().connect(Clock.INSTANCE.getOutputPins().get(0));
		assertEquals(new UnitDouble(5, SI.SECOND), opCopy.getN());
		assertEquals(new UnitDouble(5, SI.CELSIUS), op.getN());
	}

	/**
	 * Evac > Edit PERS: a detection time typed for one person is not what the Edit... dialog shows
	 * and OK writes for the next person.
	 */
	@Test
	public void persDistributionDialogShowsEachPerson() throws Exception {
		final PyroMod m = Jobs.newModel();
		run(ActionsEvac.ENABLE_FDSEVAC);
		final JDialog[] stat = new JDialog[1];
		run(ActionsEvac.EDIT_PERS, d -> {
			PersEditor ed = Jobs.find(d, PersEditor.class);
			click("New...").on(d);
			Jobs.press(ed, "Edit...");
			click("New...").on(d);
			// the dialog shows again for the second person: press its OK once it is up
			new Thread(() -> {
				while (!stat[0].isShowing())
					Thread.yield();
				SwingUtilities.invokeLater(() -> ((guiDialog) stat[0]).fireButtonPressed(guiDialog.BUTTON_OK));
			}).start();
			Jobs.press(ed, "Edit...");
			OK.on(d);
		}, d -> {
			Jobs.<guiTextField>field(d, "d_name").setValue("A");
			OK.on(d);
		}, d -> {
			stat[0] = d;
			Jobs.<guiUnitDoubleField>field(d, "d_mean").setValue(new UnitDouble(30, SI.SECOND));
			OK.on(d);
		}, click("Yes"), d -> {
			Jobs.<guiTextField>field(d, "d_name").setValue("B");
			OK.on(d);
		});
		Pers b = m.getPersList().get("B");
		assertEquals(0, ((UnitDouble) b.getProp("DET_MEAN")).getValue(SI.SECOND), 1e-9);
		run(ActionsEvac.ENABLE_FDSEVAC);
	}

	/**
	 * Devices > Edit of a layer zoning device: the alarm of an output that is switched off is
	 * kept by OK.
	 */
	@Test
	public void layerAlarmOfDisabledOutputKept() throws Exception {
		PyroMod m = Jobs.newModel();
		final LayerMeasurer lm = new LayerMeasurer("LAYER");
		m.getTaskManager().exec(m.getDevices().taskAdd(lm), "add");
		lm.getUpperTempInfo().setAlarmInfo(new AlarmInfo(new UnitDouble(400, SI.KELVIN)));
		run(new AbstractAction() {
			public void actionPerformed(ActionEvent e) {
				Actions.editDevice(lm);
			}
		}, OK);
		assertNotNull(lm.getUpperTempInfo().getAlarmInfo());
	}

	/**
	 * Devices > Edit Activation Controls: a control drives two obstructions of the same name; OK
	 * in the destinations list keeps both.
	 */
	@Test
	public void controlSinksOfSameName() throws Exception {
		PyroMod m = Jobs.newModel();
		final ControlBridge c = new ControlBridge("C");
		m.getTaskManager().exec(m.getControls().taskAdd(c), "add");
		final Obstruction[] doors = new Obstruction[2];
		for (int i = 0; i < doors.length; i++) {
			doors[i] = new Obstruction("door", new AABoxGeom(new AABox(i, 0, 0, i + 1, 1, 1)),
					new Surface[] { m.getDefaultSurface() });
			m.getTaskManager().exec(m.getObstructions().taskAdd(doors[i]), "add");
			doors[i].getInputPin().connect(c.getOutputPins().get(0));
		}
		run(new AbstractAction() {
			public void actionPerformed(ActionEvent e) {
				Actions.editControls(c);
			}
		}, d -> {
			Container stmt = Jobs.field(Jobs.find(d, ControlPnl.class), "d_statementPnl");
			Method sinks = stmt.getClass().getDeclaredMethod("selectSinks", java.awt.Point.class);
			sinks.setAccessible(true);
			sinks.invoke(stmt, new java.awt.Point());
			Window wnd = null;
			for (Window w : Window.getWindows())
				if (w.getClass().getSimpleName().equals("MultiSelectHelperWindow"))
					wnd = w;
			Jobs.<JButton>field(wnd, "d_okBtn").doClick();
			OK.on(d);
		});
		for (Obstruction o : doors)
			assertFalse(o.getInputPin().getConnections().isEmpty());
	}
}
