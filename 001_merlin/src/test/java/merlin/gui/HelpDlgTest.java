package merlin.gui;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.Test;

import merlin.Fixtures;
import merlin.PathfinderLM;

public class HelpDlgTest
{
	@BeforeClass
	public static void app()
	{
		Fixtures.startApp();
	}

	/**
	 * Help > License and Help > About open on the licence manager, which refuses (the stand-in
	 * grants nothing).
	 */
	@Test
	public void licenceAndAboutDialogsOpenOnARefusingManager()
	{
		PathfinderLM lm = new PathfinderLM();
		assertFalse(lm.startLM(""));
		assertFalse(lm.isAuthorized());
		ActivationDlg licence = new ActivationDlg(null, lm);
		licence.doModeless();
		assertTrue(licence.isShowing());
		licence.dispose();
		AboutDlg about = new AboutDlg(null, lm);
		about.doModeless();
		assertTrue(about.isShowing());
		about.dispose();
	}
}
