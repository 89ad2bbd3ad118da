/*
 * Holds one shared constant whose initial value is negative infinity.
 */
package inferno.sim;

public class DTUtil {
	public static final double DTMOD_INIT = Double.NEGATIVE_INFINITY;

}
