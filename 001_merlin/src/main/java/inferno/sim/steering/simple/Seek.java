/*
 * Static helpers that test arrival within a tolerance and build a velocity toward a seek point.
 */
package inferno.sim.steering.simple;

import inferno.data2.Tri;
import inferno.geom.Util;

import javax.vecmath.Point3d;
import javax.vecmath.Vector3d;

import melvotra.geometry.Util3D;

public class Seek {
	public static boolean atGoal(Point3d position, Point3d goal, double minPosTol_m) {
		double distanceToGoal_m = position.distance(goal);
		return (distanceToGoal_m <= minPosTol_m);
	}

	public static Vector3d getDesiredVel(Point3d seekPt, Tri startTri, Point3d startPos, double maxVel_m_per_s) {
		Vector3d vel = Util3D.vector(startPos, seekPt);
		// If the start is within 1e-3 m of the seek point (squared length below 1e-6), a zero
		// vector is returned instead of normalizing a near-zero vector. MoveToGoal then keeps its
		// previous velocity.
		if (vel.lengthSquared() < 1e-6) {
			return new Vector3d();
		}
		vel.normalize();
		vel.scale(maxVel_m_per_s);
		// TODO remove projection and assertion if unnecessary
		Util.projectAlongZEq(startTri.plane, vel);
		assert Util.isValid(vel);
		return vel;
	}
}
