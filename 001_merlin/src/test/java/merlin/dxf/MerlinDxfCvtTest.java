package merlin.dxf;

import static org.junit.Assert.assertEquals;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;

import javax.vecmath.Point3d;

import org.jscience.physics.units.SI;
import org.junit.BeforeClass;
import org.junit.Test;

import de.caff.dxf.file.DxfFile;

import merlin.Fixtures;
import merlin.data.Composite;
import merlin.data.GeomComposite;
import merlin.data.geom.GeomMeta;
import merlin.data.geom.PolyLine3d;

public class MerlinDxfCvtTest
{
	@BeforeClass
	public static void app()
	{
		Fixtures.startApp();
	}

	/**
	 * A block inserted at (5, 5) becomes a group named after the block in the insert's layer, its
	 * line moved by the insert point less the block's base point (10, 0).
	 */
	@Test
	public void insertedBlockIsGroupedAndPlaced() throws Exception
	{
		File f = File.createTempFile("plan", ".dxf");
		f.deleteOnExit();
		Files.write(f.toPath(), String.join("\n", "0", "SECTION", "2", "BLOCKS",
			"0", "BLOCK", "8", "0", "2", "B", "10", "10", "20", "0", "30", "0",
			"0", "LINE", "8", "0", "10", "10", "20", "0", "30", "0", "11", "11", "21", "0", "31", "0",
			"0", "ENDBLK", "0", "ENDSEC", "0", "SECTION", "2", "ENTITIES",
			"0", "INSERT", "8", "FURN", "2", "B", "10", "5", "20", "5", "30", "0",
			"0", "LINE", "8", "WALLS", "10", "0", "20", "0", "30", "0", "11", "2", "21", "0", "31", "0",
			"0", "ENDSEC", "0", "EOF").getBytes("ISO-8859-1"));
		Settings settings = new Settings();
		settings.set(Settings.SRC_LENGTH_UNIT, SI.METER);
		Composite root2d = new GeomComposite<Composite>("2d"), root3d = new GeomComposite<Composite>("3d");
		DxfFile dxf = new DxfFile(f.getPath());

		MerlinDxfCvt cvt = new MerlinDxfCvt(settings, root2d, root3d, new GeomMeta());
		dxf.getEntities().getModelSpaceEntitySet().convert(cvt, dxf, null);

		MerlinDxfCvt.SingleEP ep = ((MerlinDxfCvt.EntryPoint) cvt.getEntryPoint()).get2dEntryPoint();
		Composite group = (Composite) ep.getLayer("FURN").getMembers().iterator().next();
		assertEquals("B", group.getName());
		PolyLine3d line = (PolyLine3d) group.getMembers().iterator().next();
		assertEquals(Arrays.asList(new Point3d(5, 5, 0), new Point3d(6, 5, 0)), Arrays.asList(line.getXformedPoints()));
		assertEquals(1, ep.getLayer("WALLS").getMembers().size());
	}
}
