package inferno.geom;

import javax.vecmath.Point3d;
import javax.vecmath.Vector3d;

/**
 * The simulator's name for melvotra's plane.
 */
public class Plane3d extends melvotra.geometry.Plane3d {
	private static final long serialVersionUID = 1L;

	public Plane3d(Vector3d normal, Point3d p) {
		super(normal, p);
	}

	public Plane3d(Point3d p1, Point3d p2, Point3d p3) {
		super(p1, p2, p3);
	}
}
