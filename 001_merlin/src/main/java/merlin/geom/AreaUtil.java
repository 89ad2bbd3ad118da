package merlin.geom;

import java.awt.geom.AffineTransform;
import java.awt.geom.Area;
import java.awt.geom.Path2D;
import java.awt.geom.PathIterator;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import javax.vecmath.Point2d;

import melvotra.delaunay.Mesh;
import melvotra.delaunay.MeshBuilder;
import melvotra.delaunay.TriangulatorInfo;
import melvotra.geometry.ShapeUtil;

/**
 * Operations on planar areas ({@link Area}).
 */
public class AreaUtil
{
	public static Area union(Area a, Area b)
	{
		Area ret = new Area(a);
		ret.add(b);
		return ret;
	}

	/**
	 * Splits an area into its connected pieces: each outer loop with the holes inside it.
	 */
	public static Collection<Area> separateUnconnectedAreas(Area area)
	{
		List<Path2D> outers = new ArrayList<Path2D>();
		for (Path2D loop : outerLoops(area))
			outers.add(loop);
		List<Area> pieces = new ArrayList<Area>(outers.size());
		for (Path2D outer : outers)
		{
			Area piece = new Area(outer);
			piece.intersect(area);
			// Loops inside this one are islands in its holes, not part of it.
			for (Path2D other : outers)
			{
				if (other != outer && contains(outer, other))
					piece.subtract(new Area(other));
			}
			if (!piece.isEmpty())
				pieces.add(piece);
		}
		return pieces;
	}

	private static boolean contains(Path2D outer, Path2D inner)
	{
		Area rest = new Area(inner);
		rest.subtract(new Area(outer));
		return rest.isEmpty();
	}

	/**
	 * The closed sub-paths of the area that bound it from outside: those wound like the largest
	 * one (holes are wound the other way).
	 */
	private static List<Path2D> outerLoops(Area area)
	{
		List<Path2D> loops = subPaths(area);
		double maxAbs = 0, sign = 1;
		for (Path2D loop : loops)
		{
			double a = signedArea(loop, null, 1e-3);
			if (Math.abs(a) > maxAbs)
			{
				maxAbs = Math.abs(a);
				sign = Math.signum(a);
			}
		}
		List<Path2D> outers = new ArrayList<Path2D>();
		for (Path2D loop : loops)
		{
			if (signedArea(loop, null, 1e-3) * sign > 0)
				outers.add(loop);
		}
		return outers;
	}

	private static List<Path2D> subPaths(Area area)
	{
		List<Path2D> paths = new ArrayList<Path2D>();
		Path2D.Double cur = null;
		double[] c = new double[6];
		for (PathIterator pi = area.getPathIterator(null); !pi.isDone(); pi.next())
		{
			switch (pi.currentSegment(c))
			{
			case PathIterator.SEG_MOVETO:
				cur = new Path2D.Double();
				paths.add(cur);
				cur.moveTo(c[0], c[1]);
				break;
			case PathIterator.SEG_LINETO:
				cur.lineTo(c[0], c[1]);
				break;
			case PathIterator.SEG_QUADTO:
				cur.quadTo(c[0], c[1], c[2], c[3]);
				break;
			case PathIterator.SEG_CUBICTO:
				cur.curveTo(c[0], c[1], c[2], c[3], c[4], c[5]);
				break;
			case PathIterator.SEG_CLOSE:
				cur.closePath();
				break;
			}
		}
		return paths;
	}

	/** Shoelace sum over the flattened outline; holes count negative against their outer loop. */
	private static double signedArea(java.awt.Shape shape, AffineTransform xform, double tol)
	{
		double sum = 0;
		double[] c = new double[6];
		double sx = 0, sy = 0, px = 0, py = 0;
		for (PathIterator pi = ShapeUtil.getPathIterator(shape, xform, tol); !pi.isDone(); pi.next())
		{
			int type = pi.currentSegment(c);
			if (type == PathIterator.SEG_MOVETO)
			{
				sum += px * sy - sx * py;
				sx = px = c[0];
				sy = py = c[1];
			}
			else if (type == PathIterator.SEG_LINETO)
			{
				sum += px * c[1] - c[0] * py;
				px = c[0];
				py = c[1];
			}
		}
		sum += px * sy - sx * py;
		return sum / 2;
	}

	/**
	 * The size of the area after the transform, its curves flattened to distTol; results below
	 * eps count as 0.
	 */
	public static double area(Area area, AffineTransform xform, double distTol, double eps)
	{
		double a = Math.abs(signedArea(area, xform, distTol));
		return a < eps ? 0 : a;
	}

	/**
	 * Triangulates the area (transformed by xform, when given), its curves flattened to tol;
	 * points closer than eps are merged.
	 */
	public static TriangulatorInfo triangulate(Area area, AffineTransform xform, double tol, double eps)
	{
		MeshBuilder builder = new MeshBuilder(eps);
		double[] c = new double[6];
		Point2d start = null, prev = null;
		for (PathIterator pi = ShapeUtil.getPathIterator(area, xform, tol); !pi.isDone(); pi.next())
		{
			int type = pi.currentSegment(c);
			if (type == PathIterator.SEG_MOVETO)
				start = prev = new Point2d(c[0], c[1]);
			else if (type == PathIterator.SEG_LINETO)
			{
				Point2d p = new Point2d(c[0], c[1]);
				builder.addEdge(prev, p);
				prev = p;
			}
			else if (type == PathIterator.SEG_CLOSE && prev != null)
			{
				builder.addEdge(prev, start);
				prev = start;
			}
		}
		Mesh mesh = builder.build();
		mesh.triangulateEvenOdd(0);
		return mesh.getOutput();
	}

	/**
	 * Rebuilds the area in place from its outline, dropping loops that enclose no area (left
	 * over after points were moved onto each other).
	 */
	public static void cleanupArea(Area area)
	{
		Path2D.Double path = new Path2D.Double(Path2D.WIND_NON_ZERO);
		for (Path2D loop : subPaths(area))
		{
			if (Math.abs(signedArea(loop, null, 1e-3)) > 1e-12)
				path.append(loop, false);
		}
		Area clean = new Area(path);
		area.reset();
		area.add(clean);
	}
}
