package eltabex.legacy_2006_2.geom;

import javax.vecmath.Point3d;

public class Triangle extends Primitive {
	static final long serialVersionUID = 1L;

	public Triangle(Point3d p0, Point3d p1, Point3d p2, PrimProps props) {
		super(new Point3d[] { p0, p1, p2 }, props);
	}
}
