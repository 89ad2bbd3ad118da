package inferno.sim.steering.inverse;

public class InvSteerUtil {
	/** Steering costs run from 0 (free) to 1 (blocked). */
	public static double clampCost(double cost) {
		return Math.max(0, Math.min(1, cost));
	}
}
