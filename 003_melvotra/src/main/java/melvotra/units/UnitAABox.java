package melvotra.units;

import java.io.Serializable;

import javax.vecmath.Point3d;

import org.jscience.physics.units.SI;
import org.jscience.physics.units.Unit;

import melvotra.geometry.AABox;

/**
 * An axis-aligned box given by two corners with units.
 */
@SuppressWarnings("rawtypes")
public class UnitAABox implements Serializable {
	private static final long serialVersionUID = 1L;

	private final UnitPoint3D d_min, d_max;

	/** An empty box (AABox's, which holds no point), in metres. */
	public UnitAABox() {
		this(new AABox(), SI.METER);
	}

	public UnitAABox(UnitPoint3D min, UnitPoint3D max) {
		d_min = min;
		d_max = max;
	}

	public UnitAABox(AABox box, Unit unit) {
		this(new UnitPoint3D(box.getMin(), unit), new UnitPoint3D(box.getMax(), unit));
	}

	public UnitAABox(Point3d min, Point3d max, Unit unit) {
		this(new UnitPoint3D(min, unit), new UnitPoint3D(max, unit));
	}

	public UnitAABox(double minx, double miny, double minz, double maxx, double maxy, double maxz, Unit unit) {
		this(new UnitPoint3D(minx, miny, minz, unit), new UnitPoint3D(maxx, maxy, maxz, unit));
	}

	public UnitPoint3D getMin() {
		return d_min;
	}

	public UnitPoint3D getMax() {
		return d_max;
	}

	public Point3d getMin(Unit unit) {
		return d_min.getPoint3dValue(unit);
	}

	public Point3d getMax(Unit unit) {
		return d_max.getPoint3dValue(unit);
	}

	public AABox getValue(Unit unit) {
		return new AABox(getMin(unit), getMax(unit));
	}

	@Override
	public boolean equals(Object obj) {
		if (!(obj instanceof UnitAABox))
			return false;
		UnitAABox box = (UnitAABox) obj;
		return d_min.equals(box.d_min) && d_max.equals(box.d_max);
	}

	@Override
	public int hashCode() {
		return d_min.hashCode() * 31 + d_max.hashCode();
	}

	@Override
	public String toString() {
		return "[" + d_min + " - " + d_max + "]";
	}
}
