package eltabex.legacy_2006_2.geom;

import java.io.Serializable;
import java.util.Arrays;

import javax.vecmath.Point3d;

import eltabex.legacy_2006_2.melvotra.scene3d.Point3D;

/**
 * A hexahedron given by eight corners: 0-3 the bottom (min z) face counter-clockwise from
 * (min x, min y), 4-7 the top face above them. Faces are indexed min x, max x, min y, max y, min z,
 * max z, each wound so that its normal points outwards.
 */
public class Prism implements Serializable, Cloneable {
	static final long serialVersionUID = 1L;

	private static final int[][] FACES = { { 0, 4, 7, 3 }, { 1, 2, 6, 5 }, { 0, 1, 5, 4 }, { 3, 7, 6, 2 },
			{ 0, 3, 2, 1 }, { 4, 5, 6, 7 } };

	private Point3d[] d_points;

	public Prism(double xMin, double xMax, double yMin, double yMax, double zMin, double zMax) {
		this(new Point3d[] { new Point3d(xMin, yMin, zMin), new Point3d(xMax, yMin, zMin), new Point3d(xMax, yMax, zMin),
				new Point3d(xMin, yMax, zMin), new Point3d(xMin, yMin, zMax), new Point3d(xMax, yMin, zMax),
				new Point3d(xMax, yMax, zMax), new Point3d(xMin, yMax, zMax) });
	}

	public Prism(Point3d[] eightPoints) {
		d_points = eightPoints;
	}

	public Point3d getPoint(int index) {
		return d_points[index];
	}

	/** A new quad of the face, with copies of its corners and no props. */
	public Quad getFace(byte face) {
		int[] ix = FACES[face];
		return new Quad(new Point3d(d_points[ix[0]]), new Point3d(d_points[ix[1]]), new Point3d(d_points[ix[2]]),
				new Point3d(d_points[ix[3]]), null);
	}

	/** The given face of the box from min to max. */
	public static Quad getFaceForBox(Point3D min, Point3D max, int face, PrimProps props) {
		Quad q = new Prism(min.x, max.x, min.y, max.y, min.z, max.z).getFace((byte) face);
		q.setProps(props);
		return q;
	}

	public Object clone() {
		Point3d[] pts = new Point3d[d_points.length];
		for (int m = 0; m < pts.length; m++)
			pts[m] = new Point3d(d_points[m]);
		return new Prism(pts);
	}

	public boolean equals(Object obj) {
		return obj instanceof Prism && Arrays.equals(d_points, ((Prism) obj).d_points);
	}

	public int hashCode() {
		return Arrays.hashCode(d_points);
	}
}
