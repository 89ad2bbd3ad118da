package eltabex.legacy_2006_2;

import eltabex.legacy_2006_2.melvotra.units.UnitDouble;

/**
 * Orders two corners so that the first is the minimum and the second the maximum on every axis;
 * the plain-tuple form is melvotra's.
 */
public class Rectifier extends melvotra.scene3d.Rectifier {
	public static void rectify(UnitPoint3D min, UnitPoint3D max) {
		if (max.x.compareTo(min.x) < 0) {
			UnitDouble t = min.x;
			min.x = max.x;
			max.x = t;
		}
		if (max.y.compareTo(min.y) < 0) {
			UnitDouble t = min.y;
			min.y = max.y;
			max.y = t;
		}
		if (max.z.compareTo(min.z) < 0) {
			UnitDouble t = min.z;
			min.z = max.z;
			max.z = t;
		}
	}
}
