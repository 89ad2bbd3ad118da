package melvotra.scene3d;

import javax.vecmath.Tuple2d;
import javax.vecmath.Tuple3d;

/**
 * Orders two corners in place so that each coordinate of min is at most that of max.
 */
public class Rectifier
{
	public static void rectify(Tuple3d min, Tuple3d max)
	{
		if (max.x < min.x)
		{
			double t = min.x;
			min.x = max.x;
			max.x = t;
		}
		if (max.y < min.y)
		{
			double t = min.y;
			min.y = max.y;
			max.y = t;
		}
		if (max.z < min.z)
		{
			double t = min.z;
			min.z = max.z;
			max.z = t;
		}
	}

	public static void rectify(Tuple2d min, Tuple2d max)
	{
		if (max.x < min.x)
		{
			double t = min.x;
			min.x = max.x;
			max.x = t;
		}
		if (max.y < min.y)
		{
			double t = min.y;
			min.y = max.y;
			max.y = t;
		}
	}
}
