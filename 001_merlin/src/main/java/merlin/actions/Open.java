package merlin.actions;

import java.io.File;

import javax.swing.Icon;
import javax.swing.JOptionPane;

import merlin.Intl;
import merlin.MerlinApp;
import merlin.data.IEgressObj;
import merlin.data.MerlinData;
import merlin.gui.guiUtil;
import merlin.io.MerlinIO;

/**
 * Opens a model file (*.pth), including those of older versions.
 */
public class Open extends AMerlinOp
{
	public static final Icon ICON = UIHook.loadIcon("melvotra/gui/graphics/Open16.gif");
	public static final UIHook UI_HOOK = new UIHook(new Open(), Intl.__("&Open...,O,Open Model,Open an existing model"), ICON);

	public void run(MerlinApp app, MerlinData data)
	{
		if (!app.promptSaveIfModified())
			return;
		File file = guiUtil.getOpenFile(app.getActiveFrame(), "LastDir.Open", "pth", Intl.__("Model Files"));
		if (file != null)
			open(app, data, file.getPath());
	}

	/**
	 * Reads the model in fn into data. Returns false, after telling the user why, when it could
	 * not be read.
	 */
	public static boolean open(MerlinApp app, MerlinData data, String fn)
	{
		MerlinIO io = new MerlinIO();
		MerlinIO.OpenResult res = io.openModel(app.getActiveFrame(), fn);
		switch (res.reason)
		{
		case SUCCEEDED:
			break;
		case CANCELLED:
			return false;
		case TOO_OLD:
			showError(app, String.format(Intl.__("%s was written by a version that is too old to open."), fn));
			return false;
		default:
			if (res.err != null)
				res.err.printStackTrace();
			showError(app, String.format(Intl.__("Could not open %s:\n%s"), fn, res.err));
			return false;
		}

		app.getModelView().getRenderComp().pauseRender();
		data.beginWrite();
		try
		{
			Undo.insertEntry_breakChain(data);
			data.loadFrom(res.data);
			data.filename = fn;
			if (io.isTopologyResetNeeded())
			{
				for (IEgressObj obj : data.floors.getDeepMembers(IEgressObj.class))
					data.topology.markDirty(obj);
			}
		}
		finally
		{
			data.endWrite();
		}
		app.getModelView().reset();
		app.getModelView().getRenderComp().resumeRender(true);
		return true;
	}

	private static void showError(MerlinApp app, String msg)
	{
		JOptionPane.showMessageDialog(app.getActiveFrame(), msg, Intl.__("Open Model"), JOptionPane.ERROR_MESSAGE);
	}
}
