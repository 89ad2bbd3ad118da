package eltabex.util;

import javax.vecmath.Point2d;
import javax.vecmath.Point3d;

/**
 * The editor's name for melvotra.scene3d.Rectifier, which does the work.
 */
public class Rectifier {
	/**
	 * Orders the corners componentwise, so <code>min</code> becomes the smallest corner.
	 */
	public static void rectify(Point3d min, Point3d max) {
		melvotra.scene3d.Rectifier.rectify(min, max);
	}

	public static void rectify(Point2d min, Point2d max) {
		melvotra.scene3d.Rectifier.rectify(min, max);
	}
}
