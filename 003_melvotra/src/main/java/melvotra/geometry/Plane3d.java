package melvotra.geometry;

import java.io.Serializable;
import java.util.Arrays;

import javax.vecmath.Matrix4d;
import javax.vecmath.Point3d;
import javax.vecmath.Vector3d;

/**
 * Plane x*px + y*py + z*pz + w = 0 with unit normal (x, y, z); dot gives the signed distance.
 */
public class Plane3d implements Serializable {
	private static final long serialVersionUID = 1L;

	public double x, y, z, w;

	public Plane3d(double x, double y, double z, double w) {
		this.x = x;
		this.y = y;
		this.z = z;
		this.w = w;
		normalize();
	}

	public Plane3d(Plane3d p) {
		this(p.x, p.y, p.z, p.w);
	}

	public Plane3d(Vector3d normal, Point3d p) {
		this(normal.x, normal.y, normal.z, -(normal.x * p.x + normal.y * p.y + normal.z * p.z));
	}

	public Plane3d(Point3d p1, Point3d p2, Point3d p3) {
		this(new Point3d[] { p1, p2, p3 });
	}

	/** Plane of a polygon, its normal by Newell's rule (counter-clockwise points face the normal). */
	public Plane3d(Point3d[] pts) {
		this(Util3D.newellNormal(Arrays.asList(pts)), Util3D.centroid(Arrays.asList(pts)));
	}

	/** The w of the plane with the given normal through p. */
	public static double calcD(Vector3d normal, Point3d p) {
		return -normal.dot(new Vector3d(p));
	}

	private void normalize() {
		double len = Math.sqrt(x * x + y * y + z * z);
		if (len > 0 && len != 1) {
			x /= len;
			y /= len;
			z /= len;
			w /= len;
		}
	}

	public boolean isValid() {
		return x * x + y * y + z * z > 0 && !Double.isNaN(w) && !Double.isInfinite(w);
	}

	public Vector3d getNormal() {
		return new Vector3d(x, y, z);
	}

	public double dot(Point3d p) {
		return x * p.x + y * p.y + z * p.z + w;
	}

	public double dot(double px, double py, double pz) {
		return x * px + y * py + z * pz + w;
	}

	/** Unsigned distance of p from the plane. */
	public double distance(Point3d p) {
		return Math.abs(dot(p));
	}

	/** The plane facing the other way, as a new plane. */
	public Plane3d negate() {
		return new Plane3d(-x, -y, -z, -w);
	}

	public boolean epsilonEquals(Plane3d p, double eps) {
		return Math.abs(p.x - x) <= eps && Math.abs(p.y - y) <= eps && Math.abs(p.z - z) <= eps && Math.abs(p.w - w) <= eps;
	}

	public Point3d projectOntoPlane(Point3d p) {
		return project(p);
	}

	public Point3d project(Point3d p) {
		Point3d out = new Point3d();
		project(p, out);
		return out;
	}

	/** Foot of the perpendicular from p, written to out. */
	public void project(Point3d p, Point3d out) {
		double d = dot(p);
		out.set(p.x - d * x, p.y - d * y, p.z - d * z);
	}

	/** This plane carried by the transform, as a new plane. */
	public Plane3d transformBy(Matrix4d xform) {
		Point3d p = new Point3d(-w * x, -w * y, -w * z);
		xform.transform(p);
		Matrix4d nx = new Matrix4d(xform);
		nx.invert();
		nx.transpose();
		Vector3d n = getNormal();
		nx.transform(n);
		return new Plane3d(n, p);
	}

	@Override
	public boolean equals(Object o) {
		return o instanceof Plane3d && ((Plane3d) o).x == x && ((Plane3d) o).y == y && ((Plane3d) o).z == z && ((Plane3d) o).w == w;
	}

	@Override
	public int hashCode() {
		return Double.hashCode(x + 0.0) + 31 * Double.hashCode(y + 0.0) + 961 * Double.hashCode(z + 0.0) + 29791 * Double.hashCode(w + 0.0);
	}

	@Override
	public String toString() {
		return "Plane3d(" + x + ", " + y + ", " + z + ", " + w + ")";
	}
}
