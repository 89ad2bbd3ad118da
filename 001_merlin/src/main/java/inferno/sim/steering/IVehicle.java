package inferno.sim.steering;

import inferno.sim.KB;

import javax.vecmath.Point3d;
import javax.vecmath.Vector3d;

/**
 * 	A vehicle as understood by movement code.
 */
public interface IVehicle {
	public double getMass ();
	/**
	 * 	Get the maximum force the physical body can apply.
	 */
	public double getMaxForce (KB kb);
	/**
	 * Maximum speed; like the force limit, it is looked up through the knowledge base.
	 */
	public double getMaxVel (KB kb);
	public double getRadius ();
	public Vector3d getDirFacing ();
	public Vector3d getVel ();
	public Point3d getPos ();
}
