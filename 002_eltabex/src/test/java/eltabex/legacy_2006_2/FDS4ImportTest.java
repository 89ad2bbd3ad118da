package eltabex.legacy_2006_2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.FileWriter;

import org.jscience.physics.units.SI;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import eltabex.domain.Grid;
import eltabex.domain.boundcond.surf.BurnerSurfDesc;
import eltabex.domain.boundcond.surf.Surface;
import eltabex.domain.geom.FDSObject;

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
}
