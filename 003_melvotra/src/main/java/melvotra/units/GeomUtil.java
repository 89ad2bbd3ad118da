package melvotra.units;

import org.jscience.physics.units.Unit;

/**
 * Geometry helpers on points with units.
 */
@SuppressWarnings("rawtypes")
public class GeomUtil {
	/**
	 * The corners of the box spanned by p1 and p2 as {min, max}, coordinate by coordinate, in
	 * p1's unit.
	 */
	public static UnitPoint3D[] rectify(UnitPoint3D p1, UnitPoint3D p2) {
		Unit u = p1.getUnit();
		double x1 = p1.x(), y1 = p1.y(), z1 = p1.z();
		double x2 = p2.x(u), y2 = p2.y(u), z2 = p2.z(u);
		return new UnitPoint3D[] {
				new UnitPoint3D(Math.min(x1, x2), Math.min(y1, y2), Math.min(z1, z2), u),
				new UnitPoint3D(Math.max(x1, x2), Math.max(y1, y2), Math.max(z1, z2), u) };
	}
}
