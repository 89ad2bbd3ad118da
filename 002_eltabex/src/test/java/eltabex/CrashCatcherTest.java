package eltabex;

import static org.junit.Assert.assertNotNull;

import org.junit.Test;

public class CrashCatcherTest {
	/** Starting the editor (without -Ddebug) hands uncaught exceptions to the crash catcher. */
	@Test
	public void startInstallsTheCrashHandler() {
		System.setProperty("nosplash", "true");
		Thread.setDefaultUncaughtExceptionHandler(null);
		new EltaBex();
		assertNotNull(Thread.getDefaultUncaughtExceptionHandler());
	}
}
