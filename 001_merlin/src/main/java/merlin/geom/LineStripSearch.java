/*
 * Wraps a polyline, optionally closed back to its first vertex, as search geometry. Vertex queries
 * add every vertex unless vertex search is off; edge queries test each segment against the query
 * ray and add one point per hit; extensions turn each segment into an infinite line. Constructors
 * without the flag enable vertex search.
 */
package merlin.geom;

import java.util.Arrays;
import java.util.Collection;
import java.util.List;

import javax.vecmath.Point3d;
import javax.vecmath.Vector3d;

import melvotra.geometry.AABox;
import melvotra.geometry.Inter3D;
import melvotra.geometry.RTree;
import melvotra.geometry.Util3D;

public class LineStripSearch extends AGeom
{
	private final Point3d[] d_vertices;
	private final boolean d_closed, d_searchVertices;

	public LineStripSearch(IGeomSource source, boolean closed, Point3d... vertices)
	{
		this(source,closed,true,vertices);
	}

	public LineStripSearch(IGeomSource source, boolean closed, List<Point3d> vertices)
	{
		this(source,closed,true,vertices);
	}

	public LineStripSearch(IGeomSource source, boolean closed,
		boolean searchVertices, Point3d... vertices)
	{
		super(source);
		// A strip needs at least two vertices to form a segment.
		assert vertices.length > 1;
		// The array is stored as passed, so later caller changes to it show here.
		d_vertices = vertices;
		d_closed = closed;
		d_searchVertices = searchVertices;
	}

	public LineStripSearch(IGeomSource source, boolean closed,
		boolean searchVerts, List<Point3d> vertices)
	{
		this(source,closed,searchVerts,vertices.toArray(new Point3d[vertices.size()]));
	}
	
	@Override
	public AABox getBounds()
	{
		AABox res = new AABox();
		res.add(d_vertices);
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
				if(!d_searchVertices)
					return;
				
				result.addAll(Arrays.asList(d_vertices));
				
				break;
			}
			case EDGE:
			{
				getClosestEdges(result, p0,p1,ray,test);
				break;
			}
		}
	}
	
	private void getClosestEdges(Collection<Point3d> result, Point3d p0,
		Point3d p1, Vector3d ray, RTree.IRTreeTest test)
	{
		Point3d res = new Point3d();
		int nseg = d_vertices.length - 1;
		for(int i = 0; i < nseg; i++)
		{
			if(Inter3D.lineLineSegProximity(null, res, p0, ray,
				d_vertices[i], d_vertices[i + 1]))
			{
				// res is reused for every segment, so each hit is copied before it is stored.
				result.add(new Point3d(res));
			}
		}
		
		if(d_closed)
		{
			if(Inter3D.lineLineSegProximity(null, res, p0, ray,
				d_vertices[nseg], d_vertices[0]))
			{
				result.add(new Point3d(res));
			}
		}
	}
	
	@Override
	public void getExtensions(Collection<SearchGeom> result)
	{
		for(int i = 0; i < d_vertices.length; i++)
		{
			// An open strip's last vertex starts no segment: three open vertices give two lines,
			// while three closed ones give three, the last wrapping to index 0.
			if(i == d_vertices.length - 1 && !d_closed)
				break;
			
			Point3d p0 = d_vertices[i];
			Point3d p1 = d_vertices[(i + 1) % d_vertices.length];
			
			result.add(new LineSearch(getSource(), p0, Util3D.vector(p0, p1)));
		}
	}
}
