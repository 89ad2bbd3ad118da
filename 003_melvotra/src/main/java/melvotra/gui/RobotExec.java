package melvotra.gui;

import java.awt.AWTException;
import java.awt.Robot;
import java.awt.event.InputEvent;
import java.io.BufferedReader;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;
import java.net.URL;
import java.util.StringTokenizer;

/**
 * Replays a script of user input with java.awt.Robot, one command a line:
 * <pre>
 * move X Y      press BUTTON   release BUTTON   click BUTTON    (BUTTON 1, 2 or 3)
 * keypress CODE keyrelease CODE                 (java.awt.event.KeyEvent codes)
 * delay MS      wait                             (wait: until the event queue is idle)
 * </pre>
 * Blank lines and lines starting with '#' are skipped.
 */
public class RobotExec {

	public RobotExec(URL script, boolean waitForIdle) throws FileNotFoundException {
		if (script == null)
			throw new FileNotFoundException("no script");
		try {
			run(new InputStreamReader(script.openStream()), waitForIdle);
		} catch (FileNotFoundException e) {
			throw e;
		} catch (IOException e) {
			throw new IllegalStateException(e);
		}
	}

	/**
	 * @param waitForIdle wait until the event queue is idle after each command
	 */
	public RobotExec(String scriptFile, boolean waitForIdle) throws FileNotFoundException {
		try {
			run(new FileReader(scriptFile), waitForIdle);
		} catch (FileNotFoundException e) {
			throw e;
		} catch (IOException e) {
			throw new IllegalStateException(e);
		}
	}

	private static void run(Reader in, boolean waitForIdle) throws IOException {
		Robot robot;
		try {
			robot = new Robot();
		} catch (AWTException e) {
			throw new IOException(e);
		}
		robot.setAutoWaitForIdle(waitForIdle);
		BufferedReader r = new BufferedReader(in);
		try {
			String line;
			while ((line = r.readLine()) != null) {
				StringTokenizer tok = new StringTokenizer(line);
				if (!tok.hasMoreTokens())
					continue;
				String cmd = tok.nextToken().toLowerCase();
				if (cmd.startsWith("#"))
					continue;
				if (cmd.equals("move"))
					robot.mouseMove(Integer.parseInt(tok.nextToken()), Integer.parseInt(tok.nextToken()));
				else if (cmd.equals("press"))
					robot.mousePress(button(tok.nextToken()));
				else if (cmd.equals("release"))
					robot.mouseRelease(button(tok.nextToken()));
				else if (cmd.equals("click")) {
					int b = button(tok.nextToken());
					robot.mousePress(b);
					robot.mouseRelease(b);
				} else if (cmd.equals("keypress"))
					robot.keyPress(Integer.parseInt(tok.nextToken()));
				else if (cmd.equals("keyrelease"))
					robot.keyRelease(Integer.parseInt(tok.nextToken()));
				else if (cmd.equals("delay"))
					robot.delay(Integer.parseInt(tok.nextToken()));
				else if (cmd.equals("wait"))
					robot.waitForIdle();
				else
					throw new IOException("unknown script command: " + line);
			}
		} finally {
			r.close();
		}
	}

	private static int button(String b) {
		return InputEvent.getMaskForButton(Integer.parseInt(b));
	}
}
