package eltabex.legacy_2006_2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.FileWriter;
import java.nio.file.Files;

import javax.swing.JFileChooser;
import javax.swing.SwingUtilities;

import org.jscience.physics.units.SI;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import eltabex.EltaBex;
import eltabex.Jobs;
import eltabex.domain.Grid;
import eltabex.domain.boundcond.surf.BurnerSurfDesc;
import eltabex.domain.boundcond.surf.Surface;
import eltabex.domain.geom.FDSObject;
import eltabex.legacy_2006_2.domain.BNDFRecord;
import eltabex.treeview.PyroTreeModel;
import eltabex.treeview.PyroTreeView;

public class FDS4ImportTest {
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	/** A small FDS 4 input file: a mesh, a burner on a block, an open vent and a thermocouple. */
	public static File writeFDS4(File dir) throws Exception {
		File f = new File(dir, "room.data");
		FileWriter w = new FileWriter(f);
		w.write("&HEAD CHID='room', TITLE='Burner in a room' /\n"
				+ "&GRID IBAR=10, JBAR=10, KBAR=5 /\n"
				+ "&PDIM XBAR0=0.0, XBAR=1.0, YBAR0=0.0, YBAR=1.0, ZBAR0=0.0, ZBAR=0.5 /\n"
				+ "&TIME TWFIN=10.0 /\n"
				+ "&SURF ID='FIRE', HRRPUA=500.0, RGB=1.0,0.0,0.0 /\n"
				+ "&OBST XB=0.2,0.4,0.2,0.4,0.0,0.2, SURF_IDS='FIRE','INERT','INERT' /\n"
				+ "&VENT XB=0.0,0.0,0.0,1.0,0.0,0.5, SURF_ID='OPEN' /\n"
				+ "&THCP XYZ=0.5,0.5,0.4, QUANTITY='TEMPERATURE', LABEL='TC1' /\n"
				+ "&TAIL /\n");
		w.close();
		return f;
	}

	@Test
	public void importsFDS4FileThroughConvert() throws Exception {
		PyroMod oldMod = new PyroMod();
		assertTrue(oldMod.readFDSFile(writeFDS4(tmp.getRoot()).getPath()));
		assertEquals("room", oldMod.getHeadManager().getHeadRecord().getCHID());
		assertEquals(1, oldMod.getGridManager().size());

		eltabex.PyroMod mod = new eltabex.PyroMod();
		assertTrue(mod.fromLegacy(null, oldMod, true));

		Grid g = mod.getGridManager().iterator().next();
		assertEquals(1.0, g.getMaxPoint().x(SI.METER), 1e-9);
		Surface fire = mod.getSurfaceMgr().get((Object) "FIRE");
		assertNotNull(fire);
		assertTrue(fire.getSurfDesc() instanceof BurnerSurfDesc);
		int obsts = 0;
		for (FDSObject o : mod.getFDSObjectManager())
			obsts++;
		assertEquals(2, obsts);
		assertEquals(1, mod.getDevices().size());
	}

	/** A slice of the oxygen mass fraction is a valid FDS 4 quantity and comes through as a slice. */
	@Test
	public void importsOxygenMassFractionSlice() throws Exception {
		File f = tmp.newFile("slice.data");
		Files.write(f.toPath(), ("&HEAD CHID='slice' /\n&GRID IBAR=4, JBAR=4, KBAR=4 /\n"
				+ "&PDIM XBAR0=0.0, XBAR=1.0, YBAR0=0.0, YBAR=1.0, ZBAR0=0.0, ZBAR=1.0 /\n"
				+ "&SLCF PBY=0.5, QUANTITY='oxygen mass fraction' /\n&TAIL /\n").getBytes("UTF-8"));
		PyroMod oldMod = new PyroMod();
		assertTrue(oldMod.readFDSFile(f.getPath()));
		eltabex.PyroMod mod = new eltabex.PyroMod();
		assertTrue(mod.fromLegacy(null, oldMod, true));
		assertEquals(1, mod.getSlcfList().size());
	}

	/**
	 * File > Import > FDS File... on an FDS 4 file with plain, HRRPUA and TMPWAL surfaces, with and
	 * without RGB: the 3-D view and the tree show them.
	 */
	@Test
	public void importsSurfacesThroughTheMenu() throws Exception {
		File f = tmp.newFile("surfs.data");
		Files.write(f.toPath(), ("&HEAD CHID='surfs' /\n&GRID IBAR=4, JBAR=4, KBAR=4 /\n"
				+ "&PDIM XBAR0=0.0, XBAR=1.0, YBAR0=0.0, YBAR=1.0, ZBAR0=0.0, ZBAR=1.0 /\n"
				+ "&SURF ID='PLAIN' /\n&SURF ID='PLAIN_RGB', RGB=0.0,0.0,1.0 /\n"
				+ "&SURF ID='BURN', HRRPUA=500.0 /\n&SURF ID='BURN_RGB', HRRPUA=500.0, RGB=1.0,0.0,0.0 /\n"
				+ "&SURF ID='HOT', TMPWAL=300.0 /\n&SURF ID='HOT_RGB', TMPWAL=300.0, RGB=1.0,1.0,0.0 /\n"
				+ "&OBST XB=0.2,0.4,0.2,0.4,0.0,0.2, SURF_IDS='BURN','PLAIN','HOT' /\n&TAIL /\n").getBytes("UTF-8"));
		eltabex.PyroMod mod = Jobs.newModel();
		Jobs.run(EltaBex.getApp().getReadFDS5FileAction(), d -> {
			JFileChooser fc = Jobs.find(d, JFileChooser.class);
			fc.setSelectedFile(f);
			fc.approveSelection();
		});
		PyroTreeView tree = EltaBex.getApp().getTreeView();
		SwingUtilities.invokeAndWait(() -> {
			tree.expandAll(mod);
			for (String id : new String[] { "PLAIN", "PLAIN_RGB", "BURN", "BURN_RGB", "HOT", "HOT_RGB" }) {
				Surface s = mod.getSurfaceMgr().get((Object) id);
				assertNotNull(id, s.getColor());
				assertTrue(id, tree.getRowForPath(((PyroTreeModel) tree.getModel()).pathForObject(s)) >= 0);
			}
		});
	}

	private BNDFRecord readGaugeHeatFlux(String misc) throws Exception {
		File f = tmp.newFile("bndf.data");
		Files.write(f.toPath(), ("&HEAD CHID='bndf' /\n&GRID IBAR=4, JBAR=4, KBAR=4 /\n"
				+ "&PDIM XBAR0=0.0, XBAR=1.0, YBAR0=0.0, YBAR=1.0, ZBAR0=0.0, ZBAR=1.0 /\n" + misc
				+ "&BNDF QUANTITY='GAUGE_HEAT_FLUX' /\n&TAIL /\n").getBytes("UTF-8"));
		PyroMod oldMod = new PyroMod();
		assertTrue(oldMod.readFDSFile(f.getPath()));
		return oldMod.getBNDFList().get("GAUGE_HEAT_FLUX");
	}

	/** A copy of a gauge heat flux boundary record keeps the gauge temperature given on MISC. */
	@Test
	public void copyOfBoundaryRecordKeepsGaugeTemperature() throws Exception {
		BNDFRecord copy = (BNDFRecord) readGaugeHeatFlux("&MISC GAUGE_TEMPERATURE=30.0 /\n").clone();
		assertEquals(30.0, copy.getExtraParam("GAUGE_TEMPERATURE").getValue(SI.CELSIUS), 1e-9);
	}

	/** A gauge heat flux boundary record read without a gauge temperature can be copied. */
	@Test
	public void copyOfBoundaryRecordWithoutGaugeTemperature() throws Exception {
		BNDFRecord copy = (BNDFRecord) readGaugeHeatFlux("").clone();
		assertEquals(1, copy.getAllExtraParams().length);
	}
}
