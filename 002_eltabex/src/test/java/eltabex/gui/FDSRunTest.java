package eltabex.gui;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.awt.Component;
import java.awt.Container;
import java.awt.Frame;
import java.awt.Window;
import java.io.File;
import java.nio.file.Files;
import java.util.function.Predicate;

import javax.swing.Action;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JFileChooser;
import javax.swing.JPasswordField;
import javax.swing.JTextArea;
import javax.swing.SwingUtilities;

import org.junit.After;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import eltabex.Actions;
import eltabex.EltaBex;

import melvotra.gui.Application;
import melvotra.gui.guiDialog;

/**
 * The FDS menu's jobs and the run monitor's buttons, through the editor's own actions (each on a
 * thread of its own, as the menu starts them) against the host stand-ins in stubs/target/hosts.
 */
public class FDSRunTest {
	private static final File HOSTS = new File("../stubs/target/hosts");

	@Rule
	public TemporaryFolder d_dir = new TemporaryFolder();

	@BeforeClass
	public static void startApp() {
		System.setProperty("nosplash", "true");
		if (Application.getApp() == null)
			new EltaBex();
		setTool("RUNFDSLocation", new File(HOSTS, "runfds"));
		setTool("FDSLocation", new File(HOSTS, "fds"));
		setTool("FDSMPILocation", new File(HOSTS, "fds"));
		setTool("SVLocation", new File(HOSTS, "smokeview"));
		EltaBex.getApp().setBooleanPreference("RunSV", true);
	}

	/** Points a tool's preference (32- and 64-bit key) at a program. */
	private static void setTool(String key, File program) {
		EltaBex.getApp().setPreference(key, program.getAbsolutePath());
		EltaBex.getApp().setPreference(key + "_x64", program.getAbsolutePath());
	}

	@Before
	public void loadModel() throws Exception {
		File input = d_dir.newFile("input.fds");
		Files.write(input.toPath(), ("&HEAD CHID='input' /\n&TIME T_END=2. /\n"
			+ "&MESH ID='M1', IJK=4,4,4, XB=0,1,0,1,0,1 /\n&MESH ID='M2', IJK=4,4,4, XB=1,2,0,1,0,1 /\n"
			+ "&TAIL /\n").getBytes("UTF-8"));
		EltaBex.getApp().getMediator().readFDS5File(input.getPath(), true);
	}

	@After
	public void closeWindows() throws Exception {
		SwingUtilities.invokeAndWait(() -> {
			for (Window w : Window.getWindows())
				if (w instanceof FDSRunMonitor || (w instanceof JDialog && w.isShowing()))
					w.dispose();
		});
	}

	private static Thread start(Action job) {
		Thread t = new Thread((Runnable) job);
		t.start();
		return t;
	}

	private static Component find(Component c, Predicate<Component> p) {
		if (p.test(c))
			return c;
		if (c instanceof Container)
			for (Component k : ((Container) c).getComponents()) {
				Component f = find(k, p);
				if (f != null)
					return f;
			}
		return null;
	}

	/**
	 * Waits until the job waits in a modal dialog with such a component in it, seen twice in a row
	 * (an answer given before the job waits in the dialog would be lost).
	 */
	private static Component showing(Thread job, Predicate<Component> p) throws InterruptedException {
		Component seen = null;
		for (int i = 0; i < 400; i++) {
			Thread.sleep(50);
			Component c = null;
			for (Window w : Window.getWindows())
				if (c == null && w.isShowing() && job.getState() == Thread.State.WAITING)
					c = find(w, p);
			if (c != null && c == seen)
				return c;
			seen = c;
		}
		throw new AssertionError("nothing showed");
	}

	/** Answers the file chooser the job opened with this file. */
	private static void choose(Thread job, File f) throws Exception {
		JFileChooser fc = (JFileChooser) showing(job, c -> c instanceof JFileChooser);
		SwingUtilities.invokeAndWait(() -> {
			fc.setSelectedFile(f);
			fc.approveSelection();
		});
	}

	/** The run monitor the job opened (the others are disposed after each test). */
	private static FDSRunMonitor monitor() throws InterruptedException {
		for (int i = 0; i < 400; i++) {
			for (Frame f : Frame.getFrames())
				if (f instanceof FDSRunMonitor && f.isDisplayable())
					return (FDSRunMonitor) f;
			Thread.sleep(50);
		}
		throw new AssertionError("no run monitor");
	}

	/** Presses a button of the monitor once it is enabled (while FDS runs). */
	private static void press(FDSRunMonitor m, String text) throws InterruptedException {
		JButton b = (JButton) find(m, c -> c instanceof JButton && text.equals(((JButton) c).getText()));
		for (int i = 0; i < 400 && !b.isEnabled(); i++)
			Thread.sleep(50);
		SwingUtilities.invokeLater(b::doClick);
	}

	private static void assertShows(FDSRunMonitor m, String text) throws InterruptedException {
		JTextArea log = (JTextArea) find(m, c -> c instanceof JTextArea);
		for (int i = 0; i < 200 && !log.getText().contains(text); i++)
			Thread.sleep(50);
		assertTrue(log.getText(), log.getText().contains(text));
	}

	/** Run FDS writes the input, runs FDS on it to its end and then Smokeview on its results. */
	@Test
	public void runFDS() throws Exception {
		Thread job = start(Actions.getRunFDSAction());
		choose(job, new File(d_dir.getRoot(), "room.fds"));
		job.join(30000);
		assertShows(monitor(), "Smokeview stand-in: opened " + new File(d_dir.getRoot(), "room.smv").getPath());
	}

	/** A parallel run registers the user with mpiexec first, then runs one process per mesh. */
	@Test
	public void runParallel() throws Exception {
		File mpiexec = new File(d_dir.newFolder("mpi"), "mpiexec");
		Files.copy(new File(HOSTS, "mpiexec").toPath(), mpiexec.toPath());
		setTool("MPIEXECLocation", mpiexec);
		EltaBex.getApp().setBooleanPreference("FDSParallelUseMpi", true);
		Thread job = start(Actions.getRunFDSmpiAction());
		choose(job, new File(d_dir.getRoot(), "room.fds"));
		JPasswordField pw = (JPasswordField) showing(job, c -> c instanceof JPasswordField);
		SwingUtilities.invokeAndWait(() -> {
			pw.setText("secret");
			((guiDialog) SwingUtilities.getWindowAncestor(pw)).fireButtonPressed(guiDialog.BUTTON_OK);
		});
		job.join(30000);
		FDSRunMonitor m = monitor();
		assertShows(m, "mpiexec stand-in: 2 processes requested");
		assertShows(m, "Smokeview stand-in: opened");
	}

	/** Stop ends the run early through the stop file; Resume goes on from where it stopped. */
	@Test
	public void stopThenResume() throws Exception {
		Thread job = start(Actions.getRunFDSAction());
		choose(job, new File(d_dir.getRoot(), "room.fds"));
		press(monitor(), "Stop");
		job.join(30000);
		assertTrue(new File(d_dir.getRoot(), "room.stop").exists());
		closeWindows();
		job = start(Actions.getResumeFDSAction());
		choose(job, new File(d_dir.getRoot(), "room.fds"));
		job.join(30000);
		FDSRunMonitor m = monitor();
		assertShows(m, "Restarting at step");
		assertShows(m, "Smokeview stand-in: opened");
	}

	/** Kill ends FDS through the stop byte on its input; Smokeview does not follow. */
	@Test
	public void killFromMonitor() throws Exception {
		Thread job = start(Actions.getRunFDSAction());
		choose(job, new File(d_dir.getRoot(), "room.fds"));
		FDSRunMonitor m = monitor();
		press(m, "Kill");
		job.join(30000);
		assertFalse(FDSRunMonitor.isRunning());
		assertShows(m, "FDS stand-in: killed");
	}

	/** The preview runs FDS on a zero-length copy of the model, then Smokeview on it. */
	@Test
	public void previewInSmokeview() throws Exception {
		Thread job = start(Actions.getSmokeviewPreviewAction());
		job.join(30000);
		assertShows(monitor(), "Smokeview stand-in: opened");
	}

	/** Run Smokeview opens the chosen results. */
	@Test
	public void runSmokeview() throws Exception {
		File smv = d_dir.newFile("room.smv");
		Files.write(smv.toPath(), "CHID\n room\n".getBytes("UTF-8"));
		Thread job = start(Actions.getRunSmokeviewAction());
		choose(job, smv);
		job.join(30000);
		assertShows(monitor(), "Smokeview stand-in: opened " + smv.getPath());
	}
}
