package melvotra.geometry;

import javax.vecmath.Matrix4d;
import javax.vecmath.Point2d;
import javax.vecmath.Point3d;
import javax.vecmath.Vector3d;

/**
 * 3-D Bezier curve given by its control points (Quadratic: 3, Cubic: 4).
 */
public abstract class Spline3D implements IParametric3D {
	private static final long serialVersionUID = 1L;

	public final Point3d[] pts;

	protected Spline3D(Point3d... pts) {
		this.pts = pts;
	}

	protected abstract Spline3D make(Point3d[] p);

	public Point3d get(double t) {
		Point3d[] p = new Point3d[pts.length];
		for (int i = 0; i < p.length; i++)
			p[i] = new Point3d(pts[i]);
		for (int n = p.length - 1; n > 0; n--)
			for (int i = 0; i < n; i++)
				p[i].interpolate(p[i + 1], t);
		return p[0];
	}

	public Vector3d getTangent(double t) {
		int n = pts.length - 1;
		Point3d[] d = new Point3d[n];
		for (int i = 0; i < n; i++)
			d[i] = new Point3d((pts[i + 1].x - pts[i].x) * n, (pts[i + 1].y - pts[i].y) * n, (pts[i + 1].z - pts[i].z) * n);
		for (int k = n - 1; k > 0; k--)
			for (int i = 0; i < k; i++)
				d[i].interpolate(d[i + 1], t);
		return new Vector3d(d[0]);
	}

	public double length() {
		return Util3D.length(this);
	}

	public Spline3D reverse() {
		Point3d[] p = new Point3d[pts.length];
		for (int i = 0; i < p.length; i++)
			p[i] = pts[p.length - 1 - i];
		return make(p);
	}

	public Spline3D transform(Matrix4d xform) {
		Point3d[] p = new Point3d[pts.length];
		for (int i = 0; i < p.length; i++)
			p[i] = Util3D.xform(xform, pts[i]);
		return make(p);
	}

	public Spline2D projectToPlane(Plane3d plane, Matrix4d worldToLocal) {
		Point2d[] p = new Point2d[pts.length];
		for (int i = 0; i < p.length; i++)
			p[i] = Util3D.xform2d(worldToLocal, pts[i]);
		return p.length == 3 ? new Spline2D.Quadratic(p[0], p[1], p[2]) : new Spline2D.Cubic(p[0], p[1], p[2], p[3]);
	}

	public static class Quadratic extends Spline3D {
		private static final long serialVersionUID = 1L;

		public Quadratic(Point3d p0, Point3d p1, Point3d p2) {
			super(p0, p1, p2);
		}

		protected Spline3D make(Point3d[] p) {
			return new Quadratic(p[0], p[1], p[2]);
		}
	}

	public static class Cubic extends Spline3D {
		private static final long serialVersionUID = 1L;

		public Cubic(Point3d p0, Point3d p1, Point3d p2, Point3d p3) {
			super(p0, p1, p2, p3);
		}

		protected Spline3D make(Point3d[] p) {
			return new Cubic(p[0], p[1], p[2], p[3]);
		}
	}
}
