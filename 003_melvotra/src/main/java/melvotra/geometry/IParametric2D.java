package melvotra.geometry;

import java.io.Serializable;

import javax.vecmath.Point2d;
import javax.vecmath.Vector2d;

/**
 * 2-D curve over t in [0, 1].
 */
public interface IParametric2D extends Serializable {
	Point2d get(double t);

	/** Derivative with respect to t. */
	Vector2d getTangent(double t);

	double length();

	IParametric2D reverse();
}
