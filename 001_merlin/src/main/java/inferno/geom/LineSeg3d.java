package inferno.geom;

import javax.vecmath.Point3d;

import melvotra.geometry.LineSeg3D;

/**
 * The simulator's name for melvotra's 3-D segment.
 */
public class LineSeg3d extends LineSeg3D {
	private static final long serialVersionUID = 1L;

	public LineSeg3d(Point3d p1, Point3d p2) {
		super(p1, p2);
	}
}
