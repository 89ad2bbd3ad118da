package melvotra.geometry;

import java.awt.Shape;
import java.awt.geom.AffineTransform;
import java.awt.geom.Area;
import java.awt.geom.Path2D;
import java.awt.geom.PathIterator;
import java.awt.geom.Rectangle2D;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import javax.vecmath.Matrix4d;
import javax.vecmath.Point2d;
import javax.vecmath.Point3d;
import javax.vecmath.Vector2d;
import javax.vecmath.Vector3d;

/**
 * Java 2-D shapes lying in a plane: the matrices map the shape's (x, y, 0) to world space.
 */
public class ShapeUtil {

	/** The shape's path; with tol above 0 its curves are flattened to lines within tol. */
	public static PathIterator getPathIterator(Shape shape, AffineTransform at, double tol) {
		return tol > 0 ? shape.getPathIterator(at, tol) : shape.getPathIterator(at);
	}

	/** The shape's outline as lines and splines (only lines when tol > 0), each sub-path closed. */
	public static List<IParametric2D> getBoundary2D(Shape shape, AffineTransform at, double tol) {
		List<IParametric2D> res = new ArrayList<IParametric2D>();
		double[] c = new double[6];
		Point2d start = null, cur = null;
		for (PathIterator pi = getPathIterator(shape, at, tol); !pi.isDone(); pi.next()) {
			switch (pi.currentSegment(c)) {
				case PathIterator.SEG_MOVETO:
					start = cur = extract2d(c, 0);
					break;
				case PathIterator.SEG_LINETO:
					res.add(new LineSeg2D(cur, cur = extract2d(c, 0)));
					break;
				case PathIterator.SEG_QUADTO:
					res.add(new Spline2D.Quadratic(cur, extract2d(c, 0), cur = extract2d(c, 2)));
					break;
				case PathIterator.SEG_CUBICTO:
					res.add(new Spline2D.Cubic(cur, extract2d(c, 0), extract2d(c, 2), cur = extract2d(c, 4)));
					break;
				default:
					if (cur != null && !cur.equals(start))
						res.add(new LineSeg2D(cur, start));
					cur = start;
			}
		}
		return res;
	}

	public static <T extends IParametric2D> Collection<T> getBoundary2D(Shape shape, AffineTransform at, double tol, Class<T> type) {
		return filter(getBoundary2D(shape, at, tol), type);
	}

	/** The outline lifted into world space by localToWorld. */
	public static List<IParametric3D> getBoundary3D(Shape shape, Matrix4d localToWorld, double tol) {
		List<IParametric3D> res = new ArrayList<IParametric3D>();
		for (IParametric2D c : getBoundary2D(shape, null, tol)) {
			if (c instanceof LineSeg2D)
				res.add(new LineSeg3D(xform(localToWorld, ((LineSeg2D) c).p1), xform(localToWorld, ((LineSeg2D) c).p2)));
			else {
				Point2d[] p = ((Spline2D) c).pts;
				res.add(p.length == 3 ? new Spline3D.Quadratic(xform(localToWorld, p[0]), xform(localToWorld, p[1]), xform(localToWorld, p[2]))
						: new Spline3D.Cubic(xform(localToWorld, p[0]), xform(localToWorld, p[1]), xform(localToWorld, p[2]),
								xform(localToWorld, p[3])));
			}
		}
		return res;
	}

	public static <T extends IParametric3D> Collection<T> getBoundary3D(Shape shape, Matrix4d localToWorld, double tol, Class<T> type) {
		return filter(getBoundary3D(shape, localToWorld, tol), type);
	}

	private static <T> List<T> filter(List<?> all, Class<T> type) {
		List<T> res = new ArrayList<T>();
		for (Object o : all)
			if (type.isInstance(o))
				res.add(type.cast(o));
		return res;
	}

	/** The corners of the flattened outline, in world space. */
	public static Point3d[] getBoundaryVerts(Shape shape, Matrix4d localToWorld, double tol) {
		List<Point3d> res = new ArrayList<Point3d>();
		double[] c = new double[6];
		for (PathIterator pi = shape.getPathIterator(null, tol > 0 ? tol : 0.1); !pi.isDone(); pi.next())
			if (pi.currentSegment(c) != PathIterator.SEG_CLOSE)
				res.add(extract3d(localToWorld, c, 0));
		return res.toArray(new Point3d[res.size()]);
	}

	/** World box of the shape's bounds. */
	public static AABox getBounds(Shape shape, Matrix4d localToWorld) {
		Rectangle2D r = shape.getBounds2D();
		AABox box = new AABox();
		box.add(xform(localToWorld, r.getMinX(), r.getMinY()));
		box.add(xform(localToWorld, r.getMaxX(), r.getMinY()));
		box.add(xform(localToWorld, r.getMaxX(), r.getMaxY()));
		box.add(xform(localToWorld, r.getMinX(), r.getMaxY()));
		return box;
	}

	/** Appends the curves (LineSeg2D or Spline2D, end to end) as one closed sub-path. */
	public static void appendAsSubPath(Path2D path, List<? extends IParametric2D> curves) {
		boolean first = true;
		for (IParametric2D c : curves) {
			Point2d p0 = c.get(0);
			if (first)
				path.moveTo(p0.x, p0.y);
			first = false;
			if (c instanceof Spline2D) {
				Point2d[] p = ((Spline2D) c).pts;
				if (p.length == 3)
					path.quadTo(p[1].x, p[1].y, p[2].x, p[2].y);
				else
					path.curveTo(p[1].x, p[1].y, p[2].x, p[2].y, p[3].x, p[3].y);
			}
			else {
				Point2d p1 = c.get(1);
				path.lineTo(p1.x, p1.y);
			}
		}
		if (!first)
			path.closePath();
	}

	public static double getZLoc(Matrix4d m) {
		return m.m23;
	}

	public static void setZLoc(Matrix4d m, double z) {
		m.m23 = z;
	}

	/** True when the local z axis stays along world z (the shape lies horizontal). */
	public static boolean isZAligned(Matrix4d m) {
		return m.m02 == 0 && m.m12 == 0 && m.m20 == 0 && m.m21 == 0;
	}

	public static Point2d extract2d(double[] coords, int off) {
		return new Point2d(coords[off], coords[off + 1]);
	}

	public static Point3d extract3d(Matrix4d m, double[] coords, int off) {
		return xform(m, coords[off], coords[off + 1]);
	}

	public static Point3d xform(Matrix4d m, double x, double y) {
		Point3d p = new Point3d(x, y, 0);
		m.transform(p);
		return p;
	}

	public static Point3d xform(Matrix4d m, Point2d p) {
		return xform(m, p.x, p.y);
	}

	public static Vector3d xform(Matrix4d m, Vector2d v) {
		Vector3d r = new Vector3d(v.x, v.y, 0);
		m.transform(r);
		return r;
	}

	public static Point3d invXform(Matrix4d m, Point3d p) {
		Matrix4d inv = new Matrix4d(m);
		inv.invert();
		return Util3D.xform(inv, p);
	}

	public static Vector3d invXform(Matrix4d m, Vector3d v) {
		Matrix4d inv = new Matrix4d(m);
		inv.invert();
		return Util3D.xform(inv, v);
	}

	public static Point2d invXform2d(Matrix4d m, Point3d p) {
		Point3d r = invXform(m, p);
		return new Point2d(r.x, r.y);
	}

	/** Closed polygon through the points. */
	public static Shape toPath(Point2d[] pts) {
		Path2D.Double path = new Path2D.Double();
		for (int i = 0; i < pts.length; i++)
			if (i == 0)
				path.moveTo(pts[i].x, pts[i].y);
			else
				path.lineTo(pts[i].x, pts[i].y);
		path.closePath();
		return path;
	}

	/** Open polyline through the points carried into the plane by worldToLocal (z dropped). */
	public static Path2D.Double toPath(Matrix4d worldToLocal, Point3d... pts) {
		Path2D.Double path = new Path2D.Double();
		for (int i = 0; i < pts.length; i++) {
			Point3d p = Util3D.xform(worldToLocal, pts[i]);
			if (i == 0)
				path.moveTo(p.x, p.y);
			else
				path.lineTo(p.x, p.y);
		}
		return path;
	}

	/** Closed polygon through the points carried into the plane by worldToLocal. */
	public static Path2D.Double toPolygon(Matrix4d worldToLocal, Point3d[] pts) {
		Path2D.Double path = toPath(worldToLocal, pts);
		path.closePath();
		return path;
	}

	public static void writeShape(ObjectOutputStream out, Area area) throws IOException {
		out.writeObject(new SerPathIterator(area.getPathIterator(null)));
	}

	public static Area readShape(ObjectInputStream in) throws IOException, ClassNotFoundException {
		return new Area(((SerPathIterator) in.readObject()).toPath());
	}
}
