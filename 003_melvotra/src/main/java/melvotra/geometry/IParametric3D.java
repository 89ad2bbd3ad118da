package melvotra.geometry;

import java.io.Serializable;

import javax.vecmath.Matrix4d;
import javax.vecmath.Point3d;
import javax.vecmath.Vector3d;

/**
 * 3-D curve over t in [0, 1].
 */
public interface IParametric3D extends Serializable {
	Point3d get(double t);

	/** Derivative with respect to t. */
	Vector3d getTangent(double t);

	double length();

	IParametric3D reverse();

	IParametric3D transform(Matrix4d xform);

	/** The curve carried into the plane's frame by worldToLocal, dropping z. */
	IParametric2D projectToPlane(Plane3d plane, Matrix4d worldToLocal);
}
