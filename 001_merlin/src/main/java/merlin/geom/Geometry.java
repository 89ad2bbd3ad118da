package merlin.geom;

import java.awt.geom.Path2D;
import java.util.Collection;
import java.util.Iterator;
import java.util.Map;

import javax.vecmath.Matrix4d;
import javax.vecmath.Point2d;
import javax.vecmath.Quat4d;
import javax.vecmath.Vector3d;

import merlin.data.geom.ISolid2D;

import org.jscience.physics.units.SI;
import org.jscience.physics.units.Unit;

import melvotra.delaunay.Mesh;
import melvotra.delaunay.MeshBuilder;
import melvotra.delaunay.TriangulatorInfo;
import melvotra.geometry.LineSeg2D;
import melvotra.geometry.LineSeg3D;
import melvotra.geometry.Plane3d;
import melvotra.geometry.Util;
import melvotra.geometry.Util2D;
import melvotra.util.FilteredCollection;

public class Geometry
{
	public static final Unit LENGTH_UNIT = SI.METER;
	public static final Unit ANGLE_UNIT = SI.RADIAN;
	public static final Unit AREA_UNIT = LENGTH_UNIT.pow(2);
	
	public static final double SHORTEST_ARC_EPSILON = 1e-5;

	/**
	 * LENGTH_UNIT, ANGLE_UNIT and AREA_UNIT are SI base units, so values passed around here are in
	 * meters and radians.
	 */
	private static Matrix4d s_scaleMat1 = Util.scaleMat(-0.34, 34.5, -24.4);
	private static Matrix4d s_scaleMat2 = Util.scaleMat(-0.34, 34.5, -0.244);
	private static Matrix4d s_scaleMat3 = Util.scaleMat(-0.34, 34.5, 0.244);
	private static Matrix4d s_scaleMat4 = Util.scaleMat(-0.34, 34.5, 24.4);

	public static Path2D.Double pointsToPath(Collection<Point2d> points)
	{
		Path2D.Double res = new Path2D.Double();
		pointsToPath(res, points);
		return res;
	}

	/**
	 * The path is reset first, so reuse never keeps old segments. An empty collection leaves it
	 * empty. The path is left open; no closePath is added.
	 */
	public static void pointsToPath(Path2D.Double path, Collection<Point2d> points)
	{
		path.reset();
		if(!points.isEmpty())
		{
			Iterator<Point2d> iter = points.iterator();

			Point2d p = iter.next();
			path.moveTo(p.x,p.y);

			while(iter.hasNext())
			{
				p = iter.next();
				path.lineTo(p.x,p.y);
			}
		}
	}

	public static TriangulatorInfo triangulate(ISolid2D solid, double le, double dt)
	{
		MeshBuilder builder = new MeshBuilder(dt);

		// Only the LineSeg2D pieces of the local boundary become mesh edges; other piece types are
		// filtered out.
		for(LineSeg2D seg : new FilteredCollection<LineSeg2D>(
			solid.getBoundary().toLocalParms(le),LineSeg2D.class))
		{
			builder.addEdge(seg.p1,seg.p2);
		}

		Mesh mesh = builder.build();
		mesh.triangulateEvenOdd(0);
		return mesh.getOutput();
	}

	private static int addPoint(Point2d p, Map<Point2d,Integer> map, Mesh mesh,
		double dt)
	{
		// Rounding to dt makes near-coincident points share one index. Indices come from
		// map.size(), so the map must only be filled through this method.
		p = Util2D.round(p,dt);
		Integer res = map.get(p);
		if(res == null)
		{
			res = map.size();
			mesh.addPoint(p.x,p.y);
			map.put(p,res);
		}
		return res;
	}

	public static double triArea(Point2d p0, Point2d p1, Point2d p2)
	{
		return 0.5*Math.abs(cross(p0,p1,p2));
	}

	/**
	 * Twice the signed area of the triangle; the sign flips with winding. For (0,0),(1,0),(0,1) it
	 * gives -1, so triArea gives 0.5.
	 */
	public static double cross(Point2d p0, Point2d p1, Point2d p2)
	{
		return (p1.x*p0.y - p0.x*p1.y) +
			(p2.x*p1.y - p1.x*p2.y) +
			(p0.x*p2.y - p2.x*p0.y);
	}
	
	public static Vector3d cross(Vector3d v0, Vector3d v1)
	{
		Vector3d res = new Vector3d();
		res.cross(v0,v1);
		return res;
	}
	
	/**
	 * Parallel or zero inputs give a zero cross product, which normalizes to NaN components.
	 */
	public static Vector3d crossN(Vector3d v0, Vector3d v1)
	{
		Vector3d res = new Vector3d();
		res.cross(v0,v1);
		res.normalize();
		return res;
	}
	
	private static boolean lequal(double d0, double d1, double eps)
	{
		return d0-d1 <= eps;
	}
	
	private static boolean gequal(double d0, double d1, double eps)
	{
		return d0-d1 >= -eps;
	}

	/**
	 * Computes an arbitrary vector perpendicular to the argument.
	 * 
	 * @param v
	 * @return A vector perpendicular to the input vector.
	 */
	public static Vector3d getPlaneVec(Vector3d v)
	{
		// A vector with x==0 and one of y or z zero lies in a plane perpendicular to the x axis. A
		// vector along x alone gets the y axis.
		if(v.x==0 && (v.y==0 || v.z==0))
			return new Vector3d(1,0,0);
		else if(v.y==0 && v.z==0)
			return new Vector3d(0,1,0);
		else
		{
			// Otherwise the result is (-y, x, 0)/|xy|, which has unit length. For (3,4,5): cz=0.6,
			// cx=-0.8, giving (-0.8,0.6,0).
			assert v.x!=0 || v.y!=0;
			double cz = v.x/Math.sqrt((v.y*v.y + v.x*v.x));
			double cx = -Math.signum(v.y)*Math.sqrt(1-cz*cz);
			return new Vector3d(cx,cz,0);
		}
	}
	
	public static Quat4d shortestArc(Vector3d v0, Vector3d v1, Vector3d fallback)
	{
		return shortestArc(v0,v1,fallback,SHORTEST_ARC_EPSILON);
	}

	public static Quat4d shortestArc(Vector3d v0, Vector3d v1)
	{
		return shortestArc(v0,v1,null,SHORTEST_ARC_EPSILON);
	}

	public static Quat4d shortestArc(Vector3d v0, Vector3d v1, double eps)
	{
		return shortestArc(v0,v1,null,eps);
	}

	/**
	 * Computes the arc from v0 to v1 as a quaternion, constrained to be the
	 * shortest arc, assuming non-zero vectors are provided.
	 * 
	 * @param fallback Something to return if the inputs are antiparallel. Can
	 *   be null.
	 * @param eps The floating point epsilon used to determine whether the
	 *   inputs are antiparallel.
	 */
	public static Quat4d shortestArc(Vector3d v0, Vector3d v1, Vector3d fallback,
		double eps)
	{
		// The comparisons with -1 and 1 and the half-angle formula assume unit-length inputs.
		double dot = v0.dot(v1);

		if(lequal(dot,-1,eps))
		{
			if(fallback == null)
				fallback = getPlaneVec(v0);

			// A quaternion with w=0 is a 180 degree turn about the fallback axis; getPlaneVec
			// returns a unit axis.
			return new Quat4d(fallback.x,fallback.y,fallback.z,0);
		}
		else if(gequal(dot,1,eps)) //vectors are identical
			return new Quat4d(0,0,0,1);

		Vector3d c = new Vector3d();
		c.cross(v0,v1);

		// s = 2cos(θ/2), so the result is (sin(θ/2)·axis, cos(θ/2)). For x to y: dot=0, s=√2,
		// giving (0,0,0.707,0.707).
		double s = Math.sqrt((1.0 + dot)*2.0);
		double invS = 1.0/s;

		return new Quat4d(c.x*invS, c.y*invS, c.z*invS, s * 0.5);
	}
	
	public static Matrix4d getPlaneToPlaneXform(Plane3d p0, Plane3d p1)
	{
		Vector3d v0 = new Vector3d(p0.x,p0.y,p0.z);
		Vector3d v1 = new Vector3d(p1.x,p1.y,p1.z);

		Quat4d rq = shortestArc(v0,v1);
		
		// Planes store w as minus the distance, as testPlane builds them. This value is the signed
		// distance from p0 to p1 along p1's normal.
		double scaleFactor = -p1.w - (-p0.w);
		
		v1.scale(scaleFactor); //add this vector to v0 to translate the plane
		Matrix4d res = new Matrix4d();
		res.set(rq);
		res.m03 = v1.x;
		res.m13 = v1.y;
		res.m23 = v1.z;
		
		return res;
	}
	
	public static Matrix4d getWorldToLocalXform(Plane3d plane)
	{
		return Util.getWorldToLocalXform(plane);
	}
	
	public static Matrix4d getLocalToWorldXform(Plane3d plane)
	{
		return Util.getLocalToWorldXform(plane);
	}
	
	/**
	 * This will get a new plane from the given transform that is a member
	 * of 'localized' planes. See {@link Util#getWorldToLocalXform(Plane3d)};
	 */
	public static Plane3d getPlane(Matrix4d mat)
	{
		return Util.getPlane(mat);
	}
	
	/**
	 * These test helpers print a plane and the plane recovered from its local-to-world transform,
	 * for comparison by eye.
	 */
	private void testPlane(Vector3d normal, double dist)
	{
		normal.normalize();

		testPlane(new Plane3d(normal.x, normal.y, normal.z, -dist));
	}

	private void testPlane(double x, double y, double z, double w)
	{
		testPlane(new Plane3d(x,y,z,w));
	}

	private void testPlane(Plane3d plane)
	{
		System.out.println("*****normal test*******");
		testPlane1(plane);
		System.out.println("*****random test*******");
		for(int i=0; i<1; i++)
			testPlane1(randomlyTransformPlane(plane));
	}

	private void testPlane1(Plane3d plane)
	{
		System.out.println("plane1: " + plane);

		Matrix4d xform = getLocalToWorldXform(plane);

		Plane3d plane2 = getPlane(xform);

		System.out.println("plane2: " + plane2);
	}

	private Plane3d randomlyTransformPlane(Plane3d plane)
	{
		Matrix4d mat = new Matrix4d();
		mat.setIdentity();

		for(int i = 0; i < 10; i++)
		{
			// Rounding random()*3 yields 0..3. Both 2 and 3 select a rotation, so rotations make
			// up about half the steps.
			int dice = (int)Math.round(Math.random()*3);

			if(dice == 0)
				mat.mul(Util.translateMat(Math.random()*50 - 25,
					Math.random()*50 - 25, Math.random()*50 - 25));
			else if(dice == 1)
				mat.mul(Util.scaleMat(Math.random()*3 - 1.5,
					Math.random()*3 - 1.5, Math.random()*3 - 1.5));
			else
				mat.mul(Util.rotMat(Math.random()*2 - 1,
					Math.random()*2 - 1, Math.random()*2 - 1,
					Math.random()*2*Math.PI - Math.PI));
		}

		return plane.transformBy(mat);
	}

	/**
	 * Finds the edge subset segment found given the rough parms along an
	 * edge.
	 * 
	 * @param edge Geometry forming the edge (assuming infinite extent).
	 * @param ltd Local parm of point on edge.
	 * @param ltp Local parm of point on perimeter.
	 * @param minD Minimum length of segment between ltd and ltp.
	 * @param allowExtend Whether to allow or disallow edge extension.
	 * @return Parms of segment endpoints or null if segment was
     *         rejected based on the inputs.
	 */
	public static double[] getEdgeSegment(LineSeg3D edge, double ltd,
		double ltp, double lteMin, double lteMax, double minD, boolean allowExtend)
	{
		// From here on ltd is treated as the lower parm and ltp as the upper.
		double[] trng = Util.rectify(new double[] {ltd,ltp});
		ltd = trng[0];
		ltp = trng[1];
		// minT is minD as a fraction of edge length; minD 0.5 on a 10 long edge gives 0.05.
		double minT = minD/edge.length();

		// A brush entirely outside [lteMin,lteMax] has no usable segment.
		if(ltp <= lteMin || ltd >= lteMax)
			return null;

		// Extension keeps the brush length, capped at the edge span, and slides it inside. For
		// span 0..1 with ltd 0.8 and ltp 1.3, the result is 0.5..1.
		if(allowExtend)
		{
			double maxRange = lteMax - lteMin;
			double range = ltp - ltd;

			if(range > maxRange)
				range = maxRange;

			if(range < 1e-6 || range < minT)
				return null;

			if(ltp > lteMax) //brush continues past line's ending
			{
				ltp = lteMax;
				ltd = ltp - range;
			}
			else if(ltd < lteMin) //brush continues before line's beginning
			{
				ltd = lteMin;
				ltp = ltd + range;
			}

			return new double[] {ltd,ltp};
		}
		else
		{
			// Without extension the brush is cut down to its overlap with the edge span.
			ltd = Util.clampT(ltd, lteMin, lteMax);
			ltp = Util.clampT(ltp, lteMin, lteMax);

			if(ltd == ltp)
				return null; //too small a brush segment. skip it.

			double range = ltp - ltd;
			if(range < 1e-6 || range < minT)
				return null;

			return new double[] {ltd, ltp};
		}
	}
}
