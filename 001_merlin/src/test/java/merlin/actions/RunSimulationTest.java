package merlin.actions;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.File;

import org.jscience.physics.units.SI;
import org.junit.BeforeClass;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import inferno.sim.Engine;
import inferno.sim.KB;
import inferno.sim.Param;
import merlin.Fixtures;
import merlin.builders.DoorBuilder;
import merlin.data.MerlinData;
import merlin.unitsystem.SIUS;

import melvotra.units.UnitPoint3D;

public class RunSimulationTest
{
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	@BeforeClass
	public static void app()
	{
		Fixtures.startApp();
	}

	private static UnitPoint3D at(double x, double y)
	{
		return new UnitPoint3D(x, y, 0, SI.METER);
	}

	/**
	 * The door tool's two-point door across a wall at x from y0 to y1, added to the floor as the
	 * tool adds a thin door (its undo entry needs the running application).
	 */
	private static void door(MerlinData data, double x, double y0, double y1)
	{
		DoorBuilder door = new DoorBuilder(data);
		door.setP1(at(x, y0));
		door.setP2(at(x, y1));
		assertTrue(door.isValidDoor() && door.getSearchResult().door.isThin());
		data.beginWrite();
		data.activeFloor().getWorkingGeomGroup().add(door.getSearchResult().door);
		data.endWrite();
	}

	/**
	 * A model drawn as the tools draw it (two rooms, a door between them and an exit door) is
	 * turned into the simulator's nodes and mesh and its engine as RunInferno does, with the
	 * engine's output files beside the model; Stop writes a snapshot there.
	 */
	@Test
	public void drawnModelGetsItsEngineBesideItsFile() throws Exception
	{
		MerlinData data = new MerlinData();
		data.setInitialUnitSystem(SIUS.getInstance());
		Fixtures.addRoom(data, "A", 0, 0, 4, 4);
		Fixtures.addRoom(data, "B", 4, 0, 8, 4);
		door(data, 4, 1.5, 2.5);
		door(data, 8, 1.5, 2.5);
		data.filename = new File(tmp.getRoot(), "m.pth").getPath();
		assertTrue(Save.saveToFile(null, data, false));

		// mkInfernoParam's file names (its licence preferences come from the running application)
		String root = InfernoUtil.rootFn(data.filename);
		File dir = new File(data.filename).getParentFile();
		Param param = new Param();
		param.out_time_history = InfernoUtil.getHistFn(dir, root).getPath();
		param.out_room_usage = InfernoUtil.getNodesFn(dir, root).getPath();
		param.out_door_usage = InfernoUtil.getDoorsFn(dir, root).getPath();
		param.out_summary = InfernoUtil.getSummaryFn(dir, root).getPath();
		param.out_snapshot_base = InfernoUtil.getSnapshotBase(dir, root).getPath();
		KB kb = InfernoUtil.mkInfernoKB(data, param, false);
		assertEquals(4, kb.getNodes().size());
		assertEquals(2, kb.getDoorNodes().size());
		assertTrue(kb.getNavMesh().getInvalidEdges().isEmpty());
		kb.createAgents(param);
		Engine engine = new Engine(kb, param, null);
		for (String out : new String[] { "m.pfd", "m_rooms.csv", "m_doors.csv" })
			assertTrue(out, new File(tmp.getRoot(), out).exists());

		// Stop, as the run dialog's responder does it: the snapshot is written at the next check
		engine.scheduleSnapshot();
		engine.cancel();
		try
		{
			engine.checkCancel();
			fail("not cancelled");
		}
		catch (RuntimeException cancelled)
		{
		}
		assertEquals(1, tmp.getRoot().listFiles((d, n) -> n.startsWith("m_") && n.endsWith(".snapshot")).length);
	}
}
