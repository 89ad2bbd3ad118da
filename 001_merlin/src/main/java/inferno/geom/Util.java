package inferno.geom;

import inferno.data2.Edge;

import javax.vecmath.AxisAngle4d;
import javax.vecmath.Matrix3d;
import javax.vecmath.Point3d;
import javax.vecmath.Tuple3d;
import javax.vecmath.Vector3d;

import melvotra.geometry.Inter3D;
import melvotra.geometry.Util3D;

public class Util {
	
	/**
	 * Returns true only if no component is NaN; infinite components still count as valid.
	 */
	public static boolean isValid( Tuple3d t ) {
		return !(Double.isNaN( t.x ) || Double.isNaN( t.y ) || Double.isNaN( t.z ));
		
	}

	public static Point3d edgeCenter( Point3d p1, Point3d p2 ) {
		return new Point3d( (p1.x+p2.x)*0.5, (p1.y+p2.y)*0.5, (p1.z+p2.z)*0.5 );
	}
	
	public static Vector3d projectAlongZ( Plane3d plane, Vector3d distToProject ) {
		return projectAlongZ( new Vector3d(), plane, distToProject, true );		
	}
	
	/**
	 * modify distToProject
	 */
	public static Vector3d projectAlongZEq( Plane3d plane, Vector3d distToProject ) {
		return projectAlongZ( distToProject, plane, distToProject, true );
	}
	
	/**
	 * Reads plane.x/y/z as the normal and picks z so the result's dot product with it is zero.
	 * Example: normal (0,1,1) and input (0,2,0) give z = -2, so (0,2,-2), rescaled to length 2
	 * when computeZ.
	 */
	public static Vector3d projectAlongZ( Vector3d out, Plane3d plane, Vector3d distToProject, boolean computeZ ) {
		// Returns the input unchanged if it has no horizontal part, the normal is horizontal, or
		// the input already lies in the plane.
		if( (distToProject.x==0.0 && distToProject.y==0.0) 
				|| plane.z==0.0
				|| (plane.x*distToProject.x + plane.y*distToProject.y + plane.z*distToProject.z)==0.0 ) {
			
			//can't project straight down
			out.set( distToProject );
			return out;
		}
		double z = (-plane.x*distToProject.x - plane.y*distToProject.y)/plane.z;
		// With computeZ only the direction changes and the length is kept; otherwise x and y are
		// kept and the length grows.
		if( computeZ ) {
			//keep the original length
			double len = distToProject.length();
			out.set( distToProject.x, distToProject.y, z );
			out.normalize();
			out.scale( len );
			
		} else {
			out.set( distToProject.x, distToProject.y, z );
		}
		return out;
	}
	
	public static void projectAlongZ( Point3d out, Point3d distToProject, Plane3d plane ) {
		if( plane.z==0.0 ) {
			//can't project straight down
			out.set( distToProject );
			return;
		}
		// Includes the offset w, so the point lands on the plane itself. Example: normal (0,0,1)
		// and w = -3 give z = 3.
		double z = -(plane.w + plane.x*distToProject.x + plane.y*distToProject.y)/plane.z;
		out.set( distToProject.x, distToProject.y, z );
	}

	public static Vector3d getWallNorm( Edge e, Point3d pos ) {
		Point3d n = Inter3D.nearestPointOnLineSeg( e.n1.p, e.n2.p, pos );
		return getWallNorm( n, pos );
	}
	
	public static Vector3d getWallNormInf( Edge e, Point3d pos ) {
		// Uses the infinite line through the edge, so positions past either end still get a normal
		// perpendicular to the edge.
		Point3d n = Inter3D.nearestPointOnLine( e.n1.p, Util3D.vector( e.n1.p, e.n2.p ), pos );
		return getWallNorm( n, pos );
	}
	
	private static Vector3d getWallNorm( Point3d nearestPoint, Point3d pos ) {
		Vector3d toPtInf = Util3D.vector( nearestPoint, pos );
		double norm2 = toPtInf.lengthSquared(); 
		// A zero vector is returned as is when pos lies on the line, which avoids division by
		// zero.
		if( norm2>0.0 ) toPtInf.scale( 1.0/Math.sqrt( norm2 ) );
		return toPtInf;
	}
	
	public static void rotate( Vector3d rotAxis, double radians, Vector3d in, Vector3d out ) {
		// A null out makes the call do nothing.
		if( out==null ) return;
		Matrix3d rot = new Matrix3d();
		AxisAngle4d tmpAA = new AxisAngle4d();
		tmpAA.set( rotAxis, radians );
		rot.set( tmpAA );
		out.set( in );
		rot.transform( out );
	}

	/**
	 * Each weight is 1 minus the vertex's share of the summed distances, halved so the weights sum
	 * to 1; nearer vertices weigh more. Example: distances 1, 1, 2 give 0.375, 0.375, 0.25.
	 */
	private static double[] getTriInterpParams( Point3d p, Point3d p1, Point3d p2, Point3d p3 ) {
		double d1 = Inter.dist( p, p1 );
		double d2 = Inter.dist( p, p2 );
		double d3 = Inter.dist( p, p3 );
		double sum = d1+d2+d3;
		double s1 = 1-d1/sum;
		double s2 = 1-d2/sum;
		double s3 = 1-d3/sum;
		return new double[] {s1*0.5, s2*0.5, s3*0.5};
	}
	
	private static double triInterp( double[] s, double v1, double v2, double v3 ) {
		return s[0]*v1 + s[1]*v2 + s[2]*v3;
	}
	
	public static double triInterp( Point3d p, Point3d p1, Point3d p2, Point3d p3, double v1, double v2, double v3 ) {
		double[] s = getTriInterpParams( p, p1, p2, p3 );
		return triInterp( s, v1, v2, v3 );
	}

	public static Vector3d triInterp( Point3d p, Point3d p1, Point3d p2, Point3d p3, Vector3d v1, Vector3d v2, Vector3d v3 ) {
		double[] s = getTriInterpParams( p, p1, p2, p3 );
		return new Vector3d( triInterp( s, v1.x, v2.x, v3.x ), 
				triInterp( s, v1.y, v2.y, v3.y ), 
				triInterp( s, v1.z, v2.z, v3.z ) );
	}

	public static Point3d triCenter( Point3d p1, Point3d p2, Point3d p3 ) {
		return new Point3d( (p1.x+p2.x+p3.x)/3.0, (p1.y+p2.y+p3.y)/3.0, (p1.z+p2.z+p3.z)/3.0 );
	}

	/**
	 * Normal direction follows the order p1, p2, p3. Collinear points give a zero cross product,
	 * and normalizing it yields NaN.
	 */
	public static Vector3d triNormal( Point3d p1, Point3d p2, Point3d p3 ) {
		Vector3d v1 = new Vector3d();
		v1.sub( p2, p1 );
		Vector3d v2 = new Vector3d();
		v2.sub( p3, p1 );
		Vector3d norm = new Vector3d();
		norm.cross( v1, v2 );
		norm.normalize();
		return norm;
	}

	/**
	 * @param p1 where the switch boundary is 15 (n1 of edge)
	 * @param p2 where the switch boundary is 58 (likely agent pos)
	 * @param p3 on the mesh *away* from switch boundary (n2 of edge)
	 */
	public static Vector3d dirToMax( Point3d p1, Point3d p2, Point3d p3, 
			double areaMap30, double areaMap58, double areaMap15 ) {
		Vector3d grad = gradient( p1, p2, p3, areaMap30, areaMap58, areaMap15 );
		return new Vector3d( grad.x, grad.y, grad.z );
	}

	/**
	 * @param p1 where the switch boundary is 15 (n1 of edge)
	 * @param p2 where the switch boundary is 58 (likely agent pos)
	 * @param p3 on the mesh *away* from switch boundary (n2 of edge)
	 */
	public static Vector3d dirToMin( Point3d p1, Point3d p2, Point3d p3,
			double areaMap30, double areaMap58, double areaMap15 ) {
		Vector3d grad = gradient( p1, p2, p3, areaMap30, areaMap58, areaMap15 );
		// Negated gradient, so this points toward decreasing values.
		return new Vector3d( -grad.x, -grad.y, -grad.z );
	}

	/**
	 * get direction vector in direction of steepest gradient.
	 * returned direction is in the plane of the triangle w/ points p1,p2,p3
	 * @param p1 where the switch boundary is 15 (n1 of edge)
	 * @param p2 where the switch boundary is 58 (likely agent pos)
	 * @param p3 on the mesh *away* from switch boundary (n2 of edge)
	 */
	private static Vector3d gradient( Point3d p1, Point3d p2, Point3d p3,
			double areaMap30, double areaMap58, double areaMap15 ) {
		// R's columns are orthonormal: the first runs along p1->p2 and the third is normal to the
		// triangle.
		Matrix3d R = getR( p1, p2, p3 ); //change of basis w/ third new basis vect normal to other two
		Matrix3d RI = new Matrix3d();
		RI.invert( R );
		Vector3d rp1 = new Vector3d( 0, 0, 0 ); //zeros because that's the point of change of basis matr
		Vector3d rp2 = new Vector3d( p2.x-p1.x, p2.y-p1.y, p2.z-p1.z );
		Vector3d rp3 = new Vector3d( p3.x-p1.x, p3.y-p1.y, p3.z-p1.z );
		
		//convert to new basis
		RI.transform( rp1 );
		RI.transform( rp2 );
		RI.transform( rp3 );
		
		//we want to fit plane for density of switching
		//(since gradient is normal to parallel level sets and plane defines level sets)		
		
		//fit plane to our transformed points
		Vector3d fitCoef = fitPlane( rp1, rp2, rp3, areaMap30, areaMap58, areaMap15 );
		
		//find gradient from plane coefficients (2 components since third is homogeneous)
		Vector3d rGrad = new Vector3d( fitCoef.y, fitCoef.z, 0 );		
		
		// Back to world coordinates. Equal values at all three points give a zero gradient, which
		// normalizes to NaN and trips the asserts.
		R.transform( rGrad );
		rGrad.normalize();
		
		assert !Double.isNaN( rGrad.x );
		assert !Double.isNaN( rGrad.y );
		assert !Double.isNaN( rGrad.z );
		
		return rGrad;
	}
	
	/**
	 * fit plane to map of areaMap's values at x and y points.
	 * x is parallel to edge p1-p2; z (normal to the triangle) is ignored.
	 */
	private static Vector3d fitPlane( Vector3d p1, Vector3d p2, Vector3d p3,
			double areaMap30, double areaMap58, double areaMap15 ) {		
		// Rows are [1, x, y] per point. The matrix is singular when the three points are collinear
		// in the local plane.
		Matrix3d M = new Matrix3d();
		M.m00 = 1; M.m01 = p1.x; M.m02 = p1.y;
		M.m10 = 1; M.m11 = p2.x; M.m12 = p2.y;
		M.m20 = 1; M.m21 = p3.x; M.m22 = p3.y;
		M.invert();
		Vector3d a = new Vector3d( areaMap30, areaMap58, areaMap15 );
		M.transform( a );
		return a;
	}

	/**
	 * make matrix that transforms points from given basis to standard basis.
	 * basis vectors are columns.
	 */
	public static Matrix3d getR( Point3d p, Point3d p2, Point3d p3 ) {
		Matrix3d R = new Matrix3d();
		
		//change of basis matrix
		Vector3d v1 = new Vector3d();
		Vector3d v2 = new Vector3d();
		Vector3d v3 = new Vector3d();
		basisVectors( p, p2, p3, v1, v2, v3 );
		
		// Basis vectors go in as columns, so R maps local to world coordinates and its inverse
		// maps world to local.
		R.m00 = v1.x; R.m01 = v2.x; R.m02 = v3.x;
		R.m10 = v1.y; R.m11 = v2.y; R.m12 = v3.y;
		R.m20 = v1.z; R.m21 = v2.z; R.m22 = v3.z;
		return R;
	}
	
	public static void constrain( Vector3d vect, double constraint ) {
		if( vect.length()>constraint ) {
			truncate( vect, constraint );
		} else if( vect.length()!=0.0 ) {
			double scaleFactor = constraint/vect.length();
			vect.x = scaleFactor*vect.x;
			vect.y = scaleFactor*vect.y;
			vect.z = scaleFactor*vect.z;
		}
	}
	
	public static void makeVecParallel( Point3d pt, Vector3d vect, Plane3d plane ) {
		Point3d tmp = new Point3d();
		tmp.add( pt, vect );
		double distOffPlane = plane.dot( tmp );
		// The tip already lies on the plane, so vect is left untouched.
		if( distOffPlane==0.0 ) return;
		Vector3d vectTmp = new Vector3d();
		Vector3d norm = plane.getNormal();
		// Moves the tip back along getNormal() by the value plane.dot gave, then the original
		// length is restored below.
		vectTmp.scale( -distOffPlane, norm );
		tmp.add( vectTmp );
		double newLen = vect.length();
		vect.sub( tmp, pt );
		vect.normalize();
		vect.scale( newLen );
	}
	
	public static void truncate( Vector3d vect, double constraint ) {
		double l = vect.length();
		if( l==0 ) return;
		// The 0.99999 factor keeps the result just under constraint so the assert holds; shorter
		// vectors are left alone. Example: length 10, constraint 5 gives 4.99995.
		double scaleFactor = 0.99999*(constraint/l);
		if( scaleFactor<1.0 ) vect.scale( scaleFactor );
		
		assert vect.length()<=constraint;
	}

	/**
	 * make basis vectors for Vector3d's in given plane.
	 * vectors 1 and 2 lie in given plane, vector 3 is normal to it.
	 */
	public static void basisVectors( Point3d p1, Point3d p2, Point3d p3, 
			Vector3d v1, Vector3d v2, Vector3d v3 ) {
		v1.set( p2.x-p1.x, p2.y-p1.y, p2.z-p1.z );
		
		v1.normalize();
		
		// v3 is normal to the triangle and v2 = v3 x v1 completes a right-handed set with v1 and
		// v2 in the plane.
		v3.cross( v1, new Vector3d( p3.x-p1.x, p3.y-p1.y, p3.z-p1.z ) );
		
		v3.normalize();
		
		v2.cross( v3, v1 );
		
	}

	/**
	 * area of triangle including p1, p2, p3 points
	 */
	public static double triArea( Point3d p1, Point3d p2, Point3d p3 ) {
		Vector3d v1 = new Vector3d( p2.x-p1.x, p2.y-p1.y, p2.z-p1.z );
		Vector3d v2 = new Vector3d( p3.x-p1.x, p3.y-p1.y, p3.z-p1.z );
		// Half the magnitude of the cross product of two edge vectors.
		return Inter.cross( v1, v2 ).length()/2.0;
	}

	/**
	 * Linearly interpolate, with 0 <= t <= 1, between a and b.
	 */
	public static double lerp( double a, double b, double t ) {
		// A t outside [0,1] extrapolates rather than clamps.
		return a + (b-a)*t;
	}

	/**
	 * Linearly interpolate, with 0 <= t <= 1, between a and b.
	 */
	public static <T extends Tuple3d> T lerp( T a, T b, double t, T out ) {
		// All arguments are computed before set, so out may be the same object as a or b.
		out.set( lerp(a.x, b.x, t), lerp(a.y, b.y, t), lerp(a.z, b.z, t) );
		return out;
	}

}
