/*
 * Small stand-in for the DXF library the code was written against: an affine transformation in 3-D,
 * kept as a 4x4 matrix in row-major order that is applied to column vectors.
 */
package de.caff.trafo;

public class Transformation3D {
	private final double[] d_m;

	/** The unity transformation. */
	public Transformation3D() {
		this(1, 0, 0, 0, 0, 1, 0, 0, 0, 0, 1, 0, 0, 0, 0, 1);
	}

	/** A transformation from its 16 matrix components, row by row. */
	public Transformation3D(double... m) {
		d_m = m.clone();
	}

	/** The product first x second: a point is transformed by second, then by first. */
	public Transformation3D(Transformation3D first, Transformation3D second) {
		d_m = new double[16];
		for (int r = 0; r < 4; r++)
			for (int c = 0; c < 4; c++)
				for (int k = 0; k < 4; k++)
					d_m[r * 4 + c] += first.d_m[r * 4 + k] * second.d_m[k * 4 + c];
	}

	public Transformation3D getInverse() {
		double[] a = d_m.clone();
		double[] inv = new Transformation3D().d_m;
		for (int c = 0; c < 4; c++) {
			int pivot = c;
			for (int r = c + 1; r < 4; r++)
				if (Math.abs(a[r * 4 + c]) > Math.abs(a[pivot * 4 + c]))
					pivot = r;
			swapRows(a, c, pivot);
			swapRows(inv, c, pivot);
			double p = a[c * 4 + c];
			for (int k = 0; k < 4; k++) {
				a[c * 4 + k] /= p;
				inv[c * 4 + k] /= p;
			}
			for (int r = 0; r < 4; r++) {
				double f = a[r * 4 + c];
				if (r == c || f == 0)
					continue;
				for (int k = 0; k < 4; k++) {
					a[r * 4 + k] -= f * a[c * 4 + k];
					inv[r * 4 + k] -= f * inv[c * 4 + k];
				}
			}
		}
		return new Transformation3D(inv);
	}

	private static void swapRows(double[] m, int r1, int r2) {
		for (int k = 0; k < 4; k++) {
			double t = m[r1 * 4 + k];
			m[r1 * 4 + k] = m[r2 * 4 + k];
			m[r2 * 4 + k] = t;
		}
	}

	/** Transforms the point in place. */
	public void transform(Point3D p) {
		double x = p.x, y = p.y, z = p.z;
		p.x = d_m[0] * x + d_m[1] * y + d_m[2] * z + d_m[3];
		p.y = d_m[4] * x + d_m[5] * y + d_m[6] * z + d_m[7];
		p.z = d_m[8] * x + d_m[9] * y + d_m[10] * z + d_m[11];
	}

	/** Transforms the vector in place; the translation does not apply to it. */
	public void transform(Vector3D v) {
		double x = v.x, y = v.y, z = v.z;
		v.x = d_m[0] * x + d_m[1] * y + d_m[2] * z;
		v.y = d_m[4] * x + d_m[5] * y + d_m[6] * z;
		v.z = d_m[8] * x + d_m[9] * y + d_m[10] * z;
	}

	/** The 16 matrix components, row by row. */
	public double[] getComponents() {
		return d_m.clone();
	}
}
