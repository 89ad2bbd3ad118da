package eltabex.io;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.ObjectOutputStream;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;

import eltabex.PyroMod;
import eltabex.domain.Grid;
import eltabex.domain.boundcond.surf.Surface;
import eltabex.domain.geom.FDSObject;

import melvotra.units.UnitPoint3D;

import org.jscience.physics.units.SI;

public class EltaBexObjectInputStreamTest {

	/** Writes the model the way EltaBex.writeModel does, up to the model itself. */
	public static byte[] save(PyroMod mod) throws Exception {
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		ObjectOutputStream oos = new ObjectOutputStream(bytes);
		oos.write(EltaBexObjectInputStream.FORMAT_CODE);
		oos.writeInt(EltaBexObjectInputStream.TECI_VERSION);
		oos.writeObject("2009.1.0924");
		mod.saveModel(oos);
		oos.close();
		return bytes.toByteArray();
	}

	/** A model under the header of an older format: before 30 it had no TEcI version and revision. */
	static byte[] saveAs(PyroMod mod, int version) throws Exception {
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		ObjectOutputStream oos = new ObjectOutputStream(bytes);
		oos.write(String.format("PSM%04d", version).getBytes());
		if (version >= 30) {
			oos.writeInt(EltaBexObjectInputStream.TECI_VERSION);
			oos.writeObject("2009.1.0924");
		}
		mod.saveModel(oos);
		oos.close();
		return bytes.toByteArray();
	}

	/**
	 * Writes a model as versions before 31 stored it: the obstruction groups as the pre-31 class
	 * (eltabex.legacy.v31.domain.geom.FDSComposite) under its old name.
	 */
	static class Pre31OutputStream extends ObjectOutputStream {
		Pre31OutputStream(java.io.OutputStream out) throws java.io.IOException {
			super(out);
			enableReplaceObject(true);
		}

		@Override
		protected Object replaceObject(Object obj) throws java.io.IOException {
			if (!(obj instanceof eltabex.domain.geom.FDSComposite))
				return obj;
			eltabex.domain.geom.FDSComposite comp = (eltabex.domain.geom.FDSComposite) obj;
			eltabex.legacy.v31.domain.geom.FDSComposite old = new eltabex.legacy.v31.domain.geom.FDSComposite();
			try {
				set(old, old.getClass(), "d_name", comp.getName());
				set(old, old.getClass(), "d_members", new ArrayList<Object>());
			} catch (Exception e) {
				throw new java.io.IOException(e);
			}
			return old;
		}

		@Override
		protected void writeClassDescriptor(java.io.ObjectStreamClass desc) throws java.io.IOException {
			if (!desc.getName().startsWith("eltabex.legacy.v31.")) {
				super.writeClassDescriptor(desc);
				return;
			}
			writeUTF(desc.getName().replace("eltabex.legacy.v31.", "eltabex."));
			writeLong(desc.getSerialVersionUID());
			writeByte(java.io.ObjectStreamConstants.SC_SERIALIZABLE);
			java.io.ObjectStreamField[] fields = desc.getFields();
			writeShort(fields.length);
			for (java.io.ObjectStreamField f : fields) {
				writeByte(f.getTypeCode());
				writeUTF(f.getName());
				if (!f.isPrimitive())
					writeObject(f.getTypeString());
			}
		}
	}

	private static List<String> names(Iterable<? extends Object> objs) {
		List<String> names = new ArrayList<String>();
		for (Object o : objs)
			names.add(o instanceof FDSObject ? ((FDSObject) o).getName() : o instanceof Grid ? ((Grid) o).getName()
					: ((Surface) o).getName());
		return names;
	}

	@Test
	public void savedModelReopensEqual() throws Exception {
		PyroMod mod = new PyroMod(true);
		mod.getGridManager().taskAdd(new Grid("MESH A", new UnitPoint3D(0, 0, 0, SI.METER),
				new UnitPoint3D(2, 3, 1, SI.METER), 4, 6, 2)).run();

		EltaBexObjectInputStream ois = new EltaBexObjectInputStream(new ByteArrayInputStream(save(mod)));
		assertEquals(EltaBexObjectInputStream.CURR_VERSION, ois.getVersion());
		assertTrue(ois.canOpenVersion());
		assertFalse(ois.isNewer());
		PyroMod reopened = new PyroMod();
		reopened.openModel(ois, true);

		assertEquals(names(mod.getGridManager()), names(reopened.getGridManager()));
		assertEquals(names(mod.getSurfaceMgr()), names(reopened.getSurfaceMgr()));
		assertEquals(names(mod.getFDSObjectManager()), names(reopened.getFDSObjectManager()));
		Grid g = reopened.getGridManager().get("MESH A");
		assertEquals(new UnitPoint3D(2, 3, 1, SI.METER), g.getMaxPoint());
	}

	/**
	 * Files of older versions can't be had. Today's classes are written under the headers of 31 and
	 * 32, whose class names they still match, which sends the read through the branches for those
	 * versions (TEcI header, materials checked before 32, geometry renamed before 33).
	 */
	@Test
	public void readsOlderFormatVersions() throws Exception {
		PyroMod mod = new PyroMod(true);
		mod.getGridManager().taskAdd(new Grid("MESH B", new UnitPoint3D(0, 0, 0, SI.METER),
				new UnitPoint3D(1, 1, 1, SI.METER), 2, 2, 2)).run();
		for (int version : new int[] { 31, 32 }) {
			EltaBexObjectInputStream ois = new EltaBexObjectInputStream(new ByteArrayInputStream(saveAs(mod, version)));
			assertEquals(version, ois.getVersion());
			assertEquals("2009.1.0924", ois.getRevision());
			PyroMod reopened = new PyroMod();
			reopened.openModel(ois, true);
			assertEquals(names(mod.getGridManager()), names(reopened.getGridManager()));
			assertEquals(names(mod.getSurfaceMgr()), names(reopened.getSurfaceMgr()));
		}
	}

	/** Before version 31 background images were stored as file images; they become today's ModelImage. */
	@Test
	public void convertsPre31ModelImage() throws Exception {
		eltabex.legacy.v31.domain.texture.FileModelImage old = new eltabex.legacy.v31.domain.texture.FileModelImage();
		set(old, eltabex.legacy.v31.domain.texture.FileModelImage.class, "d_id", "plan.png");
		Class<?> mi = eltabex.legacy.v31.domain.texture.ModelImage.class;
		set(old, mi, "d_anchorImage", new javax.vecmath.Point2d(10, 20));
		set(old, mi, "d_anchorModel", new melvotra.units.UnitPoint2D(1, 2, SI.METER));
		set(old, mi, "d_aImage", new javax.vecmath.Point2d(0, 0));
		set(old, mi, "d_bImage", new javax.vecmath.Point2d(100, 0));
		set(old, mi, "d_distABModel", new melvotra.units.UnitDouble(5, SI.METER));
		set(old, mi, "d_zLocationModel", new melvotra.units.UnitDouble(0, SI.METER));
		eltabex.domain.texture.ModelImage img = old.convert();
		assertEquals("plan.png", img.getImage().getFilename());
		assertEquals(0.05, img.getBackgroundImageScale().getValue(SI.METER), 1e-12);
		assertEquals(new javax.vecmath.Point2d(10, 20), img.getAnchorImage());
	}

	/** A texture on a surface without default info (as imported 2006.2 models have it) reopens. */
	@Test
	public void reopensTextureWithoutDefaultInfo() throws Exception {
		PyroMod mod = new PyroMod(true);
		mod.getTextureDB().setTexture("brick.png", new eltabex.domain.texture.Texture("brick.png",
				melvotra.image.Image.load("brick.png", new java.awt.image.BufferedImage(4, 4, java.awt.image.BufferedImage.TYPE_INT_RGB))));
		mod.getSurfaceMgr().iterator().next().setTexture(new eltabex.domain.texture.TextureInfo("brick.png"));

		PyroMod reopened = new PyroMod();
		reopened.openModel(new EltaBexObjectInputStream(new ByteArrayInputStream(save(mod))), true);
		assertTrue(reopened.getTextureDB().names().contains("brick.png"));
	}

	private static void set(Object obj, Class<?> c, String field, Object value) throws Exception {
		java.lang.reflect.Field f = c.getDeclaredField(field);
		f.setAccessible(true);
		f.set(obj, value);
	}

	@Test
	public void rejectsTooOldAndFlagsNewerFormats() throws Exception {
		PyroMod mod = new PyroMod(true);
		assertFalse(new EltaBexObjectInputStream(new ByteArrayInputStream(saveAs(mod, 20))).canOpenVersion());
		assertTrue(new EltaBexObjectInputStream(new ByteArrayInputStream(saveAs(mod, 34))).isNewer());
	}

	@Test
	public void readsPre31Format() throws Exception {
		PyroMod mod = new PyroMod(true);
		mod.getGridManager().taskAdd(new Grid("MESH C", new UnitPoint3D(0, 0, 0, SI.METER),
				new UnitPoint3D(1, 1, 1, SI.METER), 2, 2, 2)).run();
		for (int version : new int[] { 28, 30 }) {
			ByteArrayOutputStream bytes = new ByteArrayOutputStream();
			ObjectOutputStream oos = new Pre31OutputStream(bytes);
			oos.write(String.format("PSM%04d", version).getBytes());
			if (version >= 30) {
				oos.writeInt(EltaBexObjectInputStream.TECI_VERSION);
				oos.writeObject("2009.1.0924");
			}
			mod.saveModel(oos);
			oos.close();
			EltaBexObjectInputStream ois = new EltaBexObjectInputStream(new ByteArrayInputStream(bytes.toByteArray()));
			PyroMod reopened = new PyroMod();
			reopened.openModel(ois, true);
			assertEquals(names(mod.getGridManager()), names(reopened.getGridManager()));
			assertEquals(mod.getObstructions().getName(), reopened.getObstructions().getName());
		}
	}
}
