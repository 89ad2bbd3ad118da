package eltabex;

import static eltabex.Jobs.OK;
import static eltabex.Jobs.click;
import static eltabex.Jobs.field;
import static eltabex.Jobs.run;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.awt.Window;
import java.io.File;
import java.io.FileInputStream;
import java.nio.file.Files;

import javax.swing.JFileChooser;
import javax.swing.JList;

import org.jscience.physics.units.SI;
import org.junit.Test;

import eltabex.domain.geom.FDSComposite;
import eltabex.gui.TimeHistoryPlotDlg;
import eltabex.io.EltaBexObjectInputStream;

import melvotra.units.UnitDouble;

public class FileJobsTest {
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
		run(Actions.getTCPlotsAction(), choose(csv));
		for (Window w : Window.getWindows())
			if (w instanceof TimeHistoryPlotDlg && w.isShowing()) {
				assertEquals(1, ((JList<?>) field(w, "d_list")).getModel().getSize());
				w.dispose();
				return;
			}
		fail("no plot window");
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
}
