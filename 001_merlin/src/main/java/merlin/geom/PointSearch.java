/*
 * Wraps a single point as search geometry: its bounds are a zero-size box at the point, only
 * vertex queries return it, and it has no extensions.
 */
package merlin.geom;

import java.util.Collection;

import javax.vecmath.Point3d;
import javax.vecmath.Vector3d;

import melvotra.geometry.AABox;
import melvotra.geometry.RTree;

public class PointSearch extends AGeom
{
	private final Point3d d_point;
	
	public PointSearch(IGeomSource source, Point3d p)
	{
		super(source);
		d_point = p;
	}

	@Override
	public AABox getBounds()
	{
		return new AABox(d_point,d_point);
	}
	
	@Override
	public void getClosestPoints(Collection<Point3d> result, int locateMode, Point3d p0, Point3d p1, Vector3d ray, RTree.IRTreeTest test)
	{
		if(locateMode != VERTEX)
			return;
		
		// The stored point itself is added, not a copy.
		result.add(d_point);
	}

	@Override
	public void getExtensions(Collection<SearchGeom> result)
	{
	}
}
