/*
 * Drives the agent straight at the goal producer's current seek point at its maximum velocity,
 * using Seek.getDesiredVel. The last nonzero, valid velocity is kept in d_lastVel, which is also
 * returned as the goal orientation and reused when a new velocity comes out zero or invalid.
 */
package inferno.sim.steering.simple;

import inferno.geom.Util;
import inferno.sim.KB;
import inferno.sim.OccAgent;
import inferno.sim.steering.IGoalProducer;
import inferno.sim.steering.ISteeringBehavior;

import java.io.Serializable;

import javax.vecmath.Vector3d;

/**
 * Steers directly toward the current seek point, without reactive steering.
 */
public class MoveToGoal implements ISteeringBehavior, Serializable {
	static final long serialVersionUID = 1L;

	private double d_arriveTol;
	private Vector3d d_lastVel = new Vector3d();

	public MoveToGoal(double maxPosTol) {
		d_arriveTol = maxPosTol;
	}

	@Override
	public Vector3d getGoalOrientation() {
		return d_lastVel;
	}

	@Override
	public Vector3d getSteeringVel(KB kb, OccAgent me, IGoalProducer goalProd) {
		// Within d_arriveTol of the seek point, with a different next seek point pending (compared
		// by reference), the previous heading is kept rather than recomputed.
		if (me.getPos().distance(goalProd.getSeekPt().p) <= d_arriveTol
				&& !(goalProd.getNextSeekPt() == goalProd.getSeekPt())
				&& d_lastVel.lengthSquared() > 0) {
			return d_lastVel;
		} else {
			Vector3d vel = Seek.getDesiredVel(goalProd.getSeekPt().p, me.getOcc().tri, me.getPos(), me.getMaxVel(kb));
			if (Util.isValid(vel) && vel.lengthSquared() > 0) {
				d_lastVel = vel;
			}
			return d_lastVel;
		}
	}

	@Override
	public String getName() {
		return "Direct Navigation, No Reactive Steering";
	}
}
