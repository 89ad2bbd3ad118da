package eltabex.geom;

import javax.vecmath.Point3d;

import org.jscience.physics.units.SI;
import org.jscience.physics.units.Unit;

import eltabex.unitsystem.SIUS;
import eltabex.unitsystem.UnitSystem;

import melvotra.units.UnitDouble;
import melvotra.units.UnitPoint3D;

/**
 * Helpers for unit-carrying geometry values.
 */
public class Util {
	/**
	 * @return the values of <code>vals</code> in the unit <code>u</code>
	 */
	public static double[] convertArray(UnitDouble[] vals, Unit u) {
		double[] out = new double[vals.length];
		for (int i = 0; i < vals.length; i++)
			out[i] = vals[i].getValue(u);
		return out;
	}

	/**
	 * @return the points <code>pts</code> in the unit <code>u</code>
	 */
	public static Point3d[] convertArray(Unit u, UnitPoint3D... pts) {
		Point3d[] out = new Point3d[pts.length];
		for (int i = 0; i < pts.length; i++)
			out[i] = pts[i].getPoint3dValue(u);
		return out;
	}

	/**
	 * @return the volume of the box with the corners <code>min</code> and <code>max</code>
	 */
	public static UnitDouble calcVolume(UnitPoint3D min, UnitPoint3D max) {
		double dx = max.x(SI.METER) - min.x(SI.METER);
		double dy = max.y(SI.METER) - min.y(SI.METER);
		double dz = max.z(SI.METER) - min.z(SI.METER);
		return SIUS.newud(dx * dy * dz, UnitSystem.VOLUME);
	}
}
