package eltabex;

import static eltabex.Jobs.OK;
import static eltabex.Jobs.click;
import static eltabex.Jobs.field;
import static eltabex.Jobs.run;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.awt.Window;
import java.io.File;
import java.io.FileInputStream;
import java.lang.reflect.Constructor;
import java.nio.file.Files;

import javax.swing.Action;
import javax.swing.JFileChooser;
import javax.swing.JList;

import org.jscience.physics.units.NonSI;
import org.jscience.physics.units.SI;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import eltabex.domain.boundcond.surf.Surface;
import eltabex.domain.geom.FDSComposite;
import eltabex.domain.geom.Obstruction;
import eltabex.gui.TimeHistoryPlotDlg;
import eltabex.io.EltaBexObjectInputStream;

import melvotra.geometry.AABox;
import melvotra.geometry.objs.AABoxGeom;
import melvotra.gui.guiCheckBox;
import melvotra.gui.guiUnitDoubleField;
import melvotra.units.UnitDouble;
import melvotra.util.IEventObserver;

public class FileJobsTest {
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	private static Jobs.Step choose(final File f) {
		return d -> {
			JFileChooser fc = Jobs.find(d, JFileChooser.class);
			fc.setSelectedFile(f);
			fc.approveSelection();
		};
	}

	/** Results > Plot Time History: an FDS device CSV file opens as a plot of its columns. */
	@Test
	public void timeHistoryPlot() throws Exception {
		Jobs.newModel();
		File csv = File.createTempFile("run_devc", ".csv");
		csv.deleteOnExit();
		Files.write(csv.toPath(), "s,C\nTime,TC1\n0,20\n1,25\n2,30\n".getBytes("ISO-8859-1"));
		assertEquals(1, plottedColumns(csv));
	}

	/** A CSV file with quantity, label and unit lines whose last unit is empty opens as a plot. */
	@Test
	public void timeHistoryPlotEmptyLastUnit() throws Exception {
		Jobs.newModel();
		File csv = tmp.newFile("run_tc.csv");
		Files.write(csv.toPath(), "Time,Temperature,Fraction\nTime,TC1,X1\ns,C,\n0,20,0.1\n1,25,0.2\n".getBytes("ISO-8859-1"));
		assertEquals(2, plottedColumns(csv));
	}

	/** Opens the file through Results > Plot Time History and counts the columns it lists. */
	private static int plottedColumns(File csv) throws Exception {
		run(Actions.getTCPlotsAction(), choose(csv));
		for (Window w : Window.getWindows())
			if (w instanceof TimeHistoryPlotDlg && w.isShowing()) {
				int n = ((JList<?>) field(w, "d_list")).getModel().getSize();
				w.dispose();
				return n;
			}
		fail("no plot window");
		return 0;
	}

	/**
	 * File > Import > DXF: a face on layer WALLS comes in as a group named after the file, with the
	 * drawing as the background image of a new floor.
	 */
	@Test
	public void importDxf() throws Exception {
		PyroMod m = Jobs.newModel();
		File f = File.createTempFile("face", ".dxf");
		f.deleteOnExit();
		Files.write(f.toPath(), String.join("\n", "0", "SECTION", "2", "ENTITIES",
				"0", "3DFACE", "8", "WALLS",
				"10", "0", "20", "0", "30", "0", "11", "1", "21", "0", "31", "0",
				"12", "1", "22", "1", "32", "0", "13", "0", "23", "1", "33", "0",
				"0", "ENDSEC", "0", "EOF").getBytes("ISO-8859-1"));
		int floors = m.getFloorManager().size();
		// the file, the import dialog, then the count of imported entities
		run(Actions.getImportDXFAction(), choose(f), OK, click("OK"));
		FDSComposite group = null;
		for (int i = 0; i < 100 && group == null; i++) {
			Thread.sleep(100);
			group = m.getObstructions().findComposite(f.getName());
		}
		assertNotNull(group);
		assertNotNull(group.findComposite("WALLS"));
		assertEquals(floors + 1, m.getFloorManager().size());
	}

	/** Autosave writes the changed model to ~untitled*.psm and removes the file when it ends. */
	@Test
	public void autosave() throws Exception {
		PyroMod m = Jobs.newModel();
		AutoSave as = new AutoSave(EltaBex.getApp(), m, new UnitDouble(0.2, SI.SECOND));
		as.setModified();
		for (int i = 0; i < 50 && !as.isSaved(); i++)
			Thread.sleep(100);
		assertTrue(as.isSaved());
		File f = new File(EltaBex.getApp().getInstallDir(), as.getFileName());
		try (EltaBexObjectInputStream in = new EltaBexObjectInputStream(new FileInputStream(f))) {
			assertEquals(EltaBexObjectInputStream.CURR_VERSION, in.getVersion());
			assertNotNull(in.readModel());
		}
		as.end();
		assertFalse(f.exists());
	}

	/** File > Preferences: Autosave on or off with this interval. */
	private static void autosavePrefs(final boolean on, final double minutes) throws Exception {
		run(field(EltaBex.getApp(), "d_prefsAction"), d -> {
			((guiCheckBox) field(d, "d_autosave")).setSelected(on);
			((guiUnitDoubleField) field(d, "d_autosaveInterval")).setValue(new UnitDouble(minutes, NonSI.MINUTE));
			OK.on(d);
		});
	}

	private static File waitFor(File f) throws InterruptedException {
		for (int i = 0; i < 100 && !f.exists(); i++)
			Thread.sleep(100);
		assertTrue(f.getName(), f.exists());
		return f;
	}

	private static void addBox(PyroMod m, String name) {
		Obstruction o = new Obstruction(name, new AABoxGeom(new AABox(0, 0, 0, 1, 1, 1)),
				new Surface[] { m.getDefaultSurface() });
		m.getTaskManager().exec(m.getObstructions().taskAdd(o), "add");
	}

	private static boolean has(PyroMod m, String name) {
		return m.getObstructions().toCollection(Obstruction.class, true).stream().anyMatch(o -> name.equals(o.getName()));
	}

	/**
	 * Autosave as the editor's main start sets it up, turned on in File > Preferences: an edited
	 * untitled model goes to ~untitled*.psm in the install folder, a saved one to ~name.psm
	 * beside its file, and File > Open of that file shows the edit.
	 */
	@Test
	public void autosaveByPreference() throws Exception {
		PyroMod m = Jobs.newModel();
		EltaBex app = EltaBex.getApp();
		// the listener new EltaBex(args, true) adds; the tests' editor is made without it
		Constructor<?> k = Class.forName("eltabex.EltaBex$AutoSaveListener").getDeclaredConstructor(EltaBex.class);
		k.setAccessible(true);
		IEventObserver listener = (IEventObserver) k.newInstance(app);
		m.getEvents().addObserver(listener);
		try {
			autosavePrefs(true, 0.05);
			addBox(m, "first");
			waitFor(new File(app.getInstallDir(), app.getAutoSave().getFileName()));
			assertTrue(app.getAutoSave().getFileName().matches("~untitled\\d+\\.psm"));

			run(app.getSaveAsAction(), choose(new File(tmp.getRoot(), "room.psm")));
			addBox(m, "second");
			File auto = waitFor(new File(tmp.getRoot(), "~room.psm"));
			run(app.getOpenAction(), click("No"), choose(auto));
			for (int i = 0; i < 100 && !has(m, "second"); i++)
				Thread.sleep(100);
			assertTrue(has(m, "second"));
		} finally {
			autosavePrefs(false, 10);
			m.getEvents().removeObserver(listener);
		}
		assertNull(app.getAutoSave());
	}

	/**
	 * File > New on an edited model whose file cannot be written: answering Yes to saving shows
	 * the error and keeps the model.
	 */
	@Test
	public void newKeepsModelWhenSaveFails() throws Exception {
		PyroMod m = Jobs.newModel();
		addBox(m, "kept");
		EltaBex.getApp().setFilename(new File(tmp.getRoot(), "missing/room.psm").getPath());
		run(EltaBex.getApp().getNewAction(), click("Yes"), click("OK"));
		assertTrue(has(m, "kept"));
	}

	/**
	 * File > Export > Reaction Database follows the model's reactions through File > Import,
	 * New and Open, and writes them.
	 */
	@Test
	public void reactionDatabase() throws Exception {
		Jobs.newModel();
		EltaBex app = EltaBex.getApp();
		Action export = Jobs.menuItem("Reaction Database...").getAction();
		assertFalse(export.isEnabled());
		File fds = tmp.newFile("reac.fds");
		Files.write(fds.toPath(), "&REAC ID='R1', C=3, H=8 /\n&TAIL /\n".getBytes("ISO-8859-1"));
		run(app.getReadFDS5FileAction(), choose(fds));
		assertTrue(export.isEnabled());
		File psm = new File(tmp.getRoot(), "reac.psm");
		run(app.getSaveAsAction(), choose(psm));
		Jobs.newModel();
		assertFalse(export.isEnabled());
		run(app.getOpenAction(), choose(psm));
		assertTrue(export.isEnabled());
		File out = new File(tmp.getRoot(), "reactions.fds");
		run(export, choose(out));
		assertTrue(new String(Files.readAllBytes(out.toPath()), "ISO-8859-1").contains("&REAC ID='R1'"));
	}
}
