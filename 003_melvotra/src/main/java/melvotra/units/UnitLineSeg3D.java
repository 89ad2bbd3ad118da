package melvotra.units;

import java.io.Serializable;

import javax.vecmath.Matrix4d;
import javax.vecmath.Point3d;

import org.jscience.physics.units.Unit;

/**
 * A line segment between two points with units.
 */
@SuppressWarnings("rawtypes")
public class UnitLineSeg3D implements Serializable, Cloneable {
	private static final long serialVersionUID = 1L;

	private final UnitPoint3D d_p1, d_p2;

	public UnitLineSeg3D(UnitPoint3D p1, UnitPoint3D p2) {
		d_p1 = p1;
		d_p2 = p2;
	}

	public UnitLineSeg3D(Point3d p1, Point3d p2, Unit unit) {
		this(new UnitPoint3D(p1, unit), new UnitPoint3D(p2, unit));
	}

	public UnitLineSeg3D(double x1, double y1, double z1, double x2, double y2, double z2, Unit unit) {
		this(new UnitPoint3D(x1, y1, z1, unit), new UnitPoint3D(x2, y2, z2, unit));
	}

	public UnitPoint3D getP1() {
		return d_p1;
	}

	public UnitPoint3D getP2() {
		return d_p2;
	}

	public Point3d getP1(Unit unit) {
		return d_p1.getPoint3dValue(unit);
	}

	public Point3d getP2(Unit unit) {
		return d_p2.getPoint3dValue(unit);
	}

	/** Both ends transformed by xform, which works in the unit of the first end. */
	public UnitLineSeg3D transform(Matrix4d xform) {
		Unit unit = d_p1.getUnit();
		Point3d p1 = getP1(unit), p2 = getP2(unit);
		xform.transform(p1);
		xform.transform(p2);
		return new UnitLineSeg3D(p1, p2, unit);
	}

	@Override
	public Object clone() {
		try {
			return super.clone();
		} catch (CloneNotSupportedException e) {
			throw new InternalError(e);
		}
	}

	@Override
	public boolean equals(Object obj) {
		if (!(obj instanceof UnitLineSeg3D))
			return false;
		UnitLineSeg3D seg = (UnitLineSeg3D) obj;
		return d_p1.equals(seg.d_p1) && d_p2.equals(seg.d_p2);
	}

	@Override
	public int hashCode() {
		return d_p1.hashCode() * 31 + d_p2.hashCode();
	}

	@Override
	public String toString() {
		return "[" + d_p1 + " - " + d_p2 + "]";
	}
}
