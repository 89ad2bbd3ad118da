package eltabex.io.fds;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;

import org.jscience.physics.units.SI;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import eltabex.PyroMod;
import eltabex.domain.IPyroObject;
import melvotra.units.UnitDouble;

/**
 * The FDS input jobs, through the program's own classes: import (PyroMod.readFDS5File), export
 * with side files (the FDS 5 renderer), export of a database (a selection), copy and paste as FDS
 * text, and the extra records the Record View edits.
 */
public class FDSJobsTest {
	
	static final String INPUT =
		"&HEAD CHID='room', TITLE='A room' /\n" +
		"&TIME T_END=30. /\n" +
		"&MESH ID='M1', IJK=10,10,10, XB=0,1,0,1,0,1 /\n" +
		"&REAC ID='R1', C=3, H=8 /\n" +
		"&MATL ID='GYPSUM', CONDUCTIVITY=0.48, SPECIFIC_HEAT=0.84, DENSITY=1440. /\n" +
		"&SURF ID='WALL', MATL_ID='GYPSUM', THICKNESS=0.012, COLOR='RED' /\n" +
		"&SURF ID='FIRE', HRRPUA=500. /\n" +
		"&OBST XB=0.2,0.4,0.2,0.4,0,0.2, SURF_ID='WALL' /\n" +
		"&VENT XB=0.2,0.4,0.2,0.4,0.2,0.2, SURF_ID='FIRE' /\n" +
		"&DEVC ID='T1', XYZ=0.5,0.5,0.9, QUANTITY='TEMPERATURE' /\n" +
		"&SLCF PBY=0.5, QUANTITY='TEMPERATURE' /\n" +
		"&FOO BAR=1 /\n" +
		"&TAIL /\n";
	
	@Rule
	public TemporaryFolder d_dir = new TemporaryFolder();
	
	private PyroMod importText(String name, String text) throws Exception {
		File f = d_dir.newFile(name);
		Files.write(f.toPath(), text.getBytes("UTF-8"));
		PyroMod mod = new PyroMod();
		assertTrue(mod.readFDS5File(f.getPath(), true));
		return mod;
	}
	
	private static void assertRoom(PyroMod mod) {
		assertEquals(30.0, mod.getSimParams().getTime().getStopTime().getValueNoUnit(), 0);
		assertNotNull(mod.getGridManager().get("M1"));
		assertNotNull(mod.getMaterialMgr().get("GYPSUM"));
		assertNotNull(mod.getSurfaceMgr().get("WALL"));
		assertNotNull(mod.getSurfaceMgr().get("FIRE"));
		assertNotNull(mod.getDevices().get("T1"));
		assertEquals(2, mod.getFDSObjectManager().toCollection().size());
		assertEquals(1, mod.getSlcfList().size());
		assertTrue(mod.getUnprocessedRecords().contains("&FOO BAR=1"));
	}
	
	@Test
	public void importFDS5File() throws Exception {
		assertRoom(importText("room.fds", INPUT));
	}
	
	@Test
	public void importTransformedMeshKeepsItsExtent() throws Exception {
		// 4.5 and 4.5 more cells each round up to 5, which used to leave no cell for PC 8 to 10.
		PyroMod mod = importText("trnx.fds", "&MESH ID='M1', IJK=10,4,4, XB=0,10,0,4,0,4 /\n"
				+ "&TRNX CC=4.5, PC=3, MESH_NUMBER=1 /\n&TRNX CC=9, PC=8, MESH_NUMBER=1 /\n&TAIL /\n");
		UnitDouble[] lines = mod.getGridManager().get("M1").getXLinePositions();
		assertEquals(11, lines.length);
		assertEquals(10.0, lines[10].getValue(SI.METER), 1e-9);
	}
	
	@Test
	public void exportFDS5FileWithSideFiles() throws Exception {
		PyroMod mod = importText("room.fds", INPUT);
		File out = new File(d_dir.newFolder("out"), "copy.fds");
		FDS.newRenderer(mod).renderFile(out, new FDSRenderProps());
		String text = new String(Files.readAllBytes(out.toPath()), "UTF-8");
		assertTrue(text.contains("&HEAD CHID='copy'"));
		assertTrue(text.contains("RENDER_FILE='copy.ge1'"));
		assertTrue(new File(out.getParentFile(), "copy.ge1").isFile());
		assertTrue(new File(out.getParentFile(), "copy.ini").isFile());
		// The written file reads back into the same model, the user section included.
		PyroMod back = new PyroMod();
		assertTrue(back.readFDS5File(out.getPath(), true));
		assertRoom(back);
	}
	
	@Test
	public void exportSurfaceDatabase() throws Exception {
		PyroMod mod = importText("room.fds", INPUT);
		File out = d_dir.newFile("surfaces.fds");
		Collection<IPyroObject> surfs = new ArrayList<IPyroObject>(Arrays.asList(mod.getSurfaceMgr().get("WALL")));
		FDS.newRenderer(mod).renderFile(out, new FDSRenderProps(), surfs);
		String text = new String(Files.readAllBytes(out.toPath()), "UTF-8");
		// The surface comes with the material it depends on, and nothing else of the model.
		assertTrue(text.contains("&SURF ID='WALL'"));
		assertTrue(text.contains("&MATL ID='GYPSUM'"));
		assertFalse(text.contains("&OBST"));
		assertFalse(text.contains("&SURF ID='FIRE'"));
	}
	
	@Test
	public void copyAndPasteAsFDSText() throws Exception {
		PyroMod mod = importText("room.fds", INPUT);
		FDSStringRenderer rend = new FDSStringRenderer(new FDSRenderProps());
		FDS.newRenderer(mod).renderObjects(rend, mod.getFDSObjectManager().toCollection());
		String copied = rend.toString();
		assertTrue(copied.contains("&OBST"));
		
		// Pasting parses the text into an empty model, resolving references in the target.
		PyroMod pasted = new PyroMod();
		FDSParseResult result = FDS.newParser(FDS.V5).parseBuffer(copied, pasted, mod);
		assertTrue(result.warningReport.getWarnings().toString(), result.warningReport.isEmpty());
		assertEquals(2, pasted.getFDSObjectManager().toCollection().size());
	}
	
	@Test
	public void extraRecordsRoundTrip() throws Exception {
		PyroMod mod = importText("room.fds", INPUT);
		// The Record View shows every record with the object it comes from ...
		FDSRecordCollector records = new FDSRecordCollector(new FDSRenderProps());
		FDS.newRenderer(mod).renderAllObjects(records);
		assertFalse(records.getRecords().isEmpty());
		// ... and its edits of the extra records are saved with the model and written out.
		mod.setUnprocessedRecords("&ISOF QUANTITY='TEMPERATURE', VALUE=100. / edited\n");
		File out = d_dir.newFile("edited.fds");
		FDS.newRenderer(mod).renderFile(out, new FDSRenderProps());
		PyroMod back = new PyroMod();
		assertTrue(back.readFDS5File(out.getPath(), true));
		assertEquals(1, back.getIsofList().size());
	}
	
}
