package melvotra.geometry;

import javax.vecmath.Matrix4d;
import javax.vecmath.Point3d;
import javax.vecmath.Tuple3d;
import javax.vecmath.Vector3d;

/**
 * 3-D segment from p1 (t = 0) to p2 (t = 1). The points are kept by reference.
 */
public class LineSeg3D implements IParametric3D, Cloneable {
	private static final long serialVersionUID = 1L;

	public Point3d p1, p2;

	public LineSeg3D(Point3d p1, Point3d p2) {
		this.p1 = p1;
		this.p2 = p2;
	}

	public LineSeg3D(Tuple3d p1, Tuple3d p2) {
		this(new Point3d(p1), new Point3d(p2));
	}

	public Point3d getP1() {
		return p1;
	}

	public Point3d getP2() {
		return p2;
	}

	public Point3d get(double t) {
		return Util3D.linesegPoint(p1, p2, t);
	}

	/** p2 - p1. */
	public Vector3d getDir() {
		return Util3D.vector(p1, p2);
	}

	public Vector3d getDirN() {
		return Util3D.vectorN(p1, p2);
	}

	public Vector3d getTangent(double t) {
		return getDir();
	}

	/** Parameter of the point of the segment's line nearest p. */
	public double getT(Point3d p) {
		return Util3D.tOnLineSeg(p1, p2, p);
	}

	public double length() {
		return p1.distance(p2);
	}

	public double lengthSq() {
		return p1.distanceSquared(p2);
	}

	public LineSeg3D reverse() {
		return new LineSeg3D(p2, p1);
	}

	public LineSeg3D transform(Matrix4d xform) {
		return new LineSeg3D(Util3D.xform(xform, p1), Util3D.xform(xform, p2));
	}

	public LineSeg2D projectToPlane(Plane3d plane, Matrix4d worldToLocal) {
		return new LineSeg2D(Util3D.xform2d(worldToLocal, p1), Util3D.xform2d(worldToLocal, p2));
	}

	/** A copy with its own points. */
	@Override
	public Object clone() {
		return new LineSeg3D(new Point3d(p1), new Point3d(p2));
	}

	@Override
	public String toString() {
		return "LineSeg3D[" + p1 + " - " + p2 + "]";
	}
}
