package merlin.actions.importpyro;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.FileOutputStream;
import java.io.ObjectOutputStream;
import java.nio.file.Files;

import org.jscience.physics.units.SI;
import org.junit.BeforeClass;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import eltabex.PyroMod;
import eltabex.domain.Grid;
import eltabex.io.EltaBexObjectInputStream;
import merlin.Version;
import merlin.data.Composite;
import merlin.data.GeomComposite;
import merlin.data.geom.GeomMeta;
import merlin.data.geom.IGeom;
import teltaria.IPyroDataStore;
import teltaria.PyroLoadOptions;
import teltaria.TeltaRia;

import melvotra.gui.Application;
import melvotra.units.UnitPoint3D;

/** Import of fire models as merlin.actions.Import does it, through teltaria and the installed lite jar. */
public class PyroImporterIT
{
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	@BeforeClass
	public static void app()
	{
		if (Application.getApp() == null)
			new Application(Version.NAME, new String[0]);
	}

	private static Composite importFile(File f) throws Exception
	{
		String jar = Application.getApp().getResourceFile("lib/eltabex-lite/eltabex.jar");
		assertTrue(new File(jar).isFile());
		TeltaRia loader = new TeltaRia(jar);
		PyroLoadOptions options = new PyroLoadOptions();
		options.setCutHoles(true);
		options.setSupportedGeomTypes(PyroGeomConverter.getSupportedPyroGeomTypes());
		IPyroDataStore store = f.getName().endsWith(".psm") ? loader.loadEltaBex(f.getPath(), options)
			: loader.loadFDS(f.getPath(), options);
		Composite scene = new GeomComposite<Composite>(f.getName());
		PyroImporter.importPyroData(null, f.getPath(), scene, new GeomMeta(), store);
		scene.prune();
		return scene;
	}

	private static Composite member(Composite c, String name)
	{
		for (Object o : c.getMembers())
			if (name.equals(((Composite) o).getName()))
				return (Composite) o;
		return null;
	}

	/** An FDS 5 file's mesh becomes a walkable grid floor and its obstruction model geometry. */
	@Test
	public void fdsFileBecomesGridsAndModel() throws Exception
	{
		File f = tmp.newFile("room.fds");
		Files.write(f.toPath(), ("&HEAD CHID='room' /\n&MESH IJK=10,10,5, XB=0.0,1.0,0.0,1.0,0.0,0.5 /\n"
			+ "&OBST XB=0.2,0.4,0.2,0.4,0.0,0.2 /\n&TAIL /\n").getBytes());
		Composite scene = importFile(f);
		assertEquals(1, member(scene, "Grids").getMembers().size());
		assertFalse(member(scene, "Model").getDeepMembers(IGeom.class).isEmpty());
	}

	/** A fire-editor model file, written as the editor writes it, gives its mesh's grid floor. */
	@Test
	public void fireEditorModelBecomesGrids() throws Exception
	{
		PyroMod mod = new PyroMod(true);
		mod.getGridManager().taskAdd(new Grid("MESH", new UnitPoint3D(0, 0, 0, SI.METER),
			new UnitPoint3D(2, 1, 1, SI.METER), 4, 2, 2)).run();
		File f = tmp.newFile("model.psm");
		ObjectOutputStream oos = new ObjectOutputStream(new FileOutputStream(f));
		oos.write(EltaBexObjectInputStream.FORMAT_CODE);
		oos.writeInt(3);
		oos.writeObject("2009.1.0924");
		mod.saveModel(oos);
		oos.close();
		assertEquals(1, member(importFile(f), "Grids").getMembers().size());
	}
}
