package teltaria;

/**
 * A point of the loaded fire model. The loader hands each distinct point on once, so callers
 * may key on identity.
 */
public class PyroPoint3d {
	public final double x;
	public final double y;
	public final double z;

	public PyroPoint3d(double x, double y, double z) {
		this.x = x;
		this.y = y;
		this.z = z;
	}
}
