/*
 * Small stand-in for the DXF library the code was written against: a direction in 3-D space.
 */
package de.caff.trafo;

public class Vector3D {
	public double x, y, z;

	public Vector3D(double x, double y, double z) {
		this.x = x;
		this.y = y;
		this.z = z;
	}

	public Vector3D(Vector3D v) {
		this(v.x, v.y, v.z);
	}

	public double length() {
		return Math.sqrt(x * x + y * y + z * z);
	}

	/** Scales this vector to length 1, in place. */
	public void normalize() {
		double len = length();
		x /= len;
		y /= len;
		z /= len;
	}
}
