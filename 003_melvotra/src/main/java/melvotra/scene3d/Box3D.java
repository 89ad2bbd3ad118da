package melvotra.scene3d;

import javax.vecmath.Point3d;

/**
 * An axis-aligned box given by two opposite corners.
 */
public class Box3D
{
	public final Point3d min;
	public final Point3d max;

	public Box3D(double x1, double y1, double z1, double x2, double y2, double z2)
	{
		min = new Point3d(x1, y1, z1);
		max = new Point3d(x2, y2, z2);
	}
}
