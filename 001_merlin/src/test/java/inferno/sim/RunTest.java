package inferno.sim;

import static inferno.sim.TwoRooms.p;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import inferno.data2.ANode;
import inferno.io.InfernoIO;
import inferno.io.SerializedOutputStream;

import java.io.File;
import java.io.PrintStream;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.nio.file.Files;
import java.util.List;

import merlin.actions.InfernoUtil;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * Runs the two-room model the way the engine's loop does (Engine.run itself first checks out a
 * licence, which the stand-in refuses).
 */
public class RunTest {
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	@Test
	public void everyOccupantLeavesAndRoomUsageIsWritten() throws Exception {
		TwoRooms m = new TwoRooms(tmp.getRoot(), p(1, 1), p(1, 3), p(2, 2), p(6, 1));
		assertTrue(m.init());
		PrintStream rs = Output.openTxtStream(new SerializedOutputStream(m.param.out_room_usage));
		RoomUsageWriter rooms = new RoomUsageWriter(m.kb);
		rooms.writeHeader(rs);
		double t = TwoRooms.run(m.kb, m.param, 0, 120);
		rooms.writeFrame(rs, t);
		Output.close(rs);

		assertTrue("still inside at t=" + t, TwoRooms.allDone(m.kb));
		// the three in room A went through the door, all four left room B
		assertEquals(3, m.roomA.getTotalUsage());
		assertEquals(4, m.roomB.getExitedVia());
		assertEquals(0, m.roomB.getNumOccupants());
		List<String> csv = Files.readAllLines(new File(m.param.out_room_usage).toPath());
		assertEquals(2, csv.size());
		assertTrue(csv.get(1), csv.get(1).matches(" *[0-9.]+, +0, +4, +0, +0, "));
	}

	@Test
	public void sfpeDoorLetsOneThroughPerFlowInterval() {
		// three reach the 1 m door together; its queue releases 1.32 persons/s
		TwoRooms m = new TwoRooms(tmp.getRoot(), true, p(3.4, 1.7), p(3.4, 2.3), p(2.9, 2));
		assertTrue(m.init());
		TwoRooms.run(m.kb, m.param, 0, 120);
		assertTrue(TwoRooms.allDone(m.kb));
		assertEquals(3, m.door.getTotalUsage());
		double span = m.door.getTimeLastPersonExited() - m.door.getTimeFirstPersonEntered();
		assertTrue("span " + span, span >= 2 / 1.32 - m.param.dt_init);
	}

	@Test
	public void snapshotResumesToTheSameEnd() throws Exception {
		TwoRooms m = new TwoRooms(tmp.getRoot(), p(1, 1), p(1, 3), p(6, 1));
		Engine engine = new Engine(m.kb, m.param, null);
		assertTrue(m.init());
		// the engine's run starts its time history like this before any snapshot
		Field f = Engine.class.getDeclaredField("d_timeHistWriter");
		f.setAccessible(true);
		VisWriter vis = (VisWriter) f.get(engine);
		vis.writeHeader(m.kb);
		vis.writeFrame(m.kb, 0, m.kb.getAgents());
		double t = TwoRooms.run(m.kb, m.param, 0, 2);

		File pfd = new File(m.param.out_time_history);
		long pfdLength = pfd.length();
		String snap = m.param.out_snapshot_base + "_2.0.snapshot";
		InfernoIO io = new InfernoIO();
		assertTrue(String.valueOf(io.getError()), io.writeSnapshot(snap, engine));
		Engine resumed = io.readSnapshot(snap);
		assertNotNull(String.valueOf(io.getError()), resumed);
		// the time history is reopened where the snapshot left it
		assertEquals(pfdLength, pfd.length());

		double end = TwoRooms.run(m.kb, m.param, t, 120);
		double resumedEnd = TwoRooms.run(resumed.getKB(), resumed.getParam(), t, 120);
		assertTrue(TwoRooms.allDone(resumed.getKB()));
		assertEquals(end, resumedEnd, 1e-9);
		ANode roomB = resumed.getKB().getNodes().get(1);
		assertEquals(m.roomB.getTimeLastPersonExited(), roomB.getTimeLastPersonExited(), 1e-9);
		assertEquals(3, roomB.getExitedVia());
	}

	@Test
	public void summaryIsWrittenWhereTheModellerLooksForIt() throws Exception {
		TwoRooms m = new TwoRooms(tmp.getRoot(), p(1, 1), p(6, 1));
		Engine engine = new Engine(m.kb, m.param, null);
		assertTrue(m.init());
		TwoRooms.run(m.kb, m.param, 0, 120);
		// the engine's loop ends by writing its summary like this
		Method summary = Engine.class.getDeclaredMethod("printSummary", PrintStream.class, KB.class);
		summary.setAccessible(true);
		PrintStream out = Output.openTxtStream(m.param.out_summary);
		summary.invoke(engine, out, m.kb);
		Output.close(out);

		// Show Summary File finds it from the model's file name
		String model = new File(tmp.getRoot(), "m.pth").getPath();
		File shown = InfernoUtil.getSummaryFn(tmp.getRoot(), InfernoUtil.rootFn(model));
		String text = new String(Files.readAllBytes(shown.toPath()));
		assertTrue(text, text.contains("Simulation: m" + System.lineSeparator()));
		assertTrue(text, text.matches("(?s).*  SUMMARY +0[.]00 +[0-9.]+ +2\\s*"));
	}
}
