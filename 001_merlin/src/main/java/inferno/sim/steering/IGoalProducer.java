package inferno.sim.steering;

import inferno.data2.TriPoint;
import inferno.sim.KB;
import inferno.sim.OccAgent;
import inferno.sim.path.Path;

/**
 * 	For movement, each timestep we calculate a new velocity (via some steering behavior),
 * which is then integrated to get an updated position. For some steering behaviors we
 * need to produce "seek points" that are targets for the steering behavior to steer
 * towards.  The class producing these seek points is the goal producer.  The next seek
 * point is an optional part of the goal producer, but useful in some cases.
 */
public interface IGoalProducer {
	/**
	 * Current target for the steering behavior to steer towards. PathFollow returns null here when
	 * it has no seek.
	 */
	public TriPoint getSeekPt ();
	public TriPoint getNextSeekPt ();
	/**
	 * Prepares or refreshes the path for the agent; false means no path could be produced.
	 */
	public boolean planPath (KB kb, OccAgent agent);
	/**
	 * 	If we are creating a path, return it to the caller.
	 */
	public Path getPath ();
}
