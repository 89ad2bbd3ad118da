package melvotra.geometry;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.vecmath.Point3d;

/**
 * Convex hexahedron (e.g. a view frustum) given by a near face a0..a3 and the far face b0..b3, bi
 * opposite ai. Its six planes face outward.
 */
public class Box3d extends ConvexHull {
	private static final long serialVersionUID = 1L;

	protected final Point3d[] d_verts;

	public Box3d(AABox box) {
		this(box.getVerts()[0], box.getVerts()[4], box.getVerts()[6], box.getVerts()[2], box.getVerts()[1],
				box.getVerts()[5], box.getVerts()[7], box.getVerts()[3]);
	}

	public Box3d(Point3d a0, Point3d a1, Point3d a2, Point3d a3, Point3d b0, Point3d b1, Point3d b2, Point3d b3) {
		d_verts = new Point3d[] { a0, a1, a2, a3, b0, b1, b2, b3 };
		Point3d c = Util3D.centroid(Arrays.asList(d_verts));
		d_planes = new Plane3d[6];
		int f = 0;
		for (Point3d[] face : faces()) {
			Plane3d pl = new Plane3d(face);
			d_planes[f++] = pl.dot(c) > 0 ? pl.negate() : pl;
		}
	}

	private Point3d[][] faces() {
		Point3d[] v = d_verts;
		return new Point3d[][] { { v[0], v[1], v[2], v[3] }, { v[4], v[5], v[6], v[7] }, { v[0], v[1], v[5], v[4] },
				{ v[1], v[2], v[6], v[5] }, { v[2], v[3], v[7], v[6] }, { v[3], v[0], v[4], v[7] } };
	}

	/** Near face corners 0-3, then far face corners 4-7. */
	public Point3d[] getVerts() {
		return d_verts;
	}

	@Override
	public List<Quad3d> getFaces() {
		List<Quad3d> quads = new ArrayList<Quad3d>(6);
		for (Point3d[] q : faces())
			quads.add(new Quad3d(q[0], q[1], q[2], q[3]));
		return quads;
	}
}
