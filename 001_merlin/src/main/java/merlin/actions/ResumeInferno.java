package merlin.actions;

import java.io.File;

import javax.swing.JFrame;
import javax.swing.JOptionPane;

import inferno.io.InfernoIO;
import inferno.sim.Engine;
import merlin.Intl;
import merlin.MerlinApp;
import merlin.data.MerlinData;
import merlin.gui.guiUtil;

/**
 * Resumes a simulation from a snapshot file.
 */
public class ResumeInferno extends AMerlinOp
{
	public static final UIHook UI_HOOK = new UIHook(new ResumeInferno(), Intl.__("&Resume Simulation..."));

	public void run(final MerlinApp app, MerlinData data)
	{
		final File file = guiUtil.getOpenFile(app.getActiveFrame(), "LastDir.Open", "snapshot", Intl.__("Simulation Snapshots"));
		if (file == null)
			return;

		InfernoIO io = new InfernoIO();
		final Engine engine = io.readSnapshot(file.getPath());
		if (engine == null)
		{
			JOptionPane.showMessageDialog(app.getActiveFrame(), String.format(Intl.__("Could not read %s:\n%s"),
				file.getPath(), io.getError()), Intl.__("Resume Simulation"), JOptionPane.ERROR_MESSAGE);
			return;
		}
		// the run's own model, whose results file the snapshot's parameters name
		final String filename = engine.getParam().out_results.replaceAll("\\.pfr$", ".pth");
		new Thread(new Runnable()
		{
			public void run()
			{
				RunInferno.run((JFrame) app.getActiveFrame(), filename, file.getParentFile(), engine);
			}
		}).start();
	}
}
