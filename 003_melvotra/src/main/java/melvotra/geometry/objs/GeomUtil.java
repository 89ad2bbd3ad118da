package melvotra.geometry.objs;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.ConcurrentModificationException;
import java.util.List;

import javax.vecmath.AxisAngle4d;
import javax.vecmath.Matrix4d;
import javax.vecmath.Point3d;
import javax.vecmath.Vector3d;

import melvotra.geometry.GeomConstants;
import melvotra.geometry.Util3D;
import melvotra.util.Pair;
import melvotra.util.theUtil;

public class GeomUtil {

	/**given geo list or tree, make a list of geoms filtered down to types. Note that
	 * any geo in a tree that cant be exploded and is requested gets replaced with null
	 * in the returned list*/
	public static <T extends IGeom> List<T> explodeToTypes(Collection<? extends IGeom> geomList, Class<? extends T>... types) {
		List<T> objs = new ArrayList<T>();
		for (IGeom geom : geomList) {
			if (isType(geom, types)) {
				objs.add((T) geom);
			}
			else if (geom.canExplode()) {
				// Sub-geometry is exploded with no parent transform and zero error tolerance.
				Collection<IGeom> subGeom = geom.explode(new ArrayList<IGeom>(), null, 0);
				objs.addAll(explodeToTypes(subGeom, types));
			}
			else {
				//must fill holes for geo that cant be exploded since callers
				// expect a geo to be replaced as index of orig list even if cant explode.
				int numPrims = geom.getNumPrims(7);
				for (int i = 0; i < numPrims; i++)
					objs.add(null);
			}
		}
		return objs;
	}

	/**
	 * Returns true on the first class that accepts o. No types or a null o gives false.
	 */
	public static boolean isType(Object o, Class... types) {
		for (int i = 0; i < types.length; i++)
			if (types[i].isInstance(o))
				return true;
		return false;
	}

	public static Point3d[] getVerts(IPolygon poly) {
		// An NGon's own array is returned, not a copy, so callers must not write to it.
		if (poly instanceof NGon)
			return ((NGon) poly).points;
		Point3d[] verts = new Point3d[poly.getNumPoints()];
		for (int i = 0; i < verts.length; i++)
			verts[i] = poly.getPoint(i);
		return verts;
	}

	/**given geo list or tree, make a list of geoms filtered down to types. Note that
	 * any geo in a tree that cant be exploded and is requested gets replaced with null
	 * in the returned list*/
	public static <T extends IGeom> List<T> explodeToTypes(IGeom geom, Class<? extends T>... types) {
		return explodeToTypes(Arrays.asList(geom), types);
	}

	/**
	 * Three points make a Triangle and four a Quad. Any other count, including fewer than three,
	 * makes an NGon.
	 */
	public static IPolygon newPoly(Point3d[] points) {
		if (points.length == 3)
			return new Triangle(points[0], points[1], points[2]);
		else if (points.length == 4)
			return new Quad(points[0], points[1], points[2], points[3]);
		else
			return new NGon(points);
	}

	/**
	 * Equal when poly2 holds the same points in the same cyclic order from any start: (a,b,c)
	 * equals (b,c,a) but not (a,c,b). Only poly2's first match of poly1's first point is tried.
	 */
	public static boolean polysEqual(IPolygon poly1, IPolygon poly2) {
		int count = poly1.getNumPoints();
		if (count != poly2.getNumPoints())
			return false;
		if (count == 0)
			return true;
		int startIx2 = -1;
		Point3d firstPoint = poly1.getPoint(0);
		for (int i = 0; i < count; i++) {
			if (firstPoint.equals(poly2.getPoint(i))) {
				startIx2 = i;
				break;
			}
		}
		if (startIx2 == -1)
			return false;

		int j = 1;
		int k = (startIx2 + 1) % count;
		while (j < count) {
			Point3d point1 = poly1.getPoint(j);
			Point3d point2 = poly2.getPoint(k);
			if (!point1.equals(point2))
				return false;
			j++;
			k = (k + 1) % count;
		}
		return true;
	}

	/**given geo list or tree, make a list of geoms filtered down to types. Note that
	 * any geo in a tree that cant be exploded and is requested gets replaced with null
	 * in the returned list*/
	public static <T extends IGeom> List<T> explodeToType(Collection<? extends IGeom> geomList, Class<T> type) {
		List<T> objs = new ArrayList<T>();
		for (IGeom geom : geomList) {
			if (type.isInstance(geom)) {
				objs.add((T) geom);
			}
			else if (geom.canExplode()) {
				Collection<IGeom> subGeom = geom.explode(new ArrayList<IGeom>(), null, 0);
				try {
					objs.addAll(explodeToType(subGeom, type));
				}
				catch (ConcurrentModificationException e) {
					e.printStackTrace();
				}
			}
			else {
				//must fill holes for geo that cant be exploded since callers
				// expect a geo to be replaced as index of orig list even if cant explode.
				int numPrims = geom.getNumPrims(7);
				for (int i = 0; i < numPrims; i++)
					objs.add(null);
			}
		}
		return objs;
	}

	/**given geo list or tree, make a list of geoms filtered down to types. Note that
	 * any geo in a tree that cant be exploded and is requested gets replaced with null
	 * in the returned list*/
	public static <T extends IGeom> List<T> explodeToType(IGeom geom, Class<T> type) {
		return explodeToType(Arrays.asList(geom), type);
	}

	public static boolean obeysDOG(Matrix4d xform, IDOG dog) {
		if (dog == IDOG.FREE)
			return true;
		else if (dog == IDOG.ALIGNED)
			return isAxisAlignedTransform(xform);

		// Other modes need a rotation. A transform that getRotation rejects never obeys, and a
		// zero angle always does.
		AxisAngle4d aa = getRotation(xform);
		if (aa == null)
			return false;
		if (aa.angle == 0)
			return true;

		//grab allowed rotation type for each axis
		int[] rots = new int[]{
				dog.getAllowedRotation(0), dog.getAllowedRotation(1), dog.getAllowedRotation(2)

		};

		//vecs for each axis to match
		Vector3d[][] vecs = new Vector3d[][]{
				{
						GeomConstants.VEC3D_XPOS, GeomConstants.VEC3D_XNEG
				},{
						GeomConstants.VEC3D_YPOS, GeomConstants.VEC3D_YNEG
				},{
						GeomConstants.VEC3D_ZPOS, GeomConstants.VEC3D_ZNEG
				}
		};


		Vector3d axis = new Vector3d(aa.x, aa.y, aa.z);
		axis.normalize();
		// The first principal axis the rotation axis lies on decides. For example, angle PI gives
		// num90s 2.0, which passes code 1.
		for (int i = 0; i < 3; i++) {
			if (axis.epsilonEquals(vecs[i][0], 1e-6) || axis.epsilonEquals(vecs[i][1], 1e-6))
				switch (rots[i]) {
					case 0:
						return aa.angle == 0 ? true : false;
					case 1:
						double num90s = Math.abs(aa.angle / (Math.PI / 2));
						return theUtil.eq0(num90s - Math.floor(num90s), 1e-6);
					case 2:
						return true;
				}
		}
		//if all ANY, obey
		if (rots[0] == rots[1] && rots[0] == rots[2] && rots[0] == 2)
			return true;

		return false;
	}

	public static boolean isAxisAlignedTransform(Matrix4d xform) {
		AxisAngle4d angle = getRotation(xform);
		if (angle == null)
			return false;
		if (angle.angle == 0.0)
			return true;

		Vector3d axis = new Vector3d(angle.x, angle.y, angle.z);
		axis.normalize();
		//if axis isnt 1 of 6 special, done
		if (!axis.epsilonEquals(GeomConstants.VEC3D_XPOS, 1e-6)
				&& !axis.epsilonEquals(GeomConstants.VEC3D_XNEG, 1e-6)
				&& !axis.epsilonEquals(GeomConstants.VEC3D_YPOS, 1e-6)
				&& !axis.epsilonEquals(GeomConstants.VEC3D_YNEG, 1e-6)
				&& !axis.epsilonEquals(GeomConstants.VEC3D_ZPOS, 1e-6)
				&& !axis.epsilonEquals(GeomConstants.VEC3D_ZNEG, 1e-6))
		{
			return false;
		}
		// The angle must be a whole number of quarter turns: 3*PI/2 gives 3.0 and passes, while
		// PI/4 gives 0.5 and fails.
		double num90s = Math.abs(angle.angle / (Math.PI / 2));
		return theUtil.eq0(num90s - Math.floor(num90s), 1e-6);
	}

	public static List<Pair<PolyLine, Integer>> getFaceOutlines(IGeom geom) {
		List<Pair<PolyLine, Integer>> lines = new ArrayList<Pair<PolyLine, Integer>>(geom.getNumPrims(1));
		List<IPolygon> polys = GeomUtil.explodeToType(geom, IPolygon.class);
		for (int i = 0; i < polys.size(); i++) {
			IPolygon poly = polys.get(i);
			if (poly == null)
				continue;
			int ix = 0;
			// Splits a polygon into closed loops wherever a loop's first point recurs, so
			// a,b,c,a,d,e,f gives a,b,c,a and d,e,f,d. The polygon needs at least one point.
			do {
				Point3d first = poly.getPoint(ix++);
				List<Point3d> verts = new ArrayList<Point3d>(poly.getNumPoints() + 1);
				verts.add(first);
				while (ix < poly.getNumPoints()) {
					Point3d next = poly.getPoint(ix++);
					if (first.equals(next)) {
						break;
					}
					else
						verts.add(next);
				}
				verts.add(first);
				PolyLine pl = new PolyLine(verts.toArray(new Point3d[verts.size()]), true);
				// The Integer is the index in the exploded list, where nulls keep primitive
				// positions.
				lines.add(new Pair<PolyLine, Integer>(pl, i));
			} while (ix < poly.getNumPoints());
		}

		return lines;

	}


	public static void flatten(IGeom geom, List<IGeom> geoms) {
		// Groups are expanded depth-first and are never added themselves.
		if (geom instanceof GeomGroup) {
			for (IGeom child : ((GeomGroup) geom).children)
				flatten(child, geoms);
		}
		else
			geoms.add(geom);
	}

	public static List<IGeom> flatten(IGeom geom) {
		List<IGeom> geoms = new ArrayList<IGeom>();
		flatten(geom, geoms);
		return geoms;
	}

	public static AxisAngle4d getRotation(Matrix4d xform) {
		//get rotation. Special case identity. Check for aligned by looking for axis. Since u could have rotation that changes axis back to orig
		// after 2 rotations (eg on y then x axis), just be sure angle is multiple of PI/2.
		//check 'identity' for special case rotation by PI around 1 axis
		AxisAngle4d aa = new AxisAngle4d();
		aa.set(xform);
		// When set() reports identity, the diagonal signs separate a half turn from identity. Diag
		// (1,-1,-1) and diag (-1,1,1) both become PI about X, and equal signs become angle 0.
		if (aa.x == 0.0 && aa.y == 1.0 && aa.z == 0.0 && aa.angle == 0.0) //identity
		{
			double sig0 = Math.signum(xform.m00);
			double sig1 = Math.signum(xform.m11);
			double sig2 = Math.signum(xform.m22);
			if (sig0 != 0 && sig1 != 0 && sig2 != 0 //no zeros on diag
					&& theUtil.eq0(xform.m01, 1e-12) && theUtil.eq0(xform.m10, 1e-12) && theUtil.eq0(xform.m20, 1e-12) //no offdiags
					&& theUtil.eq0(xform.m02, 1e-12) && theUtil.eq0(xform.m21, 1e-12) && theUtil.eq0(xform.m12, 1e-12))
			{
				if (sig0 != sig1 && sig1 == sig2)
					aa.set(1, 0, 0, Math.PI);
				else if (sig0 != sig1 && sig0 == sig2)
					aa.set(0, 1, 0, Math.PI);
				else if (sig0 == sig1 && sig1 != sig2)
					aa.set(0, 0, 1, Math.PI);
				else
					aa.set(0, 0, 1, 0);
			}
			else
				return null; //not aligned even if rotating on 1 axis
		}
		return aa;
	}

	public static Point3d[] xformVerts(Point3d[] vertices, Matrix4d xform) {
		Point3d[] newVerts = new Point3d[vertices.length];
		for (int i = 0; i < vertices.length; i++)
			newVerts[i] = Util3D.xform(xform, vertices[i]);
		return newVerts;
	}

	public static Vector3d getClosestAxis(Vector3d vec) {
		// Picks the axis whose dot product magnitude is nearest 1, with ties going to X, then Y.
		// For example, (0.2,-0.9,0.1) gives YNEG. XNEG is kept only if all three diffs are NaN.
		Vector3d axis = GeomConstants.VEC3D_XNEG;
		double closestDotDiff = Double.MAX_VALUE;
		final double xdot = vec.dot(GeomConstants.VEC3D_XPOS);
		final double ydot = vec.dot(GeomConstants.VEC3D_YPOS);
		final double zdot = vec.dot(GeomConstants.VEC3D_ZPOS);
		final double xdotDiff = Math.abs(Math.abs(xdot) - 1); //diminish to 0
		final double ydotDiff = Math.abs(Math.abs(ydot) - 1);
		final double zdotDiff = Math.abs(Math.abs(zdot) - 1);

		if (xdotDiff < closestDotDiff) {
			closestDotDiff = xdotDiff;
			axis = xdot < 0 ? GeomConstants.VEC3D_XNEG : GeomConstants.VEC3D_XPOS;
		}
		if (ydotDiff < closestDotDiff) {
			closestDotDiff = ydotDiff;
			axis = ydot < 0 ? GeomConstants.VEC3D_YNEG : GeomConstants.VEC3D_YPOS;
		}
		if (zdotDiff < closestDotDiff) {
			closestDotDiff = zdotDiff;
			axis = zdot < 0 ? GeomConstants.VEC3D_ZNEG : GeomConstants.VEC3D_ZPOS;
		}
		return axis;
	}


	/**
	 * The order -X, +X, -Y, +Y, -Z, +Z matches AABoxGeom's face indexes, and even indexes are
	 * negative. These are shared mutable objects.
	 */
	public static final Vector3d AXIS_VECS[] = {
			new Vector3d(-1, 0, 0), new Vector3d(1, 0, 0), new Vector3d(0, -1, 0), new Vector3d(0, 1, 0),
			new Vector3d(0, 0, -1), new Vector3d(0, 0, 1)
	};


}
