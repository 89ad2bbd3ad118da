/*
 * Finds sources near a point: the R-tree test classifies boxes by containment in a sphere of
 * radius tol around loc, and each search geometry whose bounds are hit, if its source has the
 * requested type, is recorded with intersection info at loc.
 */
package merlin.geom;

import java.util.Map;

import javax.vecmath.Point3d;

import melvotra.geometry.AABox;
import melvotra.geometry.Inter3D;
import melvotra.geometry.RTree;
import melvotra.util.LinkedIdentityHashMap;

public class PointGeomFinder<T> extends GeomLocator.GeomFinder
{
	public PointGeomFinder(final Point3d loc, final double tol, Class<T> type)
	{
		super(new RTree.IRTreeTest() {
				public int testContainment(AABox box)
				{
					return Inter3D.sphereContainsAABB(
						loc, tol, box.getMin(), box.getMax());
				}
			}, new Result<T>(loc, type));
	}
	
	public Map<T, RayGeomFinder.IntersectInfo> getResults()
	{
		return ((Result<T>) result).d_isects;
	}
	
	private static class Result<T> implements GeomLocator.GeomSearchResult
	{
		private final Map<T, RayGeomFinder.IntersectInfo> d_isects = new LinkedIdentityHashMap<T,RayGeomFinder.IntersectInfo>();
		private final Point3d loc;
		private final Class<T> type;
		
		public Result(Point3d loc, Class<T> type)
		{
			this.loc = loc;
			this.type = type;
		}
		
		public boolean boundsWereHit(SearchGeom sg)
		{
			if(type.isInstance(sg.getSource()))
			{
				// The identity map holds one entry per source object; a later hit from the same
				// source replaces the earlier info.
				d_isects.put(type.cast(sg.getSource()),
					new RayGeomFinder.IntersectInfo(0,sg,loc,null));
			}
			return true;
		}

		public boolean wasGeomFound()
		{
			return !d_isects.isEmpty();
		}
	}
}
