/*
 * Wraps one segment between two points as search geometry: vertex queries add both endpoints when
 * vertex search is enabled, edge queries add the point the segment proximity test finds against
 * the query ray, and extension yields an infinite line.
 */
package merlin.geom;

import java.util.Collection;

import javax.vecmath.Point3d;
import javax.vecmath.Vector3d;

import melvotra.geometry.AABox;
import melvotra.geometry.Inter3D;
import melvotra.geometry.RTree;
import melvotra.geometry.Util3D;

public class LineSegSearch extends AGeom
{
	private final Point3d d_p1, d_p2;
	private final boolean d_searchVerts;
	
	public LineSegSearch(IGeomSource source, boolean searchVerts, Point3d p1, Point3d p2)
	{
		super(source);
		d_p1 = p1;
		d_p2 = p2;
		d_searchVerts = searchVerts;
	}

	@Override
	public AABox getBounds()
	{
		AABox res = new AABox();
		res.add(new Point3d[] {d_p1,d_p2});
		return res;
	}
	
	@Override
	public void getClosestPoints(Collection<Point3d> result, int locateMode,
		Point3d p0, Point3d p1, Vector3d ray, RTree.IRTreeTest test)
	{
		switch(locateMode)
		{
			case VERTEX:
			{
				if(!d_searchVerts)
					return;
				
				result.add(d_p1);
				result.add(d_p2);
				
				break;
			}
			case EDGE:
			{
				Point3d res = new Point3d();
				if(Inter3D.lineLineSegProximity(null, res, p0, ray, d_p1, d_p2))
					result.add(res);
				
				break;
			}
		}
	}

	@Override
	public void getExtensions(Collection<SearchGeom> result)
	{
		// The line runs through d_p1 along the vector between the endpoints, so it contains the
		// whole segment.
		result.add(new LineSearch(getSource(), d_p1, Util3D.vector(d_p1,d_p2)));
	}
}
