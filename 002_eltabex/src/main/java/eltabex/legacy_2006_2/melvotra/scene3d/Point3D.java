package eltabex.legacy_2006_2.melvotra.scene3d;

import java.io.Serializable;

import javax.vecmath.Vector3d;

/** A point of the 2006 render geometry. */
public class Point3D implements Serializable {
	static final long serialVersionUID = 1L;

	public double x, y, z;

	public Point3D(double x, double y, double z) {
		this.x = x;
		this.y = y;
		this.z = z;
	}

	public Vector3d getV3d() {
		return new Vector3d(x, y, z);
	}
}
