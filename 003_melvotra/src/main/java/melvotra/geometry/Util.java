package melvotra.geometry;

import java.util.Arrays;
import java.util.Collection;

import javax.vecmath.AxisAngle4d;
import javax.vecmath.Matrix4d;
import javax.vecmath.Point3d;
import javax.vecmath.Vector3d;

import melvotra.scene3d.nativebuffered.View;

/**
 * Matrices, plane frames, parameter clamping and units.
 */
public class Util {

	public static double feetToMeters(double feet) {
		return feet * 0.3048;
	}

	public static double inchesToMeters(double inches) {
		return inches * 0.0254;
	}

	/** True when min - eps <= val <= max + eps. */
	public static boolean checkRange(double min, double max, double val, double eps) {
		return val >= min - eps && val <= max + eps;
	}

	public static double clampT(double t, double min, double max) {
		return t < min ? min : (t > max ? max : t);
	}

	/** t clamped to [min, max] when it lies within eps of that range, else NaN. */
	public static double clampTIfValid(double t, double min, double max, double eps) {
		return checkRange(min, max, t, eps) ? clampT(t, min, max) : Double.NaN;
	}

	/** Clamps every t in place when all lie within eps of [min, max]; false (unchanged) otherwise. */
	public static boolean clampTIfValid(double[] ts, double min, double max, double eps) {
		for (double t : ts)
			if (!checkRange(min, max, t, eps))
				return false;
		clampTs(ts, min, max);
		return true;
	}

	public static void clampTs(double[] ts, double min, double max) {
		for (int i = 0; i < ts.length; i++)
			ts[i] = clampT(ts[i], min, max);
	}

	/** Sorts the values in place, smallest first, and returns the array. */
	public static double[] rectify(double[] vals) {
		Arrays.sort(vals);
		return vals;
	}

	/** 0, 1 or 2 for the axis x, y or z nearest the vector's direction. */
	public static int getClosestAxis(Vector3d v) {
		return Util3D.getClosestAxis(v);
	}

	/** Of the points, the one nearest p on screen within tol pixels, or null. Null points are skipped. */
	public static Point3d getClosestPoint(View view, Point3d p, double tol, Collection<Point3d> points) {
		Point3d ps = view.worldToScreen(p);
		Point3d best = null;
		double bestDist = tol;
		for (Point3d pt : points) {
			if (pt == null)
				continue;
			Point3d s = view.worldToScreen(pt);
			double d = Math.hypot(s.x - ps.x, s.y - ps.y);
			if (d <= bestDist) {
				bestDist = d;
				best = pt;
			}
		}
		return best;
	}

	public static Point3d getClosestPoint(View view, Point3d p, double tol, Point3d... points) {
		return getClosestPoint(view, p, tol, Arrays.asList(points));
	}

	public static Matrix4d translateMat(double x, double y, double z) {
		Matrix4d m = new Matrix4d();
		m.setIdentity();
		m.setTranslation(new Vector3d(x, y, z));
		return m;
	}

	public static Matrix4d scaleMat(double x, double y, double z) {
		Matrix4d m = new Matrix4d();
		m.setIdentity();
		m.m00 = x;
		m.m11 = y;
		m.m22 = z;
		return m;
	}

	/** Rotation by angle (radians) about the axis (x, y, z) through the origin. */
	public static Matrix4d rotMat(double x, double y, double z, double angle) {
		Matrix4d m = new Matrix4d();
		m.setIdentity();
		m.setRotation(new AxisAngle4d(x, y, z, angle));
		return m;
	}

	/** Reflection in the plane a*x + b*y + c*z + d = 0. */
	public static Matrix4d mirrorMat(double a, double b, double c, double d) {
		Plane3d p = new Plane3d(a, b, c, d);
		double[] n = { p.x, p.y, p.z };
		Matrix4d m = new Matrix4d();
		m.setIdentity();
		for (int i = 0; i < 3; i++) {
			for (int j = 0; j < 3; j++)
				m.setElement(i, j, (i == j ? 1 : 0) - 2 * n[i] * n[j]);
			m.setElement(i, 3, -2 * p.w * n[i]);
		}
		return m;
	}

	/**
	 * Frame of the plane: local z is the normal, the local origin the plane's point nearest the world
	 * origin, and local x is horizontal (world x for horizontal planes).
	 */
	public static Matrix4d getLocalToWorldXform(Plane3d plane) {
		Vector3d n = plane.getNormal();
		Vector3d x;
		if (Math.abs(n.z) > 1 - 1e-9)
			x = new Vector3d(1, 0, 0);
		else
			x = Util3D.normalize(Util3D.cross(GeomConstants.VEC3D_ZPOS, n));
		Vector3d y = Util3D.cross(n, x);
		y.normalize();
		x = Util3D.cross(y, n);
		x.normalize();
		Matrix4d m = new Matrix4d(x.x, y.x, n.x, -plane.w * n.x, x.y, y.y, n.y, -plane.w * n.y, x.z, y.z, n.z,
				-plane.w * n.z, 0, 0, 0, 1);
		return m;
	}

	public static Matrix4d getWorldToLocalXform(Plane3d plane) {
		Matrix4d m = getLocalToWorldXform(plane);
		m.invert();
		return m;
	}

	/** The local z = 0 plane of a frame, in world space. */
	public static Plane3d getPlane(Matrix4d localToWorld) {
		Point3d o = new Point3d();
		localToWorld.transform(o);
		Vector3d n = new Vector3d(localToWorld.m02, localToWorld.m12, localToWorld.m22);
		Vector3d x = new Vector3d(localToWorld.m00, localToWorld.m10, localToWorld.m20);
		Vector3d y = new Vector3d(localToWorld.m01, localToWorld.m11, localToWorld.m21);
		Vector3d c = Util3D.cross(x, y);
		if (c.lengthSquared() > 0)
			n = c;
		return new Plane3d(n, o);
	}
}
