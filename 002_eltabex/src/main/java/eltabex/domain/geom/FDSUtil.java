/*
 * Reports whether an obstruction's faces all share one surface, comparing by reference; zero or
 * negative face counts count as uniform.
 */
package eltabex.domain.geom;

import eltabex.domain.boundcond.surf.Surface;

public class FDSUtil
{
	public static boolean isUniformSurface(IObstruction obj)
	{
		final int numFaces = obj.getNumFaces();
		if (numFaces <= 0)
			return true;
		final Surface[] surfs = obj.getSurfaces();
		final Surface commonSurf = surfs[0];
		for (int m = 1; m < numFaces; m++)
		{
			final Surface surf = surfs[m];
			if (surf != commonSurf)
				return false;
		}
		return true;
	}
}
