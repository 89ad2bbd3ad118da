package eltabex.io.extloader;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.PrintStream;

import org.jscience.physics.units.SI;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import teltaria.IPyroGeomSrc;
import teltaria.PyroLoadOptions;

import eltabex.PyroMod;
import eltabex.domain.Grid;
import eltabex.io.EltaBexObjectInputStreamTest;
import eltabex.legacy_2006_2.FDS4ImportTest;

import melvotra.units.UnitPoint3D;

public class DataStoreTest {
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	private static PyroLoadOptions options() {
		PyroLoadOptions opts = new PyroLoadOptions();
		opts.setCutHoles(true);
		return opts;
	}

	private static String summary(DataStore ds) {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		ds.printSummary(new PrintStream(out, true));
		return out.toString();
	}

	@Test
	public void readsModelFile() throws Exception {
		PyroMod mod = new PyroMod(true);
		mod.getGridManager().taskAdd(new Grid("MESH", new UnitPoint3D(0, 0, 0, SI.METER),
				new UnitPoint3D(1, 1, 1, SI.METER), 5, 5, 5)).run();
		File psm = tmp.newFile("model.psm");
		FileOutputStream out = new FileOutputStream(psm);
		out.write(EltaBexObjectInputStreamTest.save(mod));
		out.close();

		DataStore ds = new DataStore();
		ds.readEltaBex(psm.getPath(), options());
		assertTrue(summary(ds).contains("Num Grids: 1"));
		boolean mesh = false;
		for (IPyroGeomSrc src : ds.getGeomObjs())
			mesh |= src.getType() == IPyroGeomSrc.TYPE_MESH;
		assertTrue(mesh);
	}

	@Test
	public void reads2006ModelFile() throws Exception {
		eltabex.legacy_2006_2.PyroMod old = new eltabex.legacy_2006_2.PyroMod();
		old.getGridManager().taskAdd(new eltabex.legacy_2006_2.domain.Grid(new eltabex.legacy_2006_2.UnitPoint3D(0, 0, 0,
				SI.METER), new eltabex.legacy_2006_2.UnitPoint3D(1, 1, 1, SI.METER), 5, 5, 5, "Mesh01")).run();
		File psm = tmp.newFile("old.psm");
		FileOutputStream out = new FileOutputStream(psm);
		out.write(eltabex.legacy_2006_2.EltaBexObjectInputStreamTest.save(old, 20));
		out.close();

		DataStore ds = new DataStore();
		ds.readEltaBex(psm.getPath(), options());
		assertTrue(summary(ds).contains("Num Grids: 1"));
	}

	@Test
	public void readsFDS4File() throws Exception {
		DataStore ds = new DataStore();
		ds.readFDS(FDS4ImportTest.writeFDS4(tmp.getRoot()).getPath(), options());
		String s = summary(ds);
		assertTrue(s, s.contains("Num Grids: 1") && s.contains("Num Vents: 1") && s.contains("Num Obstructions: 1"));
		assertEquals(3, ds.getGeomObjs().size());
	}

	@Test
	public void readsFDS5File() throws Exception {
		File f = tmp.newFile("room.fds");
		FileWriter w = new FileWriter(f);
		w.write("&HEAD CHID='room', TITLE='FDS 5 room' /\n"
				+ "&MESH IJK=10,10,5, XB=0.0,1.0,0.0,1.0,0.0,0.5 /\n"
				+ "&TIME T_END=10.0 /\n"
				+ "&OBST XB=0.2,0.4,0.2,0.4,0.0,0.2 /\n"
				+ "&VENT XB=0.0,0.0,0.0,1.0,0.0,0.5, SURF_ID='OPEN' /\n"
				+ "&TAIL /\n");
		w.close();
		DataStore ds = new DataStore();
		ds.readFDS(f.getPath(), options());
		String s = summary(ds);
		assertTrue(s, s.contains("Num Grids: 1") && s.contains("Num Vents: 1") && s.contains("Num Obstructions: 1"));
	}
}
