/*
 * Small stand-in for the DXF library the code was written against: an axis-aligned box around
 * points; both corners are null while no point was added.
 */
package de.caff.geom;

import de.caff.trafo.Point3D;

public class BoundingBox {
	private Point3D d_min;
	private Point3D d_max;

	public void add(Point3D p) {
		if (d_min == null) {
			d_min = new Point3D(p);
			d_max = new Point3D(p);
			return;
		}
		d_min.x = Math.min(d_min.x, p.x);
		d_min.y = Math.min(d_min.y, p.y);
		d_min.z = Math.min(d_min.z, p.z);
		d_max.x = Math.max(d_max.x, p.x);
		d_max.y = Math.max(d_max.y, p.y);
		d_max.z = Math.max(d_max.z, p.z);
	}

	public Point3D getMinimalCorner() {
		return d_min;
	}

	public Point3D getMaximalCorner() {
		return d_max;
	}

	/** Radius of the sphere around the box: half its diagonal, 0 for an empty box. */
	public double getSphereRadius() {
		if (d_min == null)
			return 0;
		double dx = d_max.x - d_min.x, dy = d_max.y - d_min.y, dz = d_max.z - d_min.z;
		return Math.sqrt(dx * dx + dy * dy + dz * dz) / 2;
	}

	@Override
	public String toString() {
		return "BoundingBox[" + d_min + " - " + d_max + "]";
	}
}
