/*
 * Accepts a world point when its screen projection lies within a pixel radius of the picked
 * location, and reports its distance from the ray origin.
 */
package merlin.mv.tools;

import javax.vecmath.Point2d;
import javax.vecmath.Point3d;
import javax.vecmath.Vector3d;

import merlin.geom.RayGeomFinder;
import merlin.mv.RayPointProx;

import melvotra.scene3d.nativebuffered.View;

public class CamRayTolTester implements RayGeomFinder.IToleranceTester
{
	private final View d_view;
	private final double d_tolScrSq;
	
	private final Point3d d_rayOriginWorld;
	private final Point3d d_rayOriginSc;
	
	public CamRayTolTester(View view, Point2d scrLoc, double tolPx)
	{
		d_view = view;
		// The ray origin sits at the picked pixel on the near clip plane.
		d_rayOriginSc = new Point3d(scrLoc.x, scrLoc.y,
				d_view.getCamera().getNearClip());
		d_tolScrSq = tolPx * tolPx;

		d_rayOriginWorld = d_view.screenToWorld(d_rayOriginSc);
	}

	public RayPointProx testTolerance(Point3d pt)
	{
		// compute location of pt on the screen
		Point3d pSc = d_view.worldToScreen(pt);
		Vector3d shvec = new Vector3d();
		
		shvec.sub(pSc, d_rayOriginSc);
		// Depth is ignored and squares avoid a root. With tolPx 5 the limit is 25, so an offset of
		// 3 and 4 pixels passes.
		double shdistSq = shvec.x * shvec.x + shvec.y * shvec.y;
		
		if (shdistSq > d_tolScrSq) 
		{
			return null;
		}
		return new RayPointProx(d_rayOriginWorld.distance(pt), shdistSq);
	}

}
