package inferno.sim.steering.weighted;

import inferno.data2.IProps;
import inferno.data2.Occupant;
import inferno.data2.Tri;
import inferno.geom.Plane3d;
import inferno.sim.KB;
import inferno.sim.OccAgent;
import inferno.sim.steering.SteerUtil;

import java.util.ArrayList;
import java.util.List;

import javax.vecmath.Point3d;
import javax.vecmath.Vector3d;

import melvotra.geometry.BoundingSphere;
import melvotra.geometry.Box3d;

/**
 * Used to model the separation force experienced by an agent.
 */
public class Separation {

	/** predictive lookahead time in seconds */
	private static final double LOOKAHEAD = 1.0;

	/** debug key for whether the frustum is intersected */
	public static final String DBG_SEP_IS_INTERSECTED = "Sep_Is_Intersected";

	/** debug key for the frustum */
	public static final String DBG_SEP_LOOK_FRUSTUM = "Sep_Look_Frustum";

	/** debug key for force */
	public static final String DBG_SEP_FORCE = "Sep_Force";

	/**
	 * Helper method to return the occupants we are potentially interested in.
	 * Looks within half of the full predicted distance lookahead.
	 * 
	 * @param kb
	 *            the knowledge base
	 * @param agent
	 *            the agent
	 * @return list of potential occs
	 */
	private static List<Occupant> getPotOccs(KB kb, OccAgent agent) {
		// get the predicted distance
		Vector3d pivDir = SteerUtil.getPredVec(agent);
		// The search center is offset by half this distance along pivDir, and the search radius is
		// the full distance. For example, a distance of 2 gives a center 1 unit along pivDir and a
		// radius of 2.
		double distance = SteerUtil.getPredDistance(agent.getOcc(), LOOKAHEAD);
		// offset the search center by half the predicted distance
		pivDir.scale(0.5 * distance);

		// get the center
		Point3d center = new Point3d(agent.getPos());
		center.add(pivDir);

		// get neighboring occupants who are within this distance
		List<OccAgent> agentList = kb.occsNear(center, distance);

		// remove dead agents, convert to occ list
		List<Occupant> potOccList = new ArrayList<Occupant>(agentList.size());
		for (OccAgent a : agentList) {
			if (!a.isDone()) {
				potOccList.add(a.getOcc());
			}
		}
		return potOccList;
	}

	/**
	 * Returns the directional plane, used to compute force direction
	 * 
	 * @param kb
	 *            the knowledge base
	 * @param agent
	 *            the agent
	 * @return a plane perpendicular to the tri, containing the agent
	 */
	private static Plane3d getDirPlane(KB kb, OccAgent agent) {
		// get the velocity and the occ's tri
		Vector3d vel = new Vector3d(agent.getVel());
		Tri tri = agent.getOcc().tri;

		// compute vector perpendicular to both plane and motion
		Vector3d dir = new Vector3d();
		dir.cross(tri.getNormal(), vel);
		dir.normalize();
		return new Plane3d(dir, agent.getPos());
	}

	/**
	 * Helper method to compute the steering force to avoid intersection with a
	 * set of neigbhoring Occs.
	 * 
	 * @param kb
	 *            the knowledge base
	 * @param agent
	 *            the agent
	 * @return the linear force to perform separation
	 */
	public static Vector3d steerToSeparate(KB kb, OccAgent agent) {
		IProps props = kb.getProps();
		Occupant occ = agent.getOcc();

		// get the forward vector
		Vector3d force = new Vector3d(agent.getVel());
		// A zero velocity returns zero force early. getDirPlane crosses the normal with the
		// velocity and could not normalize a zero result.
		if (force.length() == 0) {
			props.setDbg(occ, DBG_SEP_FORCE, new Vector3d(0.0, 0.0, 0.0));
			return new Vector3d(0.0, 0.0, 0.0);
		} else {
			Point3d pivPos = agent.getPos();

			// get the prediction frustum
			Box3d frustum = SteerUtil.getPredFrus(agent, LOOKAHEAD, false);
			props.setDbg(occ, DBG_SEP_LOOK_FRUSTUM, frustum);

			// get the potentially intersecting occs
			List<Occupant> potOccList = getPotOccs(kb, agent);

			// get the frustum intersections with these occs
			BoundingSphere occ_bs = new BoundingSphere();
			double bestDistance = Double.MAX_VALUE;
			BoundingSphere nearestIntersection = null;
			props.setDbg(occ, DBG_SEP_IS_INTERSECTED, Boolean.FALSE);
			for (Occupant cur : potOccList) {
				if (cur == occ) {
					continue;
				}
				// get the bounding sphere
				Point3d centerPos = cur.loc;
				double radius = cur.radius;
				Tri tri = cur.tri;
				Vector3d nor = new Vector3d(tri.getNormal());
				nor.normalize();
				nor.scale(radius);
				// The sphere center is raised by one radius along the triangle normal so the
				// sphere rests on the floor at cur.loc.
				Point3d pivPos_copy = new Point3d(centerPos);
				pivPos_copy.add(nor);
				occ_bs.set(pivPos_copy, radius);

				// find those frustum parts which intersect the potOcc
				if (frustum.containsAtLeastPart(occ_bs)) {
					props.setDbg(occ, DBG_SEP_IS_INTERSECTED, Boolean.TRUE);
					// find the distance to the occ center, less its radius
					Vector3d relPos = new Vector3d();
					relPos.sub(centerPos, pivPos);
					// This is |rel|² − r², not (|rel| − r)², e.g. 3 and 0.5 give 8.75. It goes
					// negative when the agent is within radius of the floor point.
					double distanceSquared = relPos.lengthSquared() - radius * radius;

					// update the min distance so far
					if (distanceSquared < bestDistance) {
						bestDistance = distanceSquared;
						// keep a separate sphere, occ_bs is reused by later occs
						nearestIntersection = new BoundingSphere();
						nearestIntersection.set(pivPos_copy, radius);
					}
				}
			}

			// update the repulsive force
			if (nearestIntersection != null) {
				Plane3d dirPlane = getDirPlane(kb, agent);

				// signed distance of this occ from the direction plane, if 0
				// let force be zero
				double distance = dirPlane.dot(nearestIntersection.center);
				if (distance == 0) {
					force = new Vector3d(0.0, 0.0, 0.0);
				} else {
					Vector3d sepForce = new Vector3d();
					// The force points to the opposite side and always has magnitude maxForce,
					// however near the occ is.
					sepForce.scale(-distance, dirPlane.getNormal());
					sepForce.normalize();
					sepForce.scale(agent.getMaxForce(kb));
					force = sepForce;
				}
			} else {
				force = new Vector3d(0.0, 0.0, 0.0);
			}

			props.setDbg(occ, DBG_SEP_FORCE, force);
			return force;
		}
	}
}
