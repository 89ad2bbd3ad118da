/*
 * Wraps an AWT shape drawn in a local 2D plane as ray-search geometry, holding a local-to-world
 * matrix and its inverse. getClosestPoints dispatches on the snap type. Area shapes give face
 * hits, nearest outline points as FACE_EDGE and outline vertices as FACE_VERTEX. Other shapes give
 * vertices and nearest edge points. Ray-based lookups put the pick point and direction through the
 * inverse matrix, meet the local z 0 plane, work in 2D and map results back with the forward
 * matrix. getExtensions turns the boundary curves into LineSearch geometry.
 */
package merlin.geom;

import java.awt.Shape;
import java.awt.geom.Area;
import java.awt.geom.PathIterator;
import java.awt.geom.Point2D;
import java.util.Collection;
import java.util.List;

import javax.vecmath.Matrix4d;
import javax.vecmath.Point2d;
import javax.vecmath.Point3d;
import javax.vecmath.Vector3d;

import melvotra.geometry.AABox;
import melvotra.geometry.IParametric2D;
import melvotra.geometry.Inter3D;
import melvotra.geometry.LineSeg2D;
import melvotra.geometry.RTree;
import melvotra.geometry.ShapeUtil;
import melvotra.geometry.Spline2D;

public class ShapeSearch<T extends Shape> extends AGeom {
	//the geometry of the entity in world coordinates (differs from entity coordinates by
	// different scale factors)
	private final T d_shape;
	//xform of local to world coordinates
	private final Matrix4d d_lwXform;
	//inverse matrix
	private final Matrix4d d_wlXform;

	public ShapeSearch(IGeomSource source, Matrix4d lwXform, T shape) {
		super(source);
		d_shape = shape;
		d_lwXform = lwXform;
		d_wlXform = new Matrix4d();
		// The inverse is computed once here, so lwXform must be invertible, since Matrix4d.invert
		// throws on a singular matrix. The forward matrix is kept by reference, so later edits to
		// it change world output but not this inverse.
		d_wlXform.invert(lwXform);
	}
	
	public T getShape() {
		return d_shape;
	}

	public AABox getBounds() {
		return ShapeUtil.getBounds(d_shape, d_lwXform);
	}

	public void getClosestPoints(Collection<Point3d> list, int type, Point3d pkA, Point3d pkB, Vector3d pkDirN, RTree.IRTreeTest tester) {
		if (d_shape instanceof Area) {
			switch(type) {
			case SearchGeom.VERTEX:
				break;
			case SearchGeom.EDGE:
				break;
			case SearchGeom.FACE:
				getFaceIsect(list, pkA, pkB, pkDirN, tester);
				break;
			case SearchGeom.FACE_EDGE:
				getClosestToEdges(list, pkA, pkB, pkDirN, tester);
				break;
			case SearchGeom.FACE_VERTEX:
				// For areas the outline vertices are reported under FACE_VERTEX, not VERTEX.
				getVerts(list, tester);
				break;
			}
		}
		else { //shape is a 1D object 
			switch(type) {
			case SearchGeom.VERTEX:
				//each point is a vertex
				getVerts(list, tester);
				break;
			case SearchGeom.EDGE:
				//essentially find the closest edge (either line or curve)
				getClosestToEdges(list, pkA, pkB, pkDirN, tester);
				break;
			case SearchGeom.FACE:
				break;
			case SearchGeom.FACE_EDGE:
				break;
			case SearchGeom.FACE_VERTEX:
				break;
			}
		}
	}
	
	/**
	 * The iterator is taken with no transform, so coords are local and extract3d maps them to
	 * world. Curves contribute only their end point (offset 2 or 4), never control points, and
	 * SEG_CLOSE adds nothing.
	 */
	private void getVerts(Collection<Point3d> list, RTree.IRTreeTest tester) {
		//get each segment coordinate
		PathIterator itr = d_shape.getPathIterator(null);
		double[] coords = new double[6];
		while (!itr.isDone()) {
			switch (itr.currentSegment(coords)) {
			case PathIterator.SEG_MOVETO:
			case PathIterator.SEG_LINETO:
				list.add(ShapeUtil.extract3d(d_lwXform, coords, 0));
				break;
			case PathIterator.SEG_QUADTO:
				list.add(ShapeUtil.extract3d(d_lwXform, coords, 2));
				break;
			case PathIterator.SEG_CUBICTO:
				list.add(ShapeUtil.extract3d(d_lwXform, coords, 4));
				break;
			}
			itr.next();
		}
	}
	
	private void getClosestToEdges(Collection<Point3d> list, Point3d pkA, Point3d pkB, Vector3d pkDirN, RTree.IRTreeTest tester) {
		Point3d start = ShapeUtil.invXform(d_wlXform, pkA);
		Vector3d dir = ShapeUtil.invXform(d_wlXform, pkDirN);
		Point3d isectPt = new Point3d();
		// When the call reports no meeting with the local z 0 plane, no edge points are added.
		if (!Inter3D.lineZPlaneIntersection(isectPt, start, dir, 0, 1e-09))
			return;
		// Example: a local start (0,0,5) with direction (0,0,-1) meets the plane at (0,0,0),
		// giving the 2D probe point (0,0).
		final Point2d isectPt2 = new Point2d(isectPt.x, isectPt.y);

		//get each segment coordinate
		PathIterator itr = d_shape.getPathIterator(null);
		double[] crds = new double[6];
		Point2d cur = null;
		Point2d start2 = null;
		while (!itr.isDone()) {
			switch (itr.currentSegment(crds)) {
			case PathIterator.SEG_MOVETO:
				start2 = ShapeUtil.extract2d(crds, 0);
				cur = start2;
				break;
			case PathIterator.SEG_LINETO: {
				Point2d seg = ShapeUtil.extract2d(crds, 0);
				// Relies on a preceding SEG_MOVETO having set cur.
				Point2d nearest = melvotra.geometry.Inter2D.nearestToLineSeg(isectPt2, cur, seg);
				list.add(ShapeUtil.xform(d_lwXform, nearest.x, nearest.y));
				cur = seg;
				break;}
			case PathIterator.SEG_CLOSE: {
				// The closing segment is tested only when the last point differs from the subpath
				// start, which avoids a zero-length segment.
				if (!cur.equals(start2)) {
					Point2d nearest = melvotra.geometry.Inter2D.nearestToLineSeg(isectPt2, cur, start2);
					list.add(ShapeUtil.xform(d_lwXform, nearest.x, nearest.y));
				}
				break;}
			case PathIterator.SEG_QUADTO:
				Point2d p1 = ShapeUtil.extract2d(crds, 0);
				Point2d p2 = ShapeUtil.extract2d(crds, 2);
				// cur briefly holds the nearest curve point for output, then moves to the curve
				// end so the next segment starts there.
				cur = nearestToQuadraticSpline(isectPt2, cur, p1, p2);
				list.add(ShapeUtil.xform(d_lwXform, cur.x, cur.y));
				cur = p2;
				break;
			case PathIterator.SEG_CUBICTO:
				p1 = ShapeUtil.extract2d(crds, 0);
				Point2d p2a = ShapeUtil.extract2d(crds, 2);
				p2 = ShapeUtil.extract2d(crds, 4);
				cur = nearestToCubicSpline(isectPt2, cur, p1, p2a, p2);
				list.add(ShapeUtil.xform(d_lwXform, cur.x, cur.y));
				cur = p2;
				break;
			}
			itr.next();
		}
	}

	/**
	 * Finds the curve parameter closest to pt, then evaluates the curve there.
	 */
	private Point2d nearestToQuadraticSpline(Point2d pt, Point2d p0, Point2d p1, Point2d p2) {
		Spline2D.Quadratic spline = new Spline2D.Quadratic(p0, p1, p2);
		double t = spline.getClosestT(pt);
		//get the point
		return spline.get(t);
	}

	private Point2d nearestToCubicSpline(Point2d pt, Point2d p0, Point2d p1, Point2d p2, Point2d p3) {
		Spline2D.Cubic spline = new Spline2D.Cubic(p0, p1, p2, p3);
		double t = spline.getClosestT(pt);
		//get the point
		return spline.get(t);
	}
	
	private void getFaceIsect(Collection<Point3d> list, Point3d pkA, Point3d pkB, Vector3d pkDirN, RTree.IRTreeTest tester) {
		Point3d start = ShapeUtil.invXform(d_wlXform, pkA);
		Vector3d dir = ShapeUtil.invXform(d_wlXform, pkDirN);
		Point3d isectPt = new Point3d();
		// A face hit counts only when the plane point falls inside the shape per Shape.contains.
		if (Inter3D.lineZPlaneIntersection(isectPt, start, dir, 0, 1e-09)
			&& getShape().contains(new Point2D.Double(isectPt.x, isectPt.y))) {
			list.add(ShapeUtil.xform(d_lwXform, isectPt.x, isectPt.y));
		}
	}	

	/**
	 * Each boundary curve yields a LineSearch from its t=0 point along its t=0 tangent, in world
	 * space. Non-straight curves add a second one from t=1 along the t=1 tangent.
	 */
	public void getExtensions(Collection<SearchGeom> extensionGeom) {
		//explore the outer boundary
		List<IParametric2D> boundary = (List<IParametric2D>) (List) ShapeUtil.getBoundary2D(d_shape, null, 0);
		//explore each segment
		for (IParametric2D curve : boundary) {
			//parametric curve parameter provides direction
			Point3d p = ShapeUtil.xform(d_lwXform, curve.get(0));
			Vector3d dir = ShapeUtil.xform(d_lwXform, curve.getTangent(0));
			extensionGeom.add(new LineSearch(getSource(), p, dir));
			//go in both directions if this is curve
			if (!(curve instanceof LineSeg2D)) {
				p = ShapeUtil.xform(d_lwXform, curve.get(1));
				dir = ShapeUtil.xform(d_lwXform, curve.getTangent(1));
				extensionGeom.add(new LineSearch(getSource(), p, dir));
			}
		}
	}
}
