package merlin.gui;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import java.io.File;
import java.io.PrintStream;

import javax.swing.JList;
import javax.vecmath.Point3d;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import inferno.sim.Output;
import inferno.sim.RoomUsageWriter;
import inferno.sim.TwoRooms;

public class Plot2dDlgTest
{
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	/** The room-usage plot lists the columns of the room-usage file a run writes, and shows the first. */
	@Test
	public void roomUsagePlotReadsTheRunsFile()
	{
		TwoRooms m = new TwoRooms(tmp.getRoot(), new Point3d(1, 1, 0));
		PrintStream out = Output.openTxtStream(m.param.out_room_usage);
		RoomUsageWriter rooms = new RoomUsageWriter(m.kb);
		rooms.writeHeader(out);
		rooms.writeFrame(out, 0);
		rooms.writeFrame(out, 5);
		Output.close(out);

		Plot2dDlg dlg = new Plot2dDlg();
		dlg.loadDataFile(new File(m.param.out_room_usage), Plot2dDlg.CountMode.INSTANCE);
		JList<?> list = (JList<?>) ((javax.swing.JScrollPane) ((javax.swing.JSplitPane) dlg.getContentPane().getComponent(0))
			.getLeftComponent()).getViewport().getView();
		assertEquals("m_rooms.csv", dlg.getTitle());
		assertEquals(4, list.getModel().getSize());
		assertEquals("Room A", list.getModel().getElementAt(2));
		assertEquals(0, list.getSelectedIndex());
		dlg.dispose();
	}

	/** An empty results file opens with no columns listed instead of failing. */
	@Test
	public void emptyFileListsNoColumns() throws Exception
	{
		File csv = tmp.newFile("empty_rooms.csv");
		Plot2dDlg dlg = new Plot2dDlg();
		dlg.loadDataFile(csv, Plot2dDlg.CountMode.INSTANCE);
		JList<?> list = (JList<?>) ((javax.swing.JScrollPane) ((javax.swing.JSplitPane) dlg.getContentPane().getComponent(0))
			.getLeftComponent()).getViewport().getView();
		assertEquals("empty_rooms.csv", dlg.getTitle());
		assertEquals(0, list.getModel().getSize());
		dlg.dispose();
	}

	/**
	 * The door-flow plot shows the people through a door per output interval as persons per
	 * second; the room-usage plot shows counts as they are.
	 */
	@Test
	public void flowRateDividesByTheInterval()
	{
		double[] times = { 1, 3, 4 };
		double[] passed = { 2, 4, 0 };
		assertArrayEquals(new double[] { 2, 2, 0 }, new Plot2dDlg().getFlowRateMode().convert(times, passed), 1e-12);
		assertArrayEquals(passed, Plot2dDlg.CountMode.INSTANCE.convert(times, passed), 0);
	}
}
