package melvotra.geometry;

import java.io.Serializable;

import javax.vecmath.Matrix4d;
import javax.vecmath.Point3d;

/**
 * Axis-aligned box. A new box is empty (min above max) until points or boxes are added.
 * Containment codes, as the R-tree tests use them: 0 inside, 1 intersecting, 2 outside.
 */
public class AABox implements Serializable, Cloneable {
	private static final long serialVersionUID = 1L;

	public static final int INSIDE = 0, INTERSECTING = 1, OUTSIDE = 2;

	public Point3d min = new Point3d(Double.POSITIVE_INFINITY, Double.POSITIVE_INFINITY, Double.POSITIVE_INFINITY);
	public Point3d max = new Point3d(Double.NEGATIVE_INFINITY, Double.NEGATIVE_INFINITY, Double.NEGATIVE_INFINITY);

	public AABox() {
	}

	public AABox(AABox box) {
		min.set(box.min);
		max.set(box.max);
	}

	public AABox(Point3d... pts) {
		add(pts);
	}

	public AABox(Point3d p) {
		add(p);
	}

	public AABox(Point3d p1, Point3d p2) {
		add(p1);
		add(p2);
	}

	public AABox(double minx, double miny, double minz, double maxx, double maxy, double maxz) {
		set(minx, miny, minz, maxx, maxy, maxz);
	}

	public void set(Point3d min, Point3d max) {
		this.min.set(min);
		this.max.set(max);
	}

	public void set(double minx, double miny, double minz, double maxx, double maxy, double maxz) {
		min.set(minx, miny, minz);
		max.set(maxx, maxy, maxz);
	}

	public void add(Point3d p) {
		addForMin(p);
		addForMax(p);
	}

	public void add(Point3d... pts) {
		for (Point3d p : pts)
			add(p);
	}

	public void add(AABox box) {
		if (!box.isValid())
			return;
		addForMin(box.min);
		addForMax(box.max);
	}

	public void addForMin(Point3d p) {
		min.set(Math.min(min.x, p.x), Math.min(min.y, p.y), Math.min(min.z, p.z));
	}

	public void addForMax(Point3d p) {
		max.set(Math.max(max.x, p.x), Math.max(max.y, p.y), Math.max(max.z, p.z));
	}

	public boolean isValid() {
		return min.x <= max.x && min.y <= max.y && min.z <= max.z;
	}

	public boolean isInfinite() {
		return Double.isInfinite(min.x) || Double.isInfinite(min.y) || Double.isInfinite(min.z)
				|| Double.isInfinite(max.x) || Double.isInfinite(max.y) || Double.isInfinite(max.z);
	}

	public Point3d getMin() {
		return new Point3d(min);
	}

	public Point3d getMax() {
		return new Point3d(max);
	}

	public double getMinX() { return min.x; }
	public double getMinY() { return min.y; }
	public double getMinZ() { return min.z; }
	public double getMaxX() { return max.x; }
	public double getMaxY() { return max.y; }
	public double getMaxZ() { return max.z; }

	/** Size along x. */
	public double getWidth() {
		return max.x - min.x;
	}

	/** Size along y. */
	public double getDepth() {
		return max.y - min.y;
	}

	/** Size along z. */
	public double getHeight() {
		return max.z - min.z;
	}

	public Point3d getCenter() {
		return new Point3d((min.x + max.x) / 2, (min.y + max.y) / 2, (min.z + max.z) / 2);
	}

	/** Volume, with each side no smaller than minSide. */
	public double volume(double minSide) {
		if (!isValid())
			return 0;
		return Math.max(getWidth(), minSide) * Math.max(getDepth(), minSide) * Math.max(getHeight(), minSide);
	}

	/** The 8 corners, new points; bit 4 is max x, bit 2 max y, bit 1 max z. */
	public Point3d[] getVerts() {
		Point3d[] v = new Point3d[8];
		for (int i = 0; i < 8; i++)
			v[i] = new Point3d((i & 4) != 0 ? max.x : min.x, (i & 2) != 0 ? max.y : min.y, (i & 1) != 0 ? max.z : min.z);
		return v;
	}

	/** The 6 faces (-x, +x, -y, +y, -z, +z) as 4 corners each, wound outward. */
	public Point3d[][] getFaces() {
		Point3d[] v = getVerts();
		int[][] ix = { { 2, 0, 1, 3 }, { 4, 6, 7, 5 }, { 0, 4, 5, 1 }, { 6, 2, 3, 7 }, { 0, 2, 6, 4 }, { 5, 7, 3, 1 } };
		Point3d[][] faces = new Point3d[6][];
		for (int f = 0; f < 6; f++)
			faces[f] = new Point3d[] { v[ix[f][0]], v[ix[f][1]], v[ix[f][2]], v[ix[f][3]] };
		return faces;
	}

	public boolean contains(Point3d p) {
		return contains(p, 0);
	}

	public boolean contains(Point3d p, double tol) {
		return p.x >= min.x - tol && p.x <= max.x + tol && p.y >= min.y - tol && p.y <= max.y + tol
				&& p.z >= min.z - tol && p.z <= max.z + tol;
	}

	/** Strictly inside, off the faces. */
	public boolean innerPt(Point3d p) {
		return p.x > min.x && p.x < max.x && p.y > min.y && p.y < max.y && p.z > min.z && p.z < max.z;
	}

	/** True when the point lies outside the box. */
	public boolean cull(Point3d p) {
		return !contains(p);
	}

	public int contains(AABox box) {
		return contains(box, 0);
	}

	/** 0 when box lies within this (grown by tol), 2 when apart, else 1. */
	public int contains(AABox box, double tol) {
		if (!intersects(box, tol))
			return OUTSIDE;
		if (box.min.x >= min.x - tol && box.max.x <= max.x + tol && box.min.y >= min.y - tol && box.max.y <= max.y + tol
				&& box.min.z >= min.z - tol && box.max.z <= max.z + tol)
			return INSIDE;
		return INTERSECTING;
	}

	public boolean intersects(AABox box) {
		return intersects(box, 0);
	}

	public boolean intersects(AABox box, double tol) {
		return box.min.x <= max.x + tol && box.max.x >= min.x - tol && box.min.y <= max.y + tol
				&& box.max.y >= min.y - tol && box.min.z <= max.z + tol && box.max.z >= min.z - tol;
	}

	/** Replaces this box by the box around its transformed corners. */
	public void transformEq(Matrix4d xform) {
		if (!isValid())
			return;
		Point3d[] v = getVerts();
		min.set(Double.POSITIVE_INFINITY, Double.POSITIVE_INFINITY, Double.POSITIVE_INFINITY);
		max.set(Double.NEGATIVE_INFINITY, Double.NEGATIVE_INFINITY, Double.NEGATIVE_INFINITY);
		for (Point3d p : v) {
			xform.transform(p);
			add(p);
		}
	}

	/**
	 * A copy usable for framing a view: an empty box becomes a cube of side size about the origin, and a
	 * side thinner than minSide is widened to size about its middle.
	 */
	public AABox ensureValidSize(double size, double minSide) {
		if (!isValid() || isInfinite())
			return new AABox(-size / 2, -size / 2, -size / 2, size / 2, size / 2, size / 2);
		AABox box = new AABox(this);
		double[] lo = { min.x, min.y, min.z }, hi = { max.x, max.y, max.z };
		for (int i = 0; i < 3; i++) {
			if (hi[i] - lo[i] < minSide) {
				double mid = (hi[i] + lo[i]) / 2;
				lo[i] = mid - size / 2;
				hi[i] = mid + size / 2;
			}
		}
		box.set(lo[0], lo[1], lo[2], hi[0], hi[1], hi[2]);
		return box;
	}

	public AABoxf toAABoxf() {
		return new AABoxf(this);
	}

	@Override
	public Object clone() {
		return new AABox(this);
	}

	@Override
	public boolean equals(Object o) {
		return o instanceof AABox && ((AABox) o).min.equals(min) && ((AABox) o).max.equals(max);
	}

	@Override
	public int hashCode() {
		return min.hashCode() * 31 + max.hashCode();
	}

	@Override
	public String toString() {
		return "AABox[" + min + " - " + max + "]";
	}
}
