package eltabex.legacy_2006_2;

import java.io.Serializable;

import javax.vecmath.Point3d;
import javax.vecmath.Tuple3d;
import javax.vecmath.Vector3d;

import org.jscience.physics.units.Unit;

import eltabex.legacy_2006_2.melvotra.scene3d.Point3D;
import eltabex.legacy_2006_2.melvotra.units.UnitDouble;

/**
 * A point whose coordinates carry units, as the 2006 model stores it.
 */
public class UnitPoint3D implements Serializable, Cloneable {
	static final long serialVersionUID = 1L;

	public UnitDouble x, y, z;

	public UnitPoint3D(UnitDouble x, UnitDouble y, UnitDouble z) {
		this.x = x;
		this.y = y;
		this.z = z;
	}

	public UnitPoint3D(double x, double y, double z, Unit unit) {
		this(new UnitDouble(x, unit), new UnitDouble(y, unit), new UnitDouble(z, unit));
	}

	public UnitPoint3D(Tuple3d p, Unit unit) {
		this(p.x, p.y, p.z, unit);
	}

	public void set(double x, double y, double z, Unit unit) {
		this.x = new UnitDouble(x, unit);
		this.y = new UnitDouble(y, unit);
		this.z = new UnitDouble(z, unit);
	}

	/** The unit of the x coordinate, which the three share unless set apart. */
	public Unit getUnit() {
		return x.getUnit();
	}

	public double x(Unit unit) { return x.getValue(unit); }
	public double y(Unit unit) { return y.getValue(unit); }
	public double z(Unit unit) { return z.getValue(unit); }

	public UnitDouble xu() { return x; }
	public UnitDouble yu() { return y; }
	public UnitDouble zu() { return z; }

	public Point3d getPoint3dValue(Unit unit) {
		return new Point3d(x(unit), y(unit), z(unit));
	}

	public Vector3d getVector3dValue(Unit unit) {
		return new Vector3d(x(unit), y(unit), z(unit));
	}

	public Point3D getValue(Unit unit) {
		return new Point3D(x(unit), y(unit), z(unit));
	}

	public Object clone() {
		return new UnitPoint3D((UnitDouble) x.clone(), (UnitDouble) y.clone(), (UnitDouble) z.clone());
	}

	public boolean equals(Object obj) {
		if (!(obj instanceof UnitPoint3D))
			return false;
		UnitPoint3D p = (UnitPoint3D) obj;
		return x.equals(p.x) && y.equals(p.y) && z.equals(p.z);
	}

	public int hashCode() {
		return (x.hashCode() * 31 + y.hashCode()) * 31 + z.hashCode();
	}

	public String toString() {
		if (x.getUnit() != null && x.getUnit().equals(y.getUnit()) && x.getUnit().equals(z.getUnit()))
			return "(" + x.getValueNoUnit() + ", " + y.getValueNoUnit() + ", " + z.getValueNoUnit() + ") " + x.getUnit();
		return "(" + x + ", " + y + ", " + z + ")";
	}
}
