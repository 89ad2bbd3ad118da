package melvotra.units;

import java.awt.geom.Point2D;
import java.io.Serializable;

import javax.vecmath.Point2d;

import org.jscience.physics.units.Unit;

/**
 * A 2-D point whose coordinates carry units.
 */
@SuppressWarnings("rawtypes")
public class UnitPoint2D implements Serializable, Cloneable {
	private static final long serialVersionUID = 1L;

	public UnitDouble x, y;

	public UnitPoint2D(UnitDouble x, UnitDouble y) {
		this.x = x;
		this.y = y;
	}

	public UnitPoint2D(Point2d p, Unit unit) {
		this(p.x, p.y, unit);
	}

	public UnitPoint2D(double x, double y, Unit unit) {
		this(new UnitDouble(x, unit), new UnitDouble(y, unit));
	}

	public Point2D.Double getValue(Unit desiredUnit) {
		return new Point2D.Double(x.getValue(desiredUnit), y.getValue(desiredUnit));
	}

	public Point2d getP2dValue(Unit desiredUnit) {
		return new Point2d(x.getValue(desiredUnit), y.getValue(desiredUnit));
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
		if (!(obj instanceof UnitPoint2D))
			return false;
		UnitPoint2D p = (UnitPoint2D) obj;
		return x.equals(p.x) && y.equals(p.y);
	}

	@Override
	public int hashCode() {
		return x.hashCode() * 31 + y.hashCode();
	}

	/** When both coordinates have the same unit it is shown once. */
	@Override
	public String toString() {
		if (x.getUnit().equals(y.getUnit()))
			return "(" + x.getValueNoUnit() + ", " + y.getValueNoUnit() + ") " + x.getUnit();
		return "(" + x + ", " + y + ")";
	}
}
