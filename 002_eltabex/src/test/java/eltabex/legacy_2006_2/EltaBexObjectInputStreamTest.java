package eltabex.legacy_2006_2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.ObjectOutputStream;

import org.jscience.physics.units.SI;
import org.junit.Test;

import eltabex.domain.geom.FDSObject;
import eltabex.domain.particle.GenericPartDesc;
import eltabex.legacy_2006_2.domain.AlignedBlock;
import eltabex.legacy_2006_2.domain.Grid;
import eltabex.legacy_2006_2.domain.Material;
import eltabex.legacy_2006_2.domain.PartRecord;

/**
 * 2006.2-era model files can't be had, so the files here are written by the 2006.2 model classes
 * of this package themselves (PyroMod.saveModel after the "PSMnnnn" header).
 */
public class EltaBexObjectInputStreamTest {

	public static byte[] save(PyroMod mod, int version) throws Exception {
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		ObjectOutputStream oos = new ObjectOutputStream(bytes);
		oos.write(String.format("PSM%04d", version).getBytes());
		mod.saveModel(oos);
		oos.close();
		return bytes.toByteArray();
	}

	@Test
	public void opens2006ModelAndConverts() throws Exception {
		PyroMod old = new PyroMod();
		old.getGridManager().taskAdd(new Grid(new UnitPoint3D(0, 0, 0, SI.METER), new UnitPoint3D(4, 2, 3, SI.METER),
				8, 4, 6, "Mesh01")).run();
		Material wood = new Material("WOOD", java.awt.Color.ORANGE);
		wood.setValue("HRRPUA", new eltabex.legacy_2006_2.melvotra.units.UnitDouble(200, FdsSISystem.getInstance().getHRRPUAUnit()));
		old.getMaterials().taskAdd(wood).run();
		AlignedBlock table = new AlignedBlock(new UnitPoint3D(1, 1, 0, SI.METER), new UnitPoint3D(2, 1.5, 0.8, SI.METER),
				"Table", wood);
		old.getObstructions().taskAdd(table).run();

		EltaBexObjectInputStream ois = new EltaBexObjectInputStream(new ByteArrayInputStream(save(old, 20)));
		assertEquals(20, ois.getVersion());
		assertTrue(ois.canOpenVersion());
		PyroMod data = new PyroMod();
		data.openModel(ois, true);
		assertEquals("Table", data.getObstructions().get(0).getName());
		assertEquals(200, ((eltabex.legacy_2006_2.melvotra.units.UnitDouble) data.getMaterials().get("WOOD")
				.getValue("HRRPUA")).getValueNoUnit(), 1e-9);

		eltabex.PyroMod mod = new eltabex.PyroMod();
		assertTrue(mod.fromLegacy(null, data, true));
		assertEquals(4.0, mod.getGridManager().iterator().next().getMaxPoint().x(SI.METER), 1e-9);
		FDSObject block = mod.getFDSObjectManager().iterator().next();
		assertEquals("Table", block.getName());
		assertTrue(mod.getSurfaceMgr().get((Object) "WOOD") != null);
	}

	/** A particle's own initial temperature survives saving and opening; the FDS one stays default. */
	@Test
	public void keepsParticleInitialTemperature() throws Exception {
		PyroMod old = new PyroMod();
		PartRecord hot = new PartRecord("HOT");
		hot.setMassless(false);
		hot.setInitTemp(50, FdsSISystem.getInstance().getTempUnit());
		hot.setInitTempFDS(false);
		old.getPartList().taskAdd(hot).run();
		PartRecord plain = new PartRecord("PLAIN");
		plain.setMassless(false);
		old.getPartList().taskAdd(plain).run();

		PyroMod data = new PyroMod();
		data.openModel(new EltaBexObjectInputStream(new ByteArrayInputStream(save(old, 20))), true);
		eltabex.PyroMod mod = new eltabex.PyroMod();
		assertTrue(mod.fromLegacy(null, data, true));
		assertEquals(50, ((GenericPartDesc) mod.getPartList().get((Object) "HOT").getDescription()).d_thermalProps.d_initTemp
				.getValueNoUnit(), 1e-9);
		assertNull(((GenericPartDesc) mod.getPartList().get((Object) "PLAIN").getDescription()).d_thermalProps.d_initTemp);
	}

	@Test
	public void newerFormatsAreLeftToTheCurrentReader() throws Exception {
		EltaBexObjectInputStream ois = new EltaBexObjectInputStream(new ByteArrayInputStream(save(new PyroMod(), 21)));
		assertFalse(ois.canOpenVersion());
	}

	/** Old class names are read as this package's copies, earlier forms as the legacy classes. */
	@Test
	public void mapsClassNamesByVersion() throws Exception {
		EltaBexObjectInputStream v15 = new EltaBexObjectInputStream(new ByteArrayInputStream(save(new PyroMod(), 15)));
		assertEquals("eltabex.legacy_2006_2.legacy.v15.Hole", v15.mapClassName("eltabex.domain.Hole"));
		assertEquals("eltabex.legacy_2006_2.legacy.v16.AlignedBlock$AlignedBlockFace",
				v15.mapClassName("eltabex.domain.AlignedBlock$AlignedBlockFace"));
		assertEquals("eltabex.legacy_2006_2.legacy.v17.TextureDB", v15.mapClassName("eltabex.TextureDB"));
		assertEquals("eltabex.legacy_2006_2.melvotra.units.UnitDouble", v15.mapClassName("melvotra.units.UnitDouble"));
		assertEquals("org.jscience.physics.units.Unit", v15.mapClassName("org.jscience.physics.units.Unit"));

		EltaBexObjectInputStream v20 = new EltaBexObjectInputStream(new ByteArrayInputStream(save(new PyroMod(), 20)));
		assertEquals("eltabex.legacy_2006_2.domain.Hole", v20.mapClassName("eltabex.domain.Hole"));
		assertEquals("eltabex.legacy_2006_2.domain.AlignedBlock", v20.mapClassName("eltabex.domain.AlignedBlock"));
		assertEquals("eltabex.legacy_2006_2.Serialized", v20.mapClassName("eltabex.Serialized"));
	}
}
