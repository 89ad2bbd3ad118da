package merlin.data.image;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.awt.image.BufferedImage;
import java.io.File;

import javax.imageio.ImageIO;
import javax.vecmath.Point2d;
import javax.vecmath.Point3d;

import org.jscience.physics.units.NonSI;
import org.jscience.physics.units.SI;
import org.junit.BeforeClass;
import org.junit.Test;

import merlin.Fixtures;
import merlin.actions.Save;
import merlin.actions.Undo;
import merlin.data.MerlinData;
import merlin.io.MerlinIO;

import melvotra.geometry.AABox;
import melvotra.image.Image;
import melvotra.units.UnitDouble;
import melvotra.units.UnitPoint3D;

public class BGImageTest
{
	@BeforeClass
	public static void app()
	{
		Fixtures.startApp();
	}

	/**
	 * A 200 x 100 px image whose anchor pixel sits at (2, 3), with A to B (200 px along x) 10 m
	 * long and turned 90 degrees, covers x -3..2, y 3..13; added to a floor, it is saved in the
	 * model and opens with it.
	 */
	@Test
	public void placedImageIsSavedWithItsFloor() throws Exception
	{
		File png = File.createTempFile("plan", ".png");
		png.deleteOnExit();
		BGImage img = image(png, 2, 90, 0.5f);
		assertBox(img.getBoundingBox());

		MerlinData data = new MerlinData();
		data.beginWrite();
		data.activeFloor().add(img);
		data.endWrite();
		File model = File.createTempFile("model", ".pth");
		model.deleteOnExit();
		data.filename = model.getPath();
		assertTrue(Save.saveToFile(null, data, false));

		MerlinIO.OpenResult res = new MerlinIO().openModel(null, data.filename);
		assertEquals(MerlinIO.OpenResult.Reason.SUCCEEDED, res.reason);
		BGImage opened = res.data.floors.getDeepMembers(BGImage.class).iterator().next();
		assertEquals(png.getName(), opened.getName());
		assertEquals(0.5f, opened.getOpacity(), 0);
		assertEquals(200, opened.getImage().getWidth(), 0);
		assertBox(opened.getBoundingBox());
	}

	/**
	 * Editing an image imprints the dialog's copy on it; undoing restores it from the snapshot
	 * recorded before, and selects it.
	 */
	@Test
	public void editedImageIsRestoredByUndo() throws Exception
	{
		File png = File.createTempFile("plan", ".png");
		png.deleteOnExit();
		BGImage img = image(png, 2, 90, 0.5f);
		MerlinData data = new MerlinData();
		data.beginWrite();
		data.activeFloor().add(img);
		Undo.RestoreOp undo = new Undo.RestoreOp(img, img.getRestoreObj(), true);
		img.imprint(image(png, 0, 0, 1f));
		data.endWrite();
		assertEquals(0, img.getBoundingBox().getMinX(), 1e-9);

		data.beginWrite();
		undo.perform(data.selection);
		data.endWrite();
		assertBox(img.getBoundingBox());
		assertEquals(0.5f, img.getOpacity(), 0);
		assertTrue(data.selection.isSelected(img));
	}

	/** A 200 x 100 px image, its anchor pixel at (x, 3), 20 px per m, turned by angle degrees. */
	private static BGImage image(File png, double x, double angle, float opacity) throws Exception
	{
		ImageIO.write(new BufferedImage(200, 100, BufferedImage.TYPE_INT_RGB), "png", png);
		BGImage img = new BGImage(png.getPath(), Image.load(png.getPath()));
		img.setTransformInfo(new Point2d(0, 0), new UnitPoint3D(new Point3d(x, 3, 0), SI.METER), new Point2d(0, 0),
			new Point2d(200, 0), new UnitDouble(10, SI.METER), new UnitDouble(angle, NonSI.DEGREE_ANGLE));
		img.setOpacity(opacity);
		return img;
	}

	private static void assertBox(AABox box)
	{
		assertEquals(-3, box.getMinX(), 1e-9);
		assertEquals(2, box.getMaxX(), 1e-9);
		assertEquals(3, box.getMinY(), 1e-9);
		assertEquals(13, box.getMaxY(), 1e-9);
	}
}
