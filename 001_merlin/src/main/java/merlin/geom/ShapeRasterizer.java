package merlin.geom;

import java.awt.Shape;
import java.awt.geom.Area;
import java.awt.geom.PathIterator;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import javax.vecmath.Matrix4d;
import javax.vecmath.Point3d;

import melvotra.geometry.ShapeUtil;

/** This class takes an AWT shape and rasterizes it into a series of point series. It
 * supports reasonable binning of the results:  In particular this class will output:
 * points, line-strips, and polys (polys supported if shape is Area).  This simplification
 * optimizes the rasterization of the the shape for future processing.
 */
public class ShapeRasterizer {
	public interface Collector {
		public void addPoint(Point3d point);
		public void addLineStrip(boolean closed, Point3d... points);
		public void addPoly(Point3d... points);
	}

	/**
	 * Flatness must be positive. Only move, line and close segments produce points; curve segments
	 * are skipped here.
	 */
	static public void rasterize(final double flatness, final Shape shape, 
			final Matrix4d xform, final Collector collector) {
		assert(flatness > 0);
		//process each path iterator segment
		PathIterator iter = ShapeUtil.getPathIterator(shape, null, flatness);
		double[] coords = new double[6];
		Point3d anchor = null;
		Point3d lastPoint = null;
		final boolean isArea = (shape instanceof Area);
		List<Point3d> stripQueue = new ArrayList<Point3d>();
		while (!iter.isDone()) {
			switch (iter.currentSegment(coords)) {
			case PathIterator.SEG_CLOSE:
				//remove last repeated point
				if (lastPoint.equals(anchor))
					stripQueue.remove(stripQueue.size()-1);
				endPointSeries(collector, true, isArea, stripQueue); 
				break;
			case PathIterator.SEG_MOVETO:
				//close existing strip
				anchor = xform(xform, coords, 0);
				// Any pending strip is flushed as open before the new subpath starts.
				endPointSeries(collector, false, isArea, stripQueue); 
				lastPoint = anchor;
				stripQueue.add(anchor);
				break;
			case PathIterator.SEG_LINETO: //add
				//!commit next segment point
				lastPoint = advanceLineSeg(stripQueue, lastPoint, xform(xform, coords, 0));
				break;
			case PathIterator.SEG_CUBICTO:
				break;
			case PathIterator.SEG_QUADTO:
				break;
			}
			iter.next();
		}
		// The final flush uses the variant that detects a strip whose last point equals its first.
		endPointSeries(collector, isArea, stripQueue);
	}
	
	/** Check for closed-strip arrangement and call more explicit endPointSeries function */
	static private void endPointSeries(Collector collector, boolean isArea, List<Point3d> queue) {
		//special handling of closed-strip
		boolean isClosed = false;
		// More than two points are needed. For example, [A, B, A] becomes the closed strip [A, B].
		if (queue.size() > 2 && queue.get(0).equals(queue.get(queue.size()-1))) {
			queue.remove(queue.size()-1);
			isClosed = true;
		}
		endPointSeries(collector, isClosed, isArea, queue);
	}

	/** Pass off current strip to the collector and create a new strip */
	static private void endPointSeries(Collector collector, 
									   boolean isClosedStrip, 
									   boolean isArea, 
									   List<Point3d> queue) {
		//commit what we have
		if (queue.size() == 1) {
			// One point is reported as a point. An empty queue emits nothing, and the queue is
			// always cleared.
			collector.addPoint(queue.get(0));
		}
		else if (queue.size() > 1) {
			//closed line strip is piecewise poly for area shapes
			if (isClosedStrip && isArea)
				collector.addPoly(toArray(queue));
			else
				collector.addLineStrip(isClosedStrip, toArray(queue));
		}
		queue.clear();
	}

	static private Point3d[] toArray(Collection<Point3d> points) {
		return points.toArray(new Point3d[points.size()]);
	}

	static private Point3d advanceLineSeg(List<Point3d> queue, Point3d lastPoint, Point3d next) {
		if (!lastPoint.equals(next))
			queue.add(next);
		return next;
	}
	
	static private Point3d xform(Matrix4d xform, double[] coords, int i) {
		// The 2D coordinates are placed on z = 0 before the transform is applied.
		Point3d point = new Point3d(coords[i], coords[i+1], 0);
		xform.transform(point);
		return point;
	}
}
