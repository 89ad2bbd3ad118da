package melvotra.geometry;

import javax.vecmath.Matrix4d;
import javax.vecmath.Point3d;
import javax.vecmath.Vector3d;

/**
 * The part of a curve between parameters t0 and t1, itself parametrised over [0, 1].
 * Older model files store it.
 */
public class TrimmedCurve3D implements IParametric3D {
	private static final long serialVersionUID = 1L;

	public final IParametric3D curve;
	public final double t0, t1;

	public TrimmedCurve3D(IParametric3D curve, double t0, double t1) {
		this.curve = curve;
		this.t0 = t0;
		this.t1 = t1;
	}

	public Point3d get(double t) {
		return curve.get(t0 + t * (t1 - t0));
	}

	public Vector3d getTangent(double t) {
		Vector3d v = curve.getTangent(t0 + t * (t1 - t0));
		v.scale(t1 - t0);
		return v;
	}

	public double length() {
		return Util3D.length(this);
	}

	public TrimmedCurve3D reverse() {
		return new TrimmedCurve3D(curve, t1, t0);
	}

	public TrimmedCurve3D transform(Matrix4d xform) {
		return new TrimmedCurve3D(curve.transform(xform), t0, t1);
	}

	public IParametric2D projectToPlane(Plane3d plane, Matrix4d worldToLocal) {
		final IParametric2D c = curve.projectToPlane(plane, worldToLocal);
		return new AParametric2D() {
			private static final long serialVersionUID = 1L;

			public javax.vecmath.Point2d get(double t) {
				return c.get(t0 + t * (t1 - t0));
			}

			public javax.vecmath.Vector2d getTangent(double t) {
				javax.vecmath.Vector2d v = c.getTangent(t0 + t * (t1 - t0));
				v.scale(t1 - t0);
				return v;
			}

			public IParametric2D reverse() {
				return new TrimmedCurve3D(curve, t1, t0).projectToPlane(plane, worldToLocal);
			}
		};
	}
}
