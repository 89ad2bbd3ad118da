package melvotra.geometry;

import java.io.Serializable;

import javax.vecmath.Point3d;

/**
 * Sphere about center with the given radius.
 */
public class BoundingSphere implements Serializable {
	private static final long serialVersionUID = 1L;

	public final Point3d center = new Point3d();
	public double radius;

	public BoundingSphere() {
	}

	public BoundingSphere(Point3d center, double radius) {
		set(center, radius);
	}

	public void set(Point3d center, double radius) {
		this.center.set(center);
		this.radius = radius;
	}

	/** 0 when the box lies within the sphere, 2 when apart, else 1. */
	public int contains(AABox box) {
		return Inter3D.sphereContainsAABB(center, radius * radius, box.min, box.max);
	}
}
