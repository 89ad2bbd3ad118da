package merlin.gui;

import static org.junit.Assert.assertArrayEquals;

import org.junit.Test;

public class Plot2dDlgTest
{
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
