package inferno.sim.steering;

import inferno.sim.KB;
import inferno.sim.OccAgent;

import javax.vecmath.Vector3d;

/**
 * 	Interface for steering behaviors, which compute a steering velocity
 * towards the targets produced by a goal producer.
 */
public interface ISteeringBehavior {
	
	/**
	 * Computes the velocity the agent should take this timestep, steering towards the seek points
	 * supplied by prod.
	 */
	public Vector3d getSteeringVel (KB kb, OccAgent agent, IGoalProducer prod);
	
	/**
	 * 	Return the goal orientation computed by the steering behavior.
	 * @exception UnsupportedOperationException if no goal orientation is specified.
	 */
	public Vector3d getGoalOrientation () throws UnsupportedOperationException;

	/**
	 * 	Return the name of this steering behavior.
	 */
	public String getName ();
}
