package merlin.actions;

import static org.junit.Assert.assertTrue;

import java.awt.Color;
import java.io.File;
import java.nio.file.Files;

import javax.vecmath.Point3d;

import org.junit.BeforeClass;
import org.junit.Test;

import inferno.sim.Param;
import merlin.Fixtures;
import merlin.data.MerlinData;
import merlin.data.geom.ConvexPoly;
import merlin.unitsystem.SIUS;

public class SimulatorFilesTest
{
	@BeforeClass
	public static void app()
	{
		Fixtures.startApp();
	}

	private static String write(File f) throws Exception
	{
		return new String(Files.readAllBytes(f.toPath()));
	}

	/** The simulator input of a one-room model lists the room as a node, with its mesh. */
	@Test
	public void simulatorInputListsTheRooms() throws Exception
	{
		MerlinData data = new MerlinData();
		data.setInitialUnitSystem(SIUS.getInstance());
		Fixtures.addRoom(data, "Lobby", 0, 0, 6, 4);
		File f = File.createTempFile("model", ".txt");
		f.deleteOnExit();
		Param param = new Param();

		assertTrue(WriteMesh.writeInputFile(null, data, f.getPath(), InfernoUtil.mkInfernoKB(data, param, false), param));
		String text = write(f);
		assertTrue(text.startsWith("[version]"));
		assertTrue(text.contains("[nodes]") && text.contains("Lobby") && text.contains("[navmesh]"));
	}

	/** The 3-D results file holds the imported geometry as triangles. */
	@Test
	public void triFileHoldsImportedGeometry() throws Exception
	{
		MerlinData data = new MerlinData();
		ConvexPoly tri = new ConvexPoly(new Point3d(0, 0, 0), new Point3d(1, 0, 0), new Point3d(0, 1, 0));
		tri.setMeta(data.geomMeta.get(true, Color.GRAY));
		data.beginWrite();
		data.sceneGeom.add(tri);
		data.endWrite();
		File f = File.createTempFile("model", ".tri");
		f.deleteOnExit();

		assertTrue(WriteVis.writeVis(data, f));
		assertTrue(write(f).contains("[triangles]"));
	}
}
