package merlin.actions;

import static merlin.Intl.__;

import javax.swing.JOptionPane;

import merlin.MerlinApp;

/**
 * Prompts shown when not all requested occupants could be placed.
 */
public class OverlapUtil
{
	/**
	 * Asks what to do when fewer occupants than requested were placed: 0 = place them again,
	 * allowing overlap; 1 = keep those placed; 2 (or -1 when closed) = place none.
	 */
	public static int promptOverlap(int spacing, int placed, int requested)
	{
		String msg = String.format(__("Only %d of %d occupants could be placed without overlapping."), placed, requested);
		Object[] options = { __("Allow Overlap"), String.format(__("Keep %d"), placed), __("Cancel") };
		return JOptionPane.showOptionDialog(MerlinApp.getApp().getMainFrame(), msg, __("Occupants"),
			JOptionPane.YES_NO_CANCEL_OPTION, JOptionPane.QUESTION_MESSAGE, null, options, options[0]);
	}

	public static void showOverlapFailure()
	{
		JOptionPane.showMessageDialog(MerlinApp.getApp().getMainFrame(),
			__("Not all occupants could be placed, even with overlap."), __("Occupants"), JOptionPane.WARNING_MESSAGE);
	}

	public static void showNoMoreToPlace()
	{
		JOptionPane.showMessageDialog(MerlinApp.getApp().getMainFrame(),
			__("There is no room left to place more occupants."), __("Occupants"), JOptionPane.WARNING_MESSAGE);
	}
}
