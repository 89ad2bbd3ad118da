/*
 * Wraps an infinite line, given by a point and a direction, as search geometry that answers only
 * edge queries, adding the point produced by the line-to-line proximity test against the query ray
 * whenever that test reports success.
 */
package merlin.geom;

import java.util.Collection;

import javax.vecmath.Point3d;
import javax.vecmath.Vector3d;

import melvotra.geometry.AABox;
import melvotra.geometry.Inter3D;
import melvotra.geometry.RTree;

public class LineSearch extends AGeom
{
	private final Point3d d_pointOnLine;
	private final Vector3d d_lineDir;
	
	public LineSearch(IGeomSource source, Point3d pointOnLine,
		Vector3d lineDir)
	{
		super(source);
		d_pointOnLine = pointOnLine;
		d_lineDir = lineDir;
	}

	@Override
	public AABox getBounds()
	{
		return null; //too big and unwieldly
	}
	
	@Override
	public void getClosestPoints(Collection<Point3d> result, int locateMode, Point3d p0, Point3d p1, Vector3d ray, RTree.IRTreeTest test)
	{
		// Vertex and other modes add nothing, since a line has no vertices.
		if(locateMode != EDGE)
			return;
		
		Point3d res = new Point3d();
		if(Inter3D.lineLineProximity(res, null, d_pointOnLine, d_lineDir, p0, ray))
			result.add(res);
	}

	@Override
	public void getExtensions(Collection<SearchGeom> result)
	{
		return; //already a line (of infinite dimension)
	}
}
