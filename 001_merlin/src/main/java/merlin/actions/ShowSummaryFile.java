package merlin.actions;

import java.awt.Dimension;
import java.awt.Font;
import java.io.File;
import java.io.IOException;
import java.nio.file.Files;

import javax.swing.JOptionPane;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;

import merlin.Intl;
import merlin.MerlinApp;
import merlin.data.MerlinData;
import merlin.gui.guiUtil;

/**
 * Shows the summary file a simulation of the model wrote.
 */
public class ShowSummaryFile extends AMerlinOp
{
	public static final UIHook UI_HOOK = new UIHook(new ShowSummaryFile(), Intl.__("Show Summary &File..."), null, false, false);

	public void run(MerlinApp app, MerlinData data)
	{
		File file = null;
		if (data.filename != null)
		{
			File modelFile = new File(data.filename);
			file = InfernoUtil.getSummaryFn(modelFile.getParentFile(), InfernoUtil.rootFn(modelFile.getPath()));
		}
		if (file == null || !file.canRead())
			file = guiUtil.getOpenFile(app.getActiveFrame(), "LastDir.Open", "txt", Intl.__("Summary Files"));
		if (file == null)
			return;

		JTextArea text;
		try
		{
			text = new JTextArea(new String(Files.readAllBytes(file.toPath())));
		}
		catch (IOException e)
		{
			JOptionPane.showMessageDialog(app.getActiveFrame(), String.format(Intl.__("Could not read %s:\n%s"), file, e),
				Intl.__("Summary File"), JOptionPane.ERROR_MESSAGE);
			return;
		}
		text.setEditable(false);
		text.setFont(new Font(Font.MONOSPACED, Font.PLAIN, 12));
		JScrollPane scroller = new JScrollPane(text);
		scroller.setPreferredSize(new Dimension(640, 480));
		JOptionPane.showMessageDialog(app.getActiveFrame(), scroller, file.getName(), JOptionPane.PLAIN_MESSAGE);
	}
}
