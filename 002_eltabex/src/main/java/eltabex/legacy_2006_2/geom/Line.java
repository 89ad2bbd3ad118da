package eltabex.legacy_2006_2.geom;

import javax.vecmath.Point3d;
import javax.vecmath.Vector3d;

/** A line segment drawn with a direction (e.g. a vent's normal arrow). */
public class Line extends Primitive {
	static final long serialVersionUID = 1L;

	private final Vector3d d_dir;

	public Line(Point3d p0, Point3d p1, Vector3d dir, PrimProps props) {
		super(new Point3d[] { p0, p1 }, props);
		d_dir = dir;
	}

	public Vector3d getDirection() {
		return d_dir;
	}
}
