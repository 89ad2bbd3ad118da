package melvotra.geometry.objs;

import java.util.Arrays;
import java.util.Collection;

import javax.vecmath.Matrix4d;
import javax.vecmath.Point3d;

import melvotra.geometry.AABox;
import melvotra.geometry.Util3D;
import melvotra.util.HashPool;

/**
 * Axis-aligned rectangle in the plane {x, y, z}[d_plane] = d_planeVal (d_plane 0, 1, 2). Its local
 * bounds are on the two other axes in order: (y, z) for 0, (x, z) for 1, (x, y) for 2. It explodes
 * into one Quad.
 */
public class AARectangle implements IGeom {
	private static final long serialVersionUID = 1L;

	public final byte d_plane;
	public final double d_planeVal;
	public final double d_minx, d_miny, d_maxx, d_maxy;

	/** An empty rectangle at x = 0. */
	public AARectangle() {
		this((byte) 0, 0, 0, 0, 0, 0);
	}

	public AARectangle(byte plane, double planeVal, double minx, double miny, double maxx, double maxy) {
		d_plane = plane;
		d_planeVal = planeVal;
		d_minx = minx;
		d_miny = miny;
		d_maxx = maxx;
		d_maxy = maxy;
	}

	/** The rectangle spanned by two corners; it lies across the axis of least extent. */
	public static AARectangle construct(Point3d p1, Point3d p2) {
		Point3d min = new Point3d(p1), max = new Point3d(p2);
		Util3D.rectify(min, max);
		double dx = max.x - min.x, dy = max.y - min.y, dz = max.z - min.z;
		if (dx <= dy && dx <= dz)
			return new AARectangle((byte) 0, min.x, min.y, min.z, max.y, max.z);
		if (dy <= dz)
			return new AARectangle((byte) 1, min.y, min.x, min.z, max.x, max.z);
		return new AARectangle((byte) 2, min.z, min.x, min.y, max.x, max.y);
	}

	private Point3d to3d(double u, double v) {
		switch (d_plane) {
			case 0: return new Point3d(d_planeVal, u, v);
			case 1: return new Point3d(u, d_planeVal, v);
			default: return new Point3d(u, v, d_planeVal);
		}
	}

	/** Corners counter-clockwise in local coordinates from (minx, miny). */
	private Point3d getPoint(int i) {
		switch (i) {
			case 0: return to3d(d_minx, d_miny);
			case 1: return to3d(d_maxx, d_miny);
			case 2: return to3d(d_maxx, d_maxy);
			case 3: return to3d(d_minx, d_maxy);
		}
		return null;
	}

	private Point3d[] points() {
		return new Point3d[] { getPoint(0), getPoint(1), getPoint(2), getPoint(3) };
	}

	public AABox getBoundingBox(AABox aabb) {
		aabb.add(getPoint(0));
		aabb.add(getPoint(2));
		return aabb;
	}

	public IDOG getDOG() {
		return IDOG.FREE;
	}

	/** An aligned transform gives a rectangle again, any other a Quad. */
	public IGeom transform(Matrix4d xform) {
		if (GeomUtil.isAxisAlignedTransform(xform))
			return construct(Util3D.xform(xform, getPoint(0)), Util3D.xform(xform, getPoint(2)));
		Point3d[] p = GeomUtil.xformVerts(points(), xform);
		return new Quad(p[0], p[1], p[2], p[3]);
	}

	public IGeom optimize(HashPool<Point3d> pool) {
		return this;
	}

	public boolean isAxisAlignedBlock(Matrix4d parentXform) {
		return false;
	}

	public boolean isShell() {
		return true;
	}

	public boolean canExplode() {
		return true;
	}

	public int getNumPrims(int types) {
		return (types & 1) != 0 ? 1 : 0;
	}

	public Collection<IGeom> explode(Collection<IGeom> prims, Matrix4d parentXform, double errorTol) {
		Point3d[] p = parentXform == null ? points() : GeomUtil.xformVerts(points(), parentXform);
		prims.add(new Quad(p[0], p[1], p[2], p[3]));
		return prims;
	}

	@Override
	public boolean equals(Object o) {
		if (o == null || o.getClass() != getClass())
			return false;
		AARectangle r = (AARectangle) o;
		return r.d_plane == d_plane && r.d_planeVal == d_planeVal && r.d_minx == d_minx && r.d_miny == d_miny
				&& r.d_maxx == d_maxx && r.d_maxy == d_maxy;
	}

	@Override
	public int hashCode() {
		return Arrays.hashCode(new double[] { d_plane, d_planeVal, d_minx, d_miny, d_maxx, d_maxy });
	}
}
