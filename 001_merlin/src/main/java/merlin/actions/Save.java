package merlin.actions;

import java.io.File;

import javax.swing.Icon;
import javax.swing.JOptionPane;

import merlin.Intl;
import merlin.MerlinApp;
import merlin.data.MerlinData;
import merlin.gui.guiUtil;
import merlin.io.MerlinIO;

/**
 * Saves the model to its file, asking for one when it has none.
 */
public class Save extends AMerlinOp
{
	public static final Icon ICON = UIHook.loadIcon("melvotra/gui/graphics/Save16.gif");
	public static final UIHook UI_HOOK = new UIHook(new Save(), Intl.__("&Save,S,Save Model,Save the current model"), ICON, false, false);

	public void run(MerlinApp app, MerlinData data)
	{
		saveToFile(app, data, false);
	}

	/**
	 * Writes the model; with saveAs, or when the model has no file yet, the user picks the file
	 * first. Returns true when the model was written.
	 */
	public static boolean saveToFile(MerlinApp app, MerlinData data, boolean saveAs)
	{
		String fn = data.filename;
		if (saveAs || fn == null)
		{
			File file = guiUtil.getSaveFile(app.getActiveFrame(), "LastDir.Open", data.getNewFilename("pth"), "pth",
				Intl.__("Model Files"));
			if (file == null)
				return false;
			fn = file.getPath();
			if (!fn.toLowerCase().endsWith(".pth"))
				fn += ".pth";
		}

		MerlinIO io = new MerlinIO();
		if (!io.writeModel(fn, data))
		{
			JOptionPane.showMessageDialog(app.getActiveFrame(), String.format(Intl.__("Could not save %s:\n%s"), fn,
				io.getLastError()), Intl.__("Save Model"), JOptionPane.ERROR_MESSAGE);
			return false;
		}
		data.filename = fn;
		data.getEvents().changed(data, MerlinData.MODEL_SAVED);
		return true;
	}
}
