package merlin.geom;

import java.util.ArrayList;
import java.util.List;

import javax.vecmath.Point3d;

import melvotra.geometry.Inter3D;
import melvotra.geometry.nmt.Edge;
import melvotra.geometry.nmt.Model;
import melvotra.geometry.nmt.Vertex;

/**
 * Finds the narrow places of a model's walkable faces: where a boundary vertex lies closer than
 * a given width to another boundary edge across open floor.
 */
public class ModelConstrictor
{
	private static final double EPS = 1e-6;

	/** Tells which edges of the model are walls (boundary) and which lie inside the floor. */
	public interface IEdgeClassifier
	{
		public boolean isBoundary(Edge e);

		public boolean isInternal(Edge e);
	}

	/**
	 * Returns the constriction edges, each as its list of points: a segment from a boundary vertex
	 * to the nearest point of a non-adjacent boundary edge, shorter than width, lying on the
	 * model's faces and crossing no boundary edge.
	 */
	public static List<List<Point3d>> findConstrictionEdges(Model model, IEdgeClassifier classifier, double width)
	{
		List<Edge> walls = new ArrayList<Edge>();
		for (Edge e : model.getEdges())
		{
			if (classifier.isBoundary(e) && !classifier.isInternal(e))
				walls.add(e);
		}

		List<List<Point3d>> ret = new ArrayList<List<Point3d>>();
		for (Vertex v : model.getVerts())
		{
			if (!touchesWall(v, walls))
				continue;
			for (Edge wall : walls)
			{
				if (wall.v1 == v || wall.v2 == v)
					continue;
				Point3d q = Inter3D.nearestPointOnLineSeg(wall.v1.loc, wall.v2.loc, v.loc);
				double d = q.distance(v.loc);
				if (d < EPS || d >= width || isNeighbourVertex(v, q, walls) || contains(ret, v.loc, q))
					continue;
				Point3d mid = new Point3d();
				mid.interpolate(v.loc, q, 0.5);
				if (model.findFace(mid) == null || crossesWall(v.loc, q, walls))
					continue;
				List<Point3d> seg = new ArrayList<Point3d>(2);
				seg.add(new Point3d(v.loc));
				seg.add(q);
				ret.add(seg);
			}
		}
		return ret;
	}

	private static boolean touchesWall(Vertex v, List<Edge> walls)
	{
		for (Edge e : v.edges)
		{
			if (walls.contains(e))
				return true;
		}
		return false;
	}

	/** True when q is the far end of a wall that starts at v: the segment would run along it. */
	private static boolean isNeighbourVertex(Vertex v, Point3d q, List<Edge> walls)
	{
		for (Edge e : v.edges)
		{
			Vertex other = e.v1 == v ? e.v2 : e.v1;
			if (walls.contains(e) && other.loc.distance(q) < EPS)
				return true;
		}
		return false;
	}

	private static boolean contains(List<List<Point3d>> segs, Point3d a, Point3d b)
	{
		for (List<Point3d> s : segs)
		{
			if (s.get(0).distance(b) < EPS && s.get(1).distance(a) < EPS)
				return true;
		}
		return false;
	}

	/** True when the open segment a-b meets a wall anywhere but at its ends. */
	private static boolean crossesWall(Point3d a, Point3d b, List<Edge> walls)
	{
		double len = a.distance(b);
		for (Edge e : walls)
		{
			double[] st = Inter3D.lineSegLineSegIntersection(a, b, e.v1.loc, e.v2.loc, EPS);
			if (st != null && st[0] * len > EPS && (1 - st[0]) * len > EPS)
				return true;
		}
		return false;
	}
}
