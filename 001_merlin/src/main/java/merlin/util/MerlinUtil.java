package merlin.util;

import java.awt.Image;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import javax.imageio.ImageIO;
import javax.vecmath.Point3d;

import merlin.geom.Geometry;

import melvotra.gui.Application;
import melvotra.units.UnitPoint3D;

/**
 * Small helpers: model-space points with units, and the 3-D occupant models installed in the
 * "models" folder of the install dir (one entry per model, with an optional preview
 * "&lt;name&gt;.png").
 */
public class MerlinUtil
{
	/** The preview shown for a model that has none. */
	public static final Image DEFAULT_OCCMODEL_IMAGE = new BufferedImage(64, 64, BufferedImage.TYPE_INT_ARGB);

	public static UnitPoint3D getUPoint3D(Point3d p)
	{
		return new UnitPoint3D(p, Geometry.LENGTH_UNIT);
	}

	private static File getModelsDir()
	{
		Application app = Application.getApp();
		return app == null || app.getInstallDir() == null ? null : new File(app.getInstallDir(), "models");
	}

	/** The names of the installed occupant models, sorted. */
	public static List<String> get3dModelChoices()
	{
		List<String> names = new ArrayList<String>();
		File dir = getModelsDir();
		File[] files = dir == null ? null : dir.listFiles();
		if (files != null)
		{
			for (File f : files)
			{
				String name = f.getName();
				if (!name.toLowerCase().endsWith(".png"))
					names.add(f.isDirectory() || name.indexOf('.') < 0 ? name : name.substring(0, name.lastIndexOf('.')));
			}
		}
		Collections.sort(names);
		return names;
	}

	/**
	 * The models a new profile uses: all installed ones, or the renderer's default model (the
	 * empty name) when none is installed.
	 */
	public static List<String> getDefault3dModels()
	{
		List<String> names = get3dModelChoices();
		return names.isEmpty() ? Collections.singletonList("") : names;
	}

	public static Image get3dModelPreviewImage(String modelName)
	{
		File dir = getModelsDir();
		File preview = dir == null ? null : new File(dir, modelName + ".png");
		try
		{
			if (preview != null && preview.isFile())
				return ImageIO.read(preview);
		}
		catch (IOException e)
		{
			e.printStackTrace();
		}
		return DEFAULT_OCCMODEL_IMAGE;
	}
}
