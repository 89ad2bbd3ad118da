package eltabex.legacy_2006_2.geom;

import javax.vecmath.Point3d;
import javax.vecmath.Vector3d;

/** A four-cornered planar polygon; its corners wind counter-clockwise about the normal. */
public class Quad extends Primitive {
	static final long serialVersionUID = 1L;

	public Quad(Point3d p0, Point3d p1, Point3d p2, Point3d p3, PrimProps props) {
		super(new Point3d[] { p0, p1, p2, p3 }, props);
	}

	/** The unit normal (p1 - p0) x (p2 - p1). */
	public Vector3d getNormal() {
		Vector3d a = new Vector3d(), b = new Vector3d(), n = new Vector3d();
		a.sub(d_points[1], d_points[0]);
		b.sub(d_points[2], d_points[1]);
		n.cross(a, b);
		n.normalize();
		return n;
	}
}
