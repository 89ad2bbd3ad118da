package melvotra.delaunay;

import javax.vecmath.Point2d;

/**
 * Decides which regions of a triangulation are dropped.
 */
public abstract class TriangulateFilter {

	/**
	 * @param level how many segments separate the region from the outside
	 * @param p a point inside the region (a triangle's centroid)
	 * @return true to drop the region
	 */
	public abstract boolean filter(int level, Point2d p);
}
