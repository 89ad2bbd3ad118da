/*
 * Adapts FaceSearch to an nmt Model for snapping searches. EDGE queries take points only from free
 * edges that have no faces. The other groups use the superclass, which calls back into
 * getClosestToEdges, getFaceIsect and getFaceVertices. Those hooks keep group-1 edges, plus
 * non-flat face edges when enabled, and vertices touching a group-1 edge, and they take the
 * nearest face hit along the segment.
 */
package merlin.data;

import java.util.Collection;
import java.util.List;

import javax.vecmath.Point3d;
import javax.vecmath.Vector3d;

import merlin.geom.FaceSearch;
import merlin.geom.IGeomSource;
import merlin.geom.SearchGeom;

import melvotra.geometry.AABox;
import melvotra.geometry.Inter3D;
import melvotra.geometry.LineSeg3D;
import melvotra.geometry.Plane3d;
import melvotra.geometry.RTree;
import melvotra.geometry.Util3D;
import melvotra.geometry.nmt.Edge;
import melvotra.geometry.nmt.Face;
import melvotra.geometry.nmt.Model;
import melvotra.geometry.nmt.Vertex;

public class EgressCompSearch extends FaceSearch
{
	private final Model d_geometry;
	private final boolean d_testAngledFaceEdge;
	
	public EgressCompSearch(IGeomSource source, Model geometry, boolean testAngledFaceEdge)
	{
		super(source, 0);
		d_geometry = geometry;
		d_testAngledFaceEdge = testAngledFaceEdge;
	}
	public AABox getBounds() { return d_geometry.getBoundingBox(); }
	
	public void getClosestPoints(Collection<Point3d> isects, int group, Point3d org, Point3d end, Vector3d dir, RTree.IRTreeTest containment)
	{
		// For EDGE searches, the closest points come from free edges that have no faces, instead of from
		// the face search.
		if ( group == SearchGeom.EDGE )
		{
			// edges without faces are valid points
			Point3d isect = new Point3d();
			// The raw cast is needed because findEdge returns an untyped list; only edges inside
			// the containment test are visited.
			for ( Edge edge : (List<Edge>) (List) d_geometry.findEdge(containment) )
			{
				if ( edge.faces.isEmpty() )
				{
					Vector3d edgeVec = Util3D.vector(edge.v1.loc, edge.v2.loc);
					// lineLineSegProximity fills the one reused point, so each accepted result is
					// copied before it is added.
					if (  Inter3D.lineLineSegProximity(null, isect, org, dir, edge.v1.loc, edge.v2.loc, edgeVec) )
					{
						isects.add(new Point3d(isect));
					}
				}
			}
		} else {
			super.getClosestPoints(isects, group, org, end, dir, containment);
		}
	}
	
	protected void getClosestToEdges(Collection<Point3d> isects, Point3d org, Point3d end, Vector3d dir, RTree.IRTreeTest containment)
	{
		Point3d isect = new Point3d();
		for ( Edge edge : (List<Edge>) (List) d_geometry.findEdge(containment) )
		{
			// Group-1 edges always count; any other edge counts only when angled-face testing is
			// on and it joins two or more faces.
			boolean isValid = edge.partOfGroup(1);
			
			// tests the edge for invalid features like angled faces
			if ( !isValid && edge.faces.size() > 1 && d_testAngledFaceEdge )
			{
				Plane3d plane1 = edge.faces.get(0).plane;
				for ( int i = 1; i < edge.faces.size(); ++i )
				{
					Plane3d plane2 = edge.faces.get(i).plane;
					// An edge counts when some face's plane differs from the first face's plane
					// and from its negation; for example, a floor meeting a wall qualifies, but
					// two coplanar faces with opposite normals do not.
					if ( !plane1.epsilonEquals(
							plane2, 1e-06) &&
					     !plane1.epsilonEquals(
					     		plane2.negate(), 1e-06))
					{
						isValid = true;
						break;
					}
				}
			}

			if ( isValid )
			{
				Vector3d edgeVec = Util3D.vector(edge.v1.loc, edge.v2.loc);
				if (  Inter3D.lineLineSegProximity(null, isect, org, dir, edge.v1.loc, edge.v2.loc, edgeVec) )
				{
					isects.add(new Point3d(isect));
				}
			}
		}
	}
	
	/**
	 * This search adds no extension geometry.
	 */
	public void getExtensions(Collection<SearchGeom> extensions) { }
	
	protected Point3d getFaceIsect(Point3d org, Point3d end, Vector3d dir, RTree.IRTreeTest containment)
	{
		LineSeg3D ray = new LineSeg3D(org, end);
		double minD = Double.MAX_VALUE;
		for ( Face face : (List<Face>) (List) d_geometry.findFaces(containment) )
		{
			// Only the first distance of each face hit is used, and the smallest over all faces
			// wins.
			double[] dists = d_geometry.isect(ray, face);
			if ( dists != null && dists.length > 0 && dists[0] < minD )
				minD = dists[0];
		}
		// Returns the point at that parameter along the segment, or null when no face was hit.
		return minD != Double.MAX_VALUE ? ray.get(minD) : null;
	}
	
	protected void getFaceVertices(Collection<Point3d> verts, RTree.IRTreeTest containment)
	{
		for ( Vertex vert : (List<Vertex>) (List) d_geometry.findVerts(containment) )
		{
			for ( Edge edge : (List<Edge>) (List) vert.edges )
			{
				// A vertex is added once, as soon as any of its edges is in group 1.
				if ( edge.partOfGroup(1) )
				{
					verts.add(vert.loc);
					break;
				}
			}
		}
	}

}
