package inferno.geom;

import javax.vecmath.Point3d;

import melvotra.geometry.AABox;

/**
 * The simulator's name for melvotra's axis-aligned box, grown in place by expandTo.
 */
public class Bounds3D extends AABox {
	private static final long serialVersionUID = 1L;

	public Bounds3D(Point3d p1, Point3d p2) {
		super(p1, p2);
	}

	public Bounds3D expandTo(Point3d p) {
		add(p);
		return this;
	}

	/** Grows this to take in b; a null b (a renderer without bounds) leaves it as it is. */
	public Bounds3D expandTo(Bounds3D b) {
		if (b != null)
			add(b);
		return this;
	}
}
