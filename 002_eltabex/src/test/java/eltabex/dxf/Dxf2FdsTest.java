package eltabex.dxf;

import static org.junit.Assert.assertEquals;

import java.io.File;
import java.nio.file.Files;
import java.util.Hashtable;

import org.junit.BeforeClass;
import org.junit.Test;

import de.caff.dxf.file.DxfFile;

import eltabex.EltaBex;
import eltabex.domain.geom.FDSComposite;

import melvotra.gui.Application;

public class Dxf2FdsTest {
	@BeforeClass
	public static void startApp() {
		System.setProperty("nosplash", "true");
		if (Application.getApp() == null)
			new EltaBex();
	}

	/** A face on layer WALLS becomes an object in the layer group of that name. */
	@Test
	public void faceGoesToItsLayer() throws Exception {
		File f = File.createTempFile("face", ".dxf");
		f.deleteOnExit();
		Files.write(f.toPath(), String.join("\n", "0", "SECTION", "2", "ENTITIES",
				"0", "3DFACE", "8", "WALLS",
				"10", "0", "20", "0", "30", "0", "11", "1", "21", "0", "31", "0",
				"12", "1", "22", "0", "32", "1", "13", "0", "23", "0", "33", "1",
				"0", "ENDSEC", "0", "EOF").getBytes("ISO-8859-1"));
		DxfFile dxf = new DxfFile(f.getPath());
		FDSComposite root = new FDSComposite("root");
		Dxf2Fds cvt = new Dxf2Fds(new Settings(), root);

		dxf.getEntities().getModelSpaceEntitySet().convert(cvt, dxf, new Hashtable());

		assertEquals(1, root.size());
		assertEquals(1, cvt.ep().getLayer("WALLS").size());
	}
}
