/*
 * Lets the user pick an FDS, DXF or PSM file and merges its contents into the open model instead
 * of replacing it. run asks for the file and hands its path to open. open picks a reader by the
 * upper-cased name suffix and fills two fresh composites, one for the scene and one for the active
 * floor. FDS and PSM go through the shared external loader and PyroImporter into the scene only.
 * DXF goes through a settings dialog and MerlinDxfCvt into both, and may add a disabled background
 * image to the floor. open then adds whatever is non-empty under the data write lock as one undo
 * step named Import.
 */
package merlin.actions;

import de.caff.dxf.file.DxfException;
import de.caff.dxf.file.DxfFile;
import de.caff.dxf.image.DxfImageProvider2D;
import de.caff.geom.BoundingBox;
import de.caff.trafo.Point3D;

import java.awt.Color;
import java.awt.geom.Rectangle2D;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.FileNotFoundException;

import javax.swing.Icon;
import javax.vecmath.Point2d;
import javax.vecmath.Point3d;

import merlin.Intl;
import merlin.MerlinApp;
import merlin.actions.importpyro.PyroGeomConverter;
import merlin.actions.importpyro.PyroImporter;
import merlin.data.Composite;
import merlin.data.GeomComposite;
import merlin.data.MerlinData;
import merlin.data.geom.GeomMeta;
import merlin.data.image.BGImage;
import merlin.dxf.ImageUtil;
import merlin.dxf.MerlinDxfCvt;
import merlin.dxf.Settings;
import merlin.dxf.SimpleSettingsDlg;
import merlin.geom.Geometry;
import merlin.gui.guiUtil;

import org.jscience.physics.units.SI;
import org.jscience.physics.units.Unit;

import teltaria.PyroLoadOptions;
import teltaria.TeltaRia;

import melvotra.geometry.AABox;
import melvotra.geometry.Util;
import melvotra.gui.Application;
import melvotra.gui.guiDialog;
import melvotra.image.Image;
import melvotra.io.FilenameManager;
import melvotra.units.UnitDouble;
import melvotra.units.UnitPoint3D;

/**
 * Imports FDS, DXF or EltaBex files and adds the geometry to the current model, without replacing
 * it, as a single undoable step.
 */
public class Import extends AMerlinOp {
	/**
	 * Marker sent with model change events; ImportInferno passes it after replacing the model with
	 * a parsed file.
	 */
	public static final Object MODEL_IMPORTED = "Import.MODEL_IMPORTED";

	public static final Icon ICON = UIHook.loadIcon("melvotra/gui/graphics/Import16.gif");
	public static final UIHook UI_HOOK = new UIHook(new Import(), Intl.__("&Import...,-,Import File,Import File"), ICON);

	@Override
	public void run(MerlinApp app, MerlinData data) {
		// The extension and description pairs only filter the chooser; open decides the reader
		// from the chosen name alone.
		File file = guiUtil.getOpenFile(app.getActiveFrame(), "LastDir.Open", "data", Intl.__("FDS4 Input File"), "fds",
				Intl.__("FDS5 Input File"), "dxf", Intl.__("Drawing Exchange Format File"), "psm", Intl.__("EltaBex File"));

		if (file == null)
			return;

		open(app, data, file.getPath());
	}

	/**
	 * Returns false only when an exception reaches this method. The FDS and PSM readers catch
	 * their own load errors and report them in a dialog, so a failed read there still returns
	 * true. The gc and view reset after the try block run only after a merge, because the early
	 * return for an empty import skips them.
	 */
	public static boolean open(MerlinApp app, MerlinData data, String fileName) {
		app.beginWaitCursor();
		try {
			String pathName = (new File(fileName)).getName();
			Composite compScene = new GeomComposite(pathName);
			// Both composites take the file's base name, e.g. "/a/plan.dxf" gives "plan.dxf".
			Composite compActiveFloor = new GeomComposite(pathName);

			String fileNameUpper = fileName.toUpperCase();
			// The suffix test runs on the whole upper-cased path, so "plan.dxf" becomes "PLAN.DXF"
			// and matches DXF. A name matching none of the three suffixes imports nothing and ends
			// at the empty check below.
			if (fileNameUpper.endsWith("DATA") || fileNameUpper.endsWith("FDS")) {
				importFDS(app, fileName, compScene, data.geomMeta);
			}
			else if (fileNameUpper.endsWith("DXF")) {
				importDXF(app, fileName, compActiveFloor, compScene, data.geomMeta);
			}
			else if (fileNameUpper.endsWith("PSM")) {
				importPSM(app, fileName, compScene, data.geomMeta);
			}

			// Pruning comes before the emptiness test, so whether undo is recorded is decided on
			// the pruned contents that would actually be added.
			compActiveFloor.prune();
			compScene.prune();

			// nothing was imported
			if (compActiveFloor.isEmpty() && compScene.isEmpty()) {
				// Returning here leaves the model and the undo history untouched.
				return true;
			}

			data.beginWrite();
			try {
				// Each restore entry is inserted before its add, so undoing the Import step puts
				// back the scene and active floor as they were. A side that received nothing
				// records no entry.
				Undo.begin(Intl.__("Import"));

				if (!compScene.isEmpty()) {
					Undo.insertUndoEntry_restore(data, data.sceneGeom);
					data.sceneGeom.add(compScene);
				}

				if (!compActiveFloor.isEmpty()) {
					Undo.insertUndoEntry_restore(data, data.activeFloor());
					data.activeFloor().add(compActiveFloor);
				}

				Undo.end(data);
			}
			finally {
				data.endWrite();
			}
		}
		catch (Exception e) {
			e.printStackTrace();
			return false;
		}
		finally {
			app.endWaitCursor();
		}

		System.gc();
		app.getModelView().getResetViewOp().run();

		return true;
	}

	private static TeltaRia getTeltaRia(MerlinApp app) {
		// A new loader is built for every import, from the jar path the app resolves as a
		// resource.
		String libPath = app.getResourceFile("lib/eltabex-lite/eltabex.jar");
		return new TeltaRia(libPath);
	}

	private static PyroLoadOptions getPyroLoadOptions() {
		PyroLoadOptions options = new PyroLoadOptions();
		// FDS and PSM share these options: holes are cut, and only the geometry types
		// PyroGeomConverter reports as supported are requested.
		options.setCutHoles(true);
		options.setSupportedGeomTypes(PyroGeomConverter.getSupportedPyroGeomTypes());

		return options;
	}

	/**
	 * Load and conversion exceptions inside the try are printed and shown in an error dialog
	 * rather than thrown, so open still merges whatever geomAll holds afterwards.
	 */
	private static void importFDS(MerlinApp app, String fileName, Composite geomAll, GeomMeta geomMeta)
			throws FileNotFoundException {
		System.out.println("importing FDS file: " + fileName);

		TeltaRia loader = getTeltaRia(app);

		try {
			PyroImporter.importPyroData(app, fileName, geomAll, geomMeta, loader.loadFDS(fileName, getPyroLoadOptions()));
		}
		catch (Exception e) {
			e.printStackTrace();
			Application.getApp().error(String.format(Intl.__("File reading was halted with the following error:\n%s"), e.getMessage()));
		}
	}

	/**
	 * PSM counterpart of importFDS, with the same options and error handling; only the loader call
	 * differs.
	 */
	private static void importPSM(MerlinApp app, String fileName, Composite geomAll, GeomMeta geomMeta) {
		System.out.println("importing PSM file: " + fileName);

		TeltaRia loader = getTeltaRia(app);

		try {
			PyroImporter.importPyroData(app, fileName, geomAll, geomMeta, loader.loadEltaBex(fileName, getPyroLoadOptions()));
		}
		catch (Exception e) {
			e.printStackTrace();
			Application.getApp().error(String.format(Intl.__("File reading was halted with the following error:\n%s"), e.getMessage()));

		}
	}

	/**
	 * The dialog starts from a fresh Settings and the model bounding box. importDXF returns
	 * without converting anything when it gets null.
	 */
	private static Settings getDXFImportSettings(MerlinApp app, AABox boundingBox) {
		Settings settings = new Settings();

		SimpleSettingsDlg dlg = new SimpleSettingsDlg(app.getMainFrame(), settings, boundingBox);
		// Any dialog result other than BUTTON_OK counts as cancel and is signalled by null.
		if (dlg.doModal() != guiDialog.BUTTON_OK) {
			return null;
		}

		return dlg.getSettings();
	}

	/**
	 * Copies the DXF library point into a vecmath point for AABox.
	 */
	private static Point3d convert(Point3D pt) {
		return new Point3d(pt.x, pt.y, pt.z);
	}

	/**
	 * Only this path writes to the active floor as well as the scene, and MerlinDxfCvt decides
	 * which entities go where. Errors from the DxfFile constructor are not caught here and make
	 * open return false.
	 */
	private static void importDXF(MerlinApp app, String fileName, Composite geomActiveFloor, Composite geomScene,
			GeomMeta geomMeta) throws DxfException {
		System.out.println("importing DXF file: " + fileName);

		DxfFile dxf = new DxfFile(fileName);

		// find the model bb
		BoundingBox bb = null;
		try {
			// A failure here is only printed; bb stays null and the default box below is used.
			bb = dxf.getEntities().getModelBoundingBox(dxf);
		}
		catch (Exception ex) {
			ex.printStackTrace();
		}

		AABox aabb = null;
		if (bb == null || bb.getMinimalCorner() == null || bb.getMaximalCorner() == null) {
			// Fallback box from 0 to 10 on each axis. It feeds the settings dialog and gives the Z
			// range of the background image.
			aabb = new AABox(new Point3d(0, 0, 0), new Point3d(10, 10, 10));
			javax.swing.JOptionPane.showMessageDialog(app.getActiveFrame(),
					Intl.__("Error finding bounding box, using default."), Intl.__("Warning"),
					javax.swing.JOptionPane.WARNING_MESSAGE);
		}
		else {
			aabb = new AABox(convert(bb.getMinimalCorner()), convert(bb.getMaximalCorner()));
		}
		// TODO worry about transform flags

		Settings settings = getDXFImportSettings(app, aabb);
		// On a cancelled dialog, nothing is converted, so open finds both composites empty.
		if (settings == null) {
			return;
		}

		// TODO where should this come from?
		Unit dxfStoreUnit = Geometry.LENGTH_UNIT;
		// The store unit is written into the settings so that the converter and addAsBGImage read
		// the same unit back.
		settings.set("dxf.store.unit", dxfStoreUnit);

		// Working Z is read in the store unit, so the translation below and the image base height
		// need no further conversion. For example, a working Z of 2.5 in that unit gives
		// translateMat(0, 0, 2.5).
		double workingZUni = app.getData().activeFloor().getWorkingZ().getValue(dxfStoreUnit);

		// Timing starts after the dialog, so the printed import time leaves out user interaction.
		long t0 = System.nanoTime();

		settings.set("dxf.store.initxform", Util.translateMat(0, 0, workingZUni));

		MerlinDxfCvt cvt = new MerlinDxfCvt(settings, geomActiveFloor, geomScene, geomMeta);
		// Only the model-space entity set is converted, and cvt fills both composites from it.
		dxf.getEntities().getModelSpaceEntitySet().convert(cvt, dxf, null);

		// only create a background image if geometry was converted
		geomActiveFloor.prune();
		// Pruning comes before the test, so the image is made only if converted floor geometry
		// remains. Imports that reach only the scene get no image.
		if (!geomActiveFloor.getMembers().isEmpty()) {
			// TODO support other image types - need extra props in DXFCvt
			System.out.println("Creating png image...");
			try {
				DxfImageProvider2D imageProv = new DxfImageProvider2D(fileName);
				Rectangle2D bounds2d = imageProv.getBounds();

				// X and Y come from the rendered 2D drawing bounds and Z from the model box,
				// because the image provider is flat.
				AABox bounds3d = new AABox(bounds2d.getMinX(), bounds2d.getMinY(), aabb.getMinZ(), bounds2d.getMaxX(),
						bounds2d.getMaxY(), aabb.getMaxZ());

				float res = ImageUtil.getPreferredRes(bounds3d.getWidth(), bounds3d.getDepth());
				BufferedImage img = ImageUtil.toImage(imageProv, Color.BLACK, res);
				if (img != null) {
					addAsBGImage(fileName, dxf, img, geomActiveFloor, workingZUni,
							settings.getUnitVal("dxf.import.unit"), settings.getUnitVal("dxf.store.unit"), bounds3d);
				}
			}
			catch (Throwable th) {
				// Throwable is caught so that even errors such as running out of memory while
				// rendering only skip the image. The converted geometry is kept.
				th.printStackTrace();
				javax.swing.JOptionPane.showMessageDialog(app.getActiveFrame(),
						Intl.__("An unknown error ocurred while creating a background image - image skipped."),
						Intl.__("Warning"), javax.swing.JOptionPane.WARNING_MESSAGE);
			}
		}

		long t1 = System.nanoTime();
		System.out.println("dxf import time: " + ((t1 - t0) / 1e9));
	}

	/**
	 * Registers the rendered drawing as a background image on the floor. It is placed at the
	 * drawing's minimum X and Y scaled into the store unit, at the floor's working height.
	 */
	private static void addAsBGImage(String sourceFileName, DxfFile dxf, BufferedImage bufImg,
			Composite geomActiveFloor, double baseZ, Unit dxfImportUnit, Unit dxfStoreUnit,
			AABox aabb) {
		// Factor from import units to store units. For example, millimetres imported with metres
		// stored gives 0.001, so a minimum X of 5000 becomes 5.
		double unitConv = UnitDouble.convert(1., dxfImportUnit, dxfStoreUnit);

		// get the file path replacing the original extension with png
		String imgFileName = FilenameManager.changeExtension(sourceFileName, "png");

		Image image = Image.load(imgFileName, bufImg);
		// Without a loaded image nothing is added, and the DXF geometry stays imported.
		if (image == null) {
			return;
		}

		BGImage bgImg = new BGImage(imgFileName, image);

		// TODO we should support orthogonal rotations - compute box in uScale, vScale
		Point2d uvOrigin = new Point2d(0, 0);
		// baseZ is not scaled because importDXF already expressed it in the store unit.
		UnitPoint3D worldOrigin = new UnitPoint3D(aabb.getMinX() * unitConv, aabb.getMinY() * unitConv, baseZ,
				SI.METER);
		Point2d worldUOnV = new Point2d(0, 0);
		Point2d worldVOnU = new Point2d(bufImg.getWidth(), 0);

		// Only the world width is set, and the height argument is null. For example, an X extent
		// of 20000 import units times 0.001 gives 20 store units.
		double widthW = (aabb.getMaxX() - aabb.getMinX()) * unitConv;
		UnitDouble worldW = new UnitDouble(widthW, dxfStoreUnit);

		bgImg.setTransformInfo(uvOrigin, worldOrigin, worldUOnV, worldVOnU, worldW, null);

		// The image is added disabled and travels in geomActiveFloor, so open merges it in the
		// same undo step as the floor geometry.
		bgImg.setEnabled(false);
		geomActiveFloor.add(bgImg);
	}
}
