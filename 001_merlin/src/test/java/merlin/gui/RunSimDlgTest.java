package merlin.gui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.awt.Component;
import java.awt.Container;
import java.awt.EventQueue;
import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.swing.AbstractButton;
import javax.vecmath.Point3d;

import org.junit.BeforeClass;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import inferno.sim.Engine;
import inferno.sim.TwoRooms;
import merlin.Fixtures;

public class RunSimDlgTest
{
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	@BeforeClass
	public static void app()
	{
		Fixtures.startApp();
	}

	private static AbstractButton button(Container c, String text)
	{
		for (Component k : c.getComponents())
		{
			if (k instanceof AbstractButton && text.equals(((AbstractButton) k).getText()))
				return (AbstractButton) k;
			if (k instanceof Container && button((Container) k, text) != null)
				return button((Container) k, text);
		}
		return null;
	}

	/**
	 * The run dialog's Pause button pauses a running simulation and, once paused, resumes it; its
	 * Save Log button asks for the log, which holds what the run printed.
	 */
	@Test
	public void buttonsControlTheRunAndTheLogIsSaved() throws Exception
	{
		final List<String> fired = new ArrayList<String>();
		RunSimDlg dlg = new RunSimDlg(null, "m.pth");
		dlg.addListener((RunSimDlg.DlgListener) Proxy.newProxyInstance(getClass().getClassLoader(),
			new Class<?>[] { RunSimDlg.DlgListener.class }, (p, m, a) -> fired.add(m.getName())));
		dlg.setState(RunSimDlg.SIM_RUNNING);
		button(dlg, " Pause ").doClick();
		dlg.setState(RunSimDlg.SIM_PAUSED);
		button(dlg, "Resume").doClick();
		button(dlg, "Save Log...").doClick();
		assertEquals(Arrays.asList("actionPause", "actionResume", "actionLog"), fired);

		dlg.printToLog("running simulation");
		EventQueue.invokeAndWait(() -> {});
		ByteArrayOutputStream log = new ByteArrayOutputStream();
		dlg.writeLogText(new PrintStream(log, true));
		assertTrue(log.toString().contains("running simulation"));
		dlg.dispose();
	}

	/** What the responder does with those buttons: a cancel also wakes a paused run, which then ends. */
	@Test
	public void engineIsPausedResumedAndCancelled()
	{
		TwoRooms m = new TwoRooms(tmp.getRoot(), new Point3d(1, 1, 0));
		Engine engine = new Engine(m.kb, m.param, null);
		engine.pause();
		assertTrue(engine.isPaused());
		engine.resume();
		assertFalse(engine.isPaused());
		engine.pause();
		engine.cancel();
		assertFalse(engine.isPaused());
		try
		{
			engine.checkCancel();
			fail("not cancelled");
		}
		catch (RuntimeException cancelled)
		{
		}
	}
}
