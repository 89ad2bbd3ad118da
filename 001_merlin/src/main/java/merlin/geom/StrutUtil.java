package merlin.geom;

import javax.vecmath.Matrix4d;
import javax.vecmath.Point2d;
import javax.vecmath.Point3d;
import javax.vecmath.Vector3d;

import melvotra.geometry.Inter3D;
import melvotra.geometry.LineSeg3D;
import melvotra.geometry.Plane3d;
import melvotra.geometry.Util;
import melvotra.geometry.Util2D;
import melvotra.geometry.Util3D;
import melvotra.util.theUtil;

public class StrutUtil
{
	public static class StrutParam
	{
		public final double midt;
		public final double width;
		public StrutParam(double midt, double width)
		{
			this.midt = midt;
			this.width = width;
		}
	}

	/**
	 * Returns null when ledge2 has no usable overlap with ledge1; otherwise midt and width are
	 * measured along ledge1.
	 */
	public static StrutParam calcStrutParam(LineSeg3D ledge1, LineSeg3D ledge2,
											double midt, double width, double offset, boolean clamp)
	{
		double[] overlap = getOverlap(ledge1, ledge2);
		if(overlap == null) return null;
		double[] edgeseg = Geometry.getEdgeSegment(ledge1, midt, width, overlap[0], overlap[1], offset, clamp);
		StrutParam rval = toStrutParam(ledge1, edgeseg);
		return rval;
	}

	////////////////////////////////////////////////////////////////////////////////
	// figure out the overlapping portion of ledge2 and return as t's in ledge1
	//  if there is no such overlap, return null
	////////////////////////////////////////////////////////////////////////////////
	private static double[] getOverlap(LineSeg3D ledge1, LineSeg3D ledge2)
	{
		// Both ends of ledge2 are mapped to t's on ledge1, clamped to [0,1] by default, so a
		// disjoint ledge2 collapses to 0 or 1.
		double t1 = getCorrespondingT(ledge2, ledge1, ledge2.p1);
		double t2 = getCorrespondingT(ledge2, ledge1, ledge2.p2);
		if(Double.isNaN(t1) || Double.isNaN(t2)) return null;

		// The overlap test below treats ts[0] as the low end and ts[1] as the high end.
		double[] ts = Util.rectify(new double[] { t1, t2 });
		// check for overlap
		if(ts[0] >= 1 || ts[1] <= 0) return null;
		return ts;
	}

	////////////////////////////////////////////////////////////////////////////////
	// compute t in ledge1 that corresponds to t in ledge0
	////////////////////////////////////////////////////////////////////////////////
	public static double getCorrespondingT(LineSeg3D ledge0, LineSeg3D ledge1, Point3d pt)
	{ return getCorrespondingT(ledge0, ledge1, pt, true); }

	/**
	 * Maps pt on ledge0 to a t on ledge1 by rotating it about the lines' intersection by the angle
	 * between them. Returns NaN when the lines do not meet within 1e-6; clampT limits the result
	 * to [0,1].
	 */
	public static double getCorrespondingT(LineSeg3D ledge0, LineSeg3D ledge1, Point3d pt, boolean clampT)
	{
		Vector3d u = ledge0.getDir();
		Vector3d v = ledge1.getDir();
		// When the directions oppose, the base point moves to p2 and v is negated, so u and v
		// agree and the angle between them is at most 90 degrees.
		Point3d w = ledge1.p1;

		// special orientation adjustment: if vectors of the
		// two edges are facing different directions, swap endpoints
		if(u.dot(v) < 0)
		{ w = ledge1.p2; v.negate(); }

		Vector3d norm = Util3D.cross(v, u);
		// A squared cross product under 1e-12 means the edges are parallel; then pt is simply
		// projected onto ledge1's line.
		boolean colinear = theUtil.eq0(norm.dot(norm), 1e-12);
		if(colinear)
		{
			// the special case where lines are colinear is easy
			u.normalize();
			double t2 = Inter3D.nearestTOnLine(ledge1.p1, ledge1.getDir(), pt);
			if(clampT)
			t2 = Util.clampT(t2, 0, 1);
			return t2;
		}

		// 1. transform geometry to a plane
		double angle = Util3D.angle(u, v, norm);
		// The angle is taken with the raw normal; the plane and rotation axis below use the unit
		// one.
		norm.normalize();
		Plane3d plane = new Plane3d(norm, ledge1.p1);
		// ledge0 is projected into ledge1's plane so the two lines are coplanar for the
		// intersection.
		Point3d ptAt0 = plane.projectOntoPlane(ledge0.p1);

		// 2. intersect the two lines
		double[] tis = new double[2];
		if(!Inter3D.copLineLine(ptAt0, u, w, v, tis, 1e-6))
		return Double.NaN;
		Point3d intAt0 = Util3D.linePoint(ptAt0, u, tis[0]);

		// 3. rotate geometry to correct alignment
		//  sequence: Move (-iptx,-ipty) => Rotate => Move (iptx,ipty)
		Matrix4d mat = Util.translateMat(intAt0.x, intAt0.y, intAt0.z);
		// mat = T(+i) * R * T(-i), so a point is shifted by -i first and the rotation pivots on
		// the intersection.
		mat.mul(Util.rotMat(norm.x, norm.y, norm.z, angle));
		mat.mul(Util.translateMat(-intAt0.x, -intAt0.y, -intAt0.z));

		// 4. project point2 to ledge1 plane
		pt = new Point3d(pt);
		// pt was copied above so the caller's point is left untouched.
		mat.transform(pt);

		// bring out the big guns...  distance math would be pain on this
		double t = Util3D.tOnLineSeg(ledge1.p1, ledge1.p2, pt);
		if(clampT)
			t = Util.clampT(t, 0, 1);
		return t;
	}

	public static Point3d[] calcStrutBoundary(LineSeg3D ledge1, LineSeg3D ledge2,
											  double midt, double width)
	{
		double midt2 = getCorrespondingT(ledge1, ledge2, ledge1.get(midt));
		double[] edge1ts = getEdgeTs(ledge1, midt, width);
		// Example: t's 0.4 and 0.6 on a 10-unit edge give length 2.
		double length1 = Math.abs(edge1ts[0] - edge1ts[1])*ledge1.length();
		double[] edge2ts = getEdgeTs(ledge2, midt2, width);
		double length2 = Math.abs(edge2ts[0] - edge2ts[1])*ledge2.length();
		double minlen = Math.min(length1, length2);

		// Both edges use the shorter clipped width so opposite sides of the quad match.
		edge1ts = getEdgeTs(ledge1, midt, minlen);
		Point3d l1pt0 = ledge1.get(edge1ts[0]);
		Point3d l1pt1 = ledge1.get(edge1ts[1]);

		edge2ts = getEdgeTs(ledge2, midt2, minlen);
		Point3d l2pt0 = ledge2.get(edge2ts[0]);
		Point3d l2pt1 = ledge2.get(edge2ts[1]);
		// For opposed edges ledge2's points are swapped so l1ptK and l2ptK lie on the same side.
		if(ledge1.getDir().dot(ledge2.getDir()) < 0)
		{ Point3d pt = l2pt0; l2pt0 = l2pt1; l2pt1 = pt; }

		//  quick hack to handle what amounts to rounding error problems
		//  necessary because getEdgeTs will clip t's (harshly)
		//   without this, length calc is incorrect and it gives rotated-quad answer
		boolean pt0_eq = l2pt0.epsilonEquals(l1pt0, 1e-6);
		boolean pt1_eq = l2pt1.epsilonEquals(l1pt1, 1e-6);
		// Both ends coinciding collapses the boundary to one segment; only one coinciding yields
		// null.
		if(pt0_eq && pt1_eq)
			return new Point3d[] {l1pt0, l1pt1};
		else if(pt0_eq || pt1_eq)
			return null;

		////////////////////////////////////////
		////////////////////////////////////////
		// if struts intersect, the shape will be a rotated quad
		//  return null so that a regular qquad can be generated
		////////////////////////////////////////////////////////
		double[] lineint = isectLinesegLineseg(
								new Point2d(l1pt0.x, l1pt0.y),
								new Point2d(l1pt1.x, l1pt1.y),
								new Point2d(l2pt0.x, l2pt0.y),
								new Point2d(l2pt1.x, l2pt1.y),
								1e-6);
		// Only x and y are tested, z is ignored.
		if(lineint != null)
		return null;

		// This order walks the outline without crossing itself.
		Point3d[] rval = new Point3d[] {l1pt1, l1pt0, l2pt0, l2pt1};
		return rval;
	}

	// return [ts of p0-p1, ts of p2-p3]
	private static double[] isectLinesegLineseg(Point2d p0, Point2d p1, Point2d p2, Point2d p3, double eps)
	{
		double[] ts = melvotra.geometry.Inter2D.isectLineLine(p0,
																	Util2D.vector(p0, p1),
																	p2,
																	Util2D.vector(p2, p3),
																	1e-12);
		if(ts == null) return null;
		if(Util.clampTIfValid(ts, 0, 1, eps))
		return ts;
		return null;
	}

	private static double[] getEdgeTs(LineSeg3D l1, double midt, double width)
	{
		// Half the width as a fraction of the edge: width 2 on length 10 gives 0.1, so midt 0.5
		// yields [0.4, 0.6]. Clamping shortens a strut near an end rather than shifting it.
		double t_len = (width*0.5)/l1.length();
		double ta = midt - t_len;
		double tb = midt + t_len;
		ta = Util.clampT(ta, 0, 1);
		tb = Util.clampT(tb, 0, 1);
		return new double[] { ta, tb };
	}

	public static StrutParam toStrutParam(LineSeg3D edge1, double[] edgeTs)
	{
		if(edgeTs == null) return null;
		double midt = (edgeTs[0] + edgeTs[1])*0.5;
		// Converts back to length: ts 0.4 and 0.6 on length 10 give midt 0.5, width 2.
		double width = edge1.length()*Math.abs(edgeTs[1] - edgeTs[0]);
		StrutParam p = new StrutParam(midt, width);
		return p;
	}
}
