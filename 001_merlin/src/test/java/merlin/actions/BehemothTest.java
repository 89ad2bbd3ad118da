package merlin.actions;

import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import merlin.Fixtures;
import merlin.data.MerlinData;

import melvotra.gui.Application;

public class BehemothTest
{
	@Rule
	public TemporaryFolder d_dir = new TemporaryFolder();

	/**
	 * View 3D Results starts the results viewer (the stand-in, laid out as the install dir's
	 * Behemoth.exe) on the model's results file, <root>.pfr beside the .pth.
	 */
	@Test
	public void viewResults() throws Exception
	{
		Fixtures.startApp();
		File exe = new File(Application.getApp().getInstallDir(), "Behemoth.exe");
		Files.copy(new File("../stubs/target/hosts/behemoth").toPath(), exe.toPath(), StandardCopyOption.REPLACE_EXISTING);
		File pfr = d_dir.newFile("model.pfr");
		MerlinData data = new MerlinData();
		data.filename = new File(d_dir.getRoot(), "model.pth").getPath();
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		PrintStream stdout = System.out;
		System.setOut(new PrintStream(out, true));
		try
		{
			new Behemoth().run(null, data);
		}
		finally
		{
			System.setOut(stdout);
		}
		String opened = "Results viewer stand-in: opened " + pfr.getPath();
		for (int i = 0; i < 200 && !out.toString().contains(opened); i++)
			Thread.sleep(50);
		assertTrue(out.toString(), out.toString().contains(opened));
	}
}
