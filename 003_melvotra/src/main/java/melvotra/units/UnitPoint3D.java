package melvotra.units;

import java.io.Serializable;

import javax.vecmath.Point3d;
import javax.vecmath.Tuple3d;
import javax.vecmath.Vector3d;

import org.jscience.physics.units.Unit;

import melvotra.geometry.AABox;

/**
 * A point with one unit for its three coordinates. Immutable. Points are equal when they have the
 * same coordinates in the same unit.
 */
@SuppressWarnings("rawtypes")
public class UnitPoint3D implements Serializable {
	private static final long serialVersionUID = 1L;

	private final double d_x, d_y, d_z;
	private final Unit d_unit;

	public UnitPoint3D(double x, double y, double z, Unit unit) {
		d_x = x;
		d_y = y;
		d_z = z;
		d_unit = unit;
	}

	public UnitPoint3D(Tuple3d p, Unit unit) {
		this(p.x, p.y, p.z, unit);
	}

	/** The point takes x's unit; y and z are converted to it. */
	public UnitPoint3D(UnitDouble x, UnitDouble y, UnitDouble z) {
		this(x.getValueNoUnit(), y.getValue(x.getUnit()), z.getValue(x.getUnit()), x.getUnit());
	}

	/** From the first three elements of xyz. */
	public UnitPoint3D(UnitDouble[] xyz) {
		this(xyz[0], xyz[1], xyz[2]);
	}

	/** p given in unit 'from', as a point in unit 'to'. */
	public static UnitPoint3D convert(Point3d p, Unit from, Unit to) {
		return new UnitPoint3D(p, from).convert(to);
	}

	public Unit getUnit() {
		return d_unit;
	}

	public UnitPoint3D convert(Unit unit) {
		if (unit == d_unit || unit.equals(d_unit))
			return this;
		return new UnitPoint3D(x(unit), y(unit), z(unit), unit);
	}

	public double x() {
		return d_x;
	}

	public double y() {
		return d_y;
	}

	public double z() {
		return d_z;
	}

	public double x(Unit unit) {
		return UnitDouble.convert(d_x, d_unit, unit);
	}

	public double y(Unit unit) {
		return UnitDouble.convert(d_y, d_unit, unit);
	}

	public double z(Unit unit) {
		return UnitDouble.convert(d_z, d_unit, unit);
	}

	public UnitDouble xu() {
		return new UnitDouble(d_x, d_unit);
	}

	public UnitDouble yu() {
		return new UnitDouble(d_y, d_unit);
	}

	public UnitDouble zu() {
		return new UnitDouble(d_z, d_unit);
	}

	public Point3d getPoint3dValue(Unit unit) {
		return new Point3d(x(unit), y(unit), z(unit));
	}

	public Point3d getValue(Unit unit) {
		return getPoint3dValue(unit);
	}

	public Vector3d getVector3dValue(Unit unit) {
		return new Vector3d(x(unit), y(unit), z(unit));
	}

	/** The sum, in this unit. */
	public UnitPoint3D add(UnitPoint3D p) {
		return new UnitPoint3D(d_x + p.x(d_unit), d_y + p.y(d_unit), d_z + p.z(d_unit), d_unit);
	}

	/** The difference, in this unit. */
	public UnitPoint3D sub(UnitPoint3D p) {
		return new UnitPoint3D(d_x - p.x(d_unit), d_y - p.y(d_unit), d_z - p.z(d_unit), d_unit);
	}

	/** Grows box, whose coordinates are in unit, to hold this point. */
	public void add(AABox box, Unit unit) {
		box.add(getPoint3dValue(unit));
	}

	@Override
	public boolean equals(Object obj) {
		if (!(obj instanceof UnitPoint3D))
			return false;
		UnitPoint3D p = (UnitPoint3D) obj;
		return Double.compare(d_x, p.d_x) == 0 && Double.compare(d_y, p.d_y) == 0
				&& Double.compare(d_z, p.d_z) == 0 && d_unit.equals(p.d_unit);
	}

	@Override
	public int hashCode() {
		return ((Double.hashCode(d_x) * 31 + Double.hashCode(d_y)) * 31 + Double.hashCode(d_z)) * 31
				+ d_unit.hashCode();
	}

	@Override
	public String toString() {
		return "(" + d_x + ", " + d_y + ", " + d_z + ") " + d_unit;
	}
}
