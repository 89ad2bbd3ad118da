package melvotra.delaunay;

import javax.vecmath.Point2d;

/**
 * A triangulation's output: its points and, three indexes per triangle, its triangles.
 */
public class TriangulatorInfo {
	public Point2d[] points;
	public int[] triangles;
}
