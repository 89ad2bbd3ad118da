package eltabex;

import static eltabex.Jobs.OK;
import static eltabex.Jobs.click;
import static eltabex.Jobs.field;
import static eltabex.Jobs.run;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.awt.image.BufferedImage;
import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Map;

import javax.swing.AbstractButton;
import javax.swing.Action;
import javax.swing.JComponent;
import javax.swing.JMenu;
import javax.swing.JTable;
import javax.swing.JTextPane;
import javax.swing.SwingUtilities;
import javax.swing.table.TableModel;
import javax.swing.text.StyleConstants;

import org.junit.Test;

import eltabex.domain.boundcond.surf.Surface;
import eltabex.domain.geom.Obstruction;
import eltabex.gui.SnapshotDialog;
import eltabex.mv.GridVis;
import eltabex.mv.ModelView;
import eltabex.mv.displays.DisplayFilter;
import eltabex.mv.snappers.SnapToGrid;
import eltabex.unitsystem.EnglishUS;
import eltabex.unitsystem.SIUS;

import melvotra.geometry.AABox;
import melvotra.geometry.objs.AABoxGeom;
import melvotra.gui.colorscheme.ColorMgr;
import melvotra.gui.guiDoubleField;
import melvotra.gui.guiTextField;
import melvotra.gui.guiValueField;

public class ViewJobsTest {
	/** Add a floor that fits the selection, and one more through Manage Floors' table. */
	@Test
	public void floors() throws Exception {
		PyroMod m = Jobs.newModel();
		Obstruction o = new Obstruction("A", new AABoxGeom(new AABox(0, 0, 3, 1, 1, 4)),
				new Surface[] { m.getDefaultSurface() });
		m.getTaskManager().exec(m.getObstructions().taskAdd(o), "add");
		m.getSelectionModel().setSelection(Arrays.asList(o));
		int floors = m.getFloorManager().size();
		run(Actions.getAddFloorFromObstAction());
		assertEquals(floors + 1, m.getFloorManager().size());
		run(EltaBex.getApp().get3DView().getManageFloorsAction(), d -> {
			TableModel t = Jobs.find(d, JTable.class).getModel();
			int r = t.getRowCount();
			t.setValueAt("Upper", r, 0);
			t.setValueAt(10.0, r, 1);
			t.setValueAt(13.0, r, 2);
			OK.on(d);
		});
		assertEquals(floors + 2, m.getFloorManager().size());
	}

	/** View filters, snap grid spacing, unit system and colour scheme. */
	@Test
	public void viewSettings() throws Exception {
		Jobs.newModel();
		EltaBex app = EltaBex.getApp();
		ModelView mv = app.get3DView();
		DisplayFilter filter = field(mv.getDisplayManager(), "d_dispFilter");
		boolean hidden = filter.isFilteringAllOf(GridVis.Divisions.class);
		run((Action) field(mv, "d_showGridDivsAction"));
		assertFalse(hidden == filter.isFilteringAllOf(GridVis.Divisions.class));

		run(mv.getEditSnapSizeAction(), d -> {
			((guiDoubleField) field(d, "d_snapSpacing")).setValue(0.25);
			OK.on(d);
		});
		assertEquals(0.25, ((SnapToGrid) field(mv, "d_sketchGrid")).getSpacing(), 1e-9);

		Jobs.menuItem(EnglishUS.getInstance().getSystemName()).doClick();
		assertSame(EnglishUS.getInstance(), app.getUnitSystem());
		Jobs.menuItem(SIUS.getInstance().getSystemName()).doClick();
		assertSame(SIUS.getInstance(), app.getUnitSystem());

		JMenu colours = field(app, "d_colorMenu");
		ColorMgr mgr = field(colours, "d_mgr");
		Object before = mgr.getCurrentColorScheme();
		for (int i = 0; mgr.getCurrentColorScheme() == before; i++)
			colours.getItem(i).doClick();
		assertNotSame(before, mgr.getCurrentColorScheme());
	}

	/** File > Preferences: OK stores the autosave choice. */
	@Test
	public void preferences() throws Exception {
		Jobs.newModel();
		EltaBex app = EltaBex.getApp();
		boolean on = app.getBooleanPreference("UseAutosave");
		run(Jobs.menuItem("Preferences...").getAction(), d -> {
			((AbstractButton) field(d, "d_autosave")).doClick();
			OK.on(d);
		});
		assertEquals(!on, app.getBooleanPreference("UseAutosave"));
	}

	/** File > Snapshot: a picture of the view, and a POV-Ray scene of the model. */
	@Test
	public void snapshotAndPovRay() throws Exception {
		PyroMod m = Jobs.newModel();
		m.getTaskManager().exec(m.getObstructions().taskAdd(new Obstruction("A",
				new AABoxGeom(new AABox(0, 0, 0, 1, 1, 1)), new Surface[] { m.getDefaultSurface() })), "add");
		final File dir = Files.createTempDirectory("shot").toFile();
		run(EltaBex.getApp().getScreenShotAction(), d -> {
			((AbstractButton) field(d, "d_snapshotButton")).doClick();
			((guiTextField) field(d, "d_filenameField")).setText(new File(dir, "shot.png").getPath());
			((guiValueField<?>) field(d, "d_widthField")).setValue(64);
			((guiValueField<?>) field(d, "d_heightField")).setValue(48);
			OK.on(d);
		});
		assertTrue(new File(dir, "shot.png").length() > 0);

		// the POV-Ray choice wants a MegaPOV program; none is stood in, so running it fails after
		// the scene file is written
		EltaBex.getApp().setPreference("MPOVLocation", new File(dir, "shot.png").getPath());
		run(EltaBex.getApp().getScreenShotAction(), d -> {
			((AbstractButton) field(d, "d_povrayButton")).doClick();
			((AbstractButton) field(d, "d_povFile")).setSelected(true);
			((guiTextField) field(d, "d_filenameField")).setText(new File(dir, "scene.png").getPath());
			OK.on(d);
		}, click("OK"));
		String pov = new String(Files.readAllBytes(new File(dir, "scene.pov").toPath()), "ISO-8859-1");
		assertTrue(pov.contains("camera {"));
		assertTrue(pov.contains("triangle"));
	}

	/** File > Snapshot with no earlier snapshot: the picture goes to snapshot.png in the model folder. */
	@Test
	public void snapshotDefaultName() throws Exception {
		Jobs.newModel();
		final File dir = Files.createTempDirectory("shot").toFile();
		EltaBex.getApp().setPreference("File.lastAbs.ScreenShot", "");
		EltaBex.getApp().setLastDir("File.lastDir.PSMFile", new File(dir, "room.psm"));
		run(EltaBex.getApp().getScreenShotAction(), d -> {
			((AbstractButton) field(d, "d_snapshotButton")).doClick();
			((guiValueField<?>) field(d, "d_widthField")).setValue(64);
			((guiValueField<?>) field(d, "d_heightField")).setValue(48);
			OK.on(d);
		});
		assertTrue(new File(dir, "snapshot.png").length() > 0);
	}

	/** Record View: a selected record is highlighted up to and including its last character. */
	@Test
	public void recordViewHighlightsWholeRecord() throws Exception {
		PyroMod m = Jobs.newModel();
		Obstruction o = new Obstruction("A", new AABoxGeom(new AABox(0, 0, 0, 1, 1, 1)),
				new Surface[] { m.getDefaultSurface() });
		m.getTaskManager().exec(m.getObstructions().taskAdd(o), "add");
		m.getSelectionModel().setSelection(Arrays.asList(o));
		final JComponent view = field(EltaBex.getApp(), "d_recordView");
		SwingUtilities.invokeAndWait(() -> view.paint(new BufferedImage(1, 1, BufferedImage.TYPE_INT_RGB).getGraphics()));
		JTextPane text = field(view, "d_proc");
		int last = field(((Map<?, ?>) field(view, "d_displays")).get(o), "i2");
		assertEquals(text.getSelectionColor(),
				StyleConstants.getBackground(text.getStyledDocument().getCharacterElement(last).getAttributes()));
	}

	/** Help > About shows the version and the licence state (of a licence manager never started). */
	@Test
	public void about() throws Exception {
		Jobs.newModel();
		Field lm = EltaBex.class.getDeclaredField("d_licenseMgr");
		lm.setAccessible(true);
		if (lm.get(EltaBex.getApp()) == null)
			lm.set(EltaBex.getApp(), new EltaBexLM());
		run(Jobs.menuItem("About...").getAction(), d -> {
			assertTrue(d.getTitle().contains("2009.1.0924"));
			OK.on(d);
		});
	}
}
