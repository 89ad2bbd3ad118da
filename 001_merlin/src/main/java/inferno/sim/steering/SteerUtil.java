/*
 * Predicts the space an occupant will sweep as it moves. getPredFrus builds an eight-corner box
 * from a cross-section at the current position, 2 × radius wide across the heading and occ.height
 * tall, pushed forward along the heading. The other helpers give travel distance, a point ahead,
 * and the unit velocity.
 */
package inferno.sim.steering;

import inferno.data2.Occupant;
import inferno.geom.Inter;
import inferno.sim.OccAgent;

import javax.vecmath.Point3d;
import javax.vecmath.Vector3d;

import melvotra.geometry.Box3d;

/**
 * 	Helper methods useful in doing steering.
 */
public class SteerUtil {

	private static final Vector3d ZDIR = new Vector3d(0,0,1);
	
	public static Box3d getPredFrus (OccAgent occAgent, double time, boolean direct) {
		Vector3d velDir = Inter.normalize(occAgent.getVel());
		return getPredFrus (occAgent, velDir, time, direct);
	}
	
	public static Box3d getPredFrus (
			OccAgent occAgent, Vector3d vec, double time, boolean direct) {
		return getPredFrus(occAgent.getOcc(), occAgent.getPos(), vec, time, direct);
	}
	
	public static Box3d getPredFrus (
			Occupant occ, Point3d pos, Vector3d vec, double time, boolean direct) {
		Box3d frust;
		Vector3d axis = new Vector3d(vec);
		double rad = occ.radius;
		// Side offset is horizontal, perpendicular to the heading and radius long; heading (1,0,0)
		// gives (0,-r,0).
		Vector3d side = Inter.scaleEq (Inter.normalizeEq (Inter.cross(axis, ZDIR)), rad);
		Vector3d height = new Vector3d (0,0,occ.height);
		// With direct, time is read as a distance, otherwise speed times time; box length is this
		// times vec's length.
		double dist = direct ? time : getPredDistance(occ, time);
		axis.scale (dist);

		// these are at the agent position
		Point3d p0 = new Point3d();
		p0.sub (pos, side);
		Point3d p1 = new Point3d();
		p1.add (pos, side);
		Point3d p4 = new Point3d();
		p4.add (p1, height);
		Point3d p7 = new Point3d();
		p7.add (p0, height);
		
		// these are out a distance
		Point3d p2 = new Point3d();
		p2.add (p0, axis);
		Point3d p3 = new Point3d();
		p3.add (p1, axis);
		Point3d p5 = new Point3d();
		p5.add (p4, axis);
		Point3d p6 = new Point3d();
		p6.add (p7, axis);
		
		frust = new Box3d (p0,p1,p4,p7,p2,p3,p5,p6);
		return frust;
	}

	public static double getPredDistance(Occupant occ, double time) {
		double vel = occ.vel.length();
		// Speed 2 over time 1.5 gives 3.
		double dist = vel*time;
		return dist;
	}

	public static Point3d getPredPoint(OccAgent agent, double t) {
		Vector3d vel = new Vector3d(agent.getVel());
		vel.normalize();
		// Since velocity is unit length, t acts as a distance.
		vel.scale (t);
		return (Inter.add(agent.getPos(), vel));
	}
	
	public static Vector3d getPredVec (OccAgent agent) {
		Vector3d vel = new Vector3d(agent.getVel());
		vel.normalize();
		return vel;
	}
}
