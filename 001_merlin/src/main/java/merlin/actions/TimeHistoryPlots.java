/*
 * Two menu actions that open a plot dialog on a time-history file found next to the current
 * project file: door flow rates for one, room usage counts for the other. Each derives the default
 * file from the project filename's root. Each passes null when the project has no filename yet.
 */
package merlin.actions;

import java.io.File;

import merlin.Intl;
import merlin.MerlinApp;
import merlin.data.MerlinData;
import merlin.gui.Plot2dDlg;

import melvotra.gui.guiFrame;

public class TimeHistoryPlots
{
	public static final UIHook UI_HOOK_DOOR_FLOW = new UIHook(new DoorFlow(), Intl.__("Door &Flow Rates..."));
	public static final UIHook UI_HOOK_ROOM_USAGE = new UIHook(new RoomUsage(), Intl.__("Room &Usage..."));

	private static void showDlg(MerlinApp app, Plot2dDlg dlg)
	{
		guiFrame parent = app.getMainFrame();
		// Sizes the dialog to two thirds of the main frame, multiplying before dividing: a
		// 1200x900 frame gives 800x600.
		dlg.setSize(parent.getWidth() * 2 / 3, parent.getHeight() * 2 / 3);
		dlg.setLocationRelativeTo(app.getMainFrame());
		dlg.setVisible(true);
	}

	private static class DoorFlow extends AMerlinOp
	{
		private File getDefaultFile(MerlinData data)
		{
			if (data.filename != null)
			{
				File spreadFile = new File(data.filename);
				// The data file is looked up in the project file's folder under the project's root
				// name.
				String root = InfernoUtil.rootFn(spreadFile.getPath());
				return InfernoUtil.getDoorsFn(spreadFile.getParentFile(), root);
			}
			
			return null;
		}

		@Override
		public void run(MerlinApp app, MerlinData data)
		{
			Plot2dDlg dlg = new Plot2dDlg();
			dlg.loadDataFile(getDefaultFile(data), dlg.getFlowRateMode());
			TimeHistoryPlots.showDlg(app, dlg);
		}
	}

	private static class RoomUsage extends AMerlinOp
	{
		private File getDefaultFile(MerlinData data)
		{
			if (data.filename != null)
			{
				File spreadFile = new File(data.filename);
				String root = InfernoUtil.rootFn(spreadFile.getPath());
				return InfernoUtil.getNodesFn(spreadFile.getParentFile(), root);
			}
			
			return null;
		}

		@Override
		public void run(MerlinApp app, MerlinData data)
		{
			Plot2dDlg dlg = new Plot2dDlg();
			dlg.loadDataFile(getDefaultFile(data), Plot2dDlg.CountMode.INSTANCE);
			TimeHistoryPlots.showDlg(app, dlg);
		}
	}
}
