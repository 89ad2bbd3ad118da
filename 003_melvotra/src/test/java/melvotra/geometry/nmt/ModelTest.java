package melvotra.geometry.nmt;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.vecmath.Point3d;

import org.junit.Test;

import melvotra.geometry.LineSeg3D;
import melvotra.geometry.Plane3d;

public class ModelTest {
	private static final Plane3d FLOOR = new Plane3d(0, 0, 1, 0);

	private static Model square(int group, double x0, double y0, double x1, double y1) {
		Model m = new Model();
		m.addPolygonFace(group, FLOOR, new Point3d[] { new Point3d(x0, y0, 0), new Point3d(x1, y0, 0), new Point3d(x1, y1, 0),
				new Point3d(x0, y1, 0) });
		return m;
	}

	private static double area(Model m) {
		double a = 0;
		for (Face f : m.getFaces())
			a += f.getArea();
		return a;
	}

	/** Cutting one room out of another, as rooms are subtracted: merge, then drop the faces of the cut. */
	@Test
	public void subtractRoom() {
		Model room = square(0, 0, 0, 10, 10);
		Model cut = square(Integer.MAX_VALUE, 8, 4, 12, 6);
		room.merge(cut);
		assertEquals(3, room.getFaces().size());
		List<Face> del = new ArrayList<Face>();
		boolean overlap = false;
		for (Face f : room.getFaces())
			if (f.partOfGroup(Integer.MAX_VALUE)) {
				del.add(f);
				overlap |= f.partOfGroup(0);
			}
		assertTrue(overlap);
		for (Face f : del)
			room.deleteFace(f, true, true);
		assertEquals(1, room.getFaces().size());
		assertEquals(100 - 4, area(room), 1e-9);
		assertFalse(room.getFaces().iterator().next().containsProjected(new Point3d(9, 5, 0), 1e-9));
		for (Edge e : room.getEdges())
			assertEquals(1, e.faces.size());
	}

	/** A boundary drawn across a room splits it in two; the shared edge then joins them back. */
	@Test
	public void splitAndJoin() {
		Model room = square(0, 0, 0, 10, 10);
		room.addEdges(1, Arrays.asList(new LineSeg3D(new Point3d(5, -1, 0), new Point3d(5, 11, 0))));
		assertEquals(2, room.getFaces().size());
		Edge divider = null;
		for (Edge e : room.getEdges())
			if (e.faces.size() == 2)
				divider = e;
		assertEquals(50, room.getFaces().iterator().next().getArea(), 1e-9);
		room.removeEdgeFromFaces(divider);
		assertEquals(1, room.getFaces().size());
		assertEquals(100, area(room), 1e-9);
		Triangulation t = room.triangulate(0);
		double ta = 0;
		for (int i = 0; i < t.tris.length; i += 3) {
			javax.vecmath.Vector3d u = new javax.vecmath.Vector3d(), w = new javax.vecmath.Vector3d();
			u.sub(t.verts[t.tris[i + 1]], t.verts[t.tris[i]]);
			w.sub(t.verts[t.tris[i + 2]], t.verts[t.tris[i]]);
			u.cross(u, w);
			assertTrue(u.z > 0);
			ta += u.z / 2;
		}
		assertEquals(100, ta, 1e-9);
	}

	/** A face crossing another is cut along their common line, and both share the cut edge. */
	@Test
	public void crossingFaces() {
		Model m = square(0, 0, 0, 10, 10);
		Point3d[] ramp = { new Point3d(5, 0, -1), new Point3d(5, 10, -1), new Point3d(5, 10, 1), new Point3d(5, 0, 1) };
		m.addPolygonFace(1, new Plane3d(ramp), ramp);
		assertEquals(4, m.getFaces().size());
		int shared = 0;
		for (Edge e : m.getEdges())
			if (e.faces.size() == 4)
				shared++;
		assertEquals(1, shared);
	}

	/** A box with a box-shaped hole through it keeps its outer faces, loses the cut parts, and gains the hole's walls. */
	@Test
	public void subtractSolids() {
		Model box = cube(0, 0, 0, 4, 4, 4), hole = cube(1, 1, -1, 3, 3, 5);
		Model res = BooleanOp.subtract(box, true, hole, true);
		assertNotSame(box, res);
		double a = 0;
		for (Face f : res.getFaces())
			a += f.getArea();
		assertEquals(6 * 16 - 2 * 4 + 4 * 8, a, 1e-6);
		assertSame(box, BooleanOp.subtract(box, true, cube(5, 5, 5, 6, 6, 6), true));
		for (Face f : res.getFaces()) {
			assertTrue(NmtUtil.faceInSolid(cube(-1, -1, -1, 5, 5, 5), res, f));
			assertFalse(NmtUtil.faceInSolid(cube(5, -1, -1, 9, 5, 5), res, f));
		}
	}

	/** A picked floor point is found in its face near every corner, whichever way the shared edge was made. */
	@Test
	public void findFaceNearEveryCorner() {
		Model m = new Model();
		m.addPolygonFace(0, FLOOR, new Point3d[] { new Point3d(0, 0, 0), new Point3d(10, 0, 0), new Point3d(10, 10, 0) });
		m.addPolygonFace(1, FLOOR, new Point3d[] { new Point3d(0, 0, 0), new Point3d(10, 10, 0), new Point3d(0, 10, 0) });
		for (double[] p : new double[][] { { 1, 0.5 }, { 9, 1 }, { 9.5, 9 }, { 0.5, 1 }, { 9, 9.5 }, { 1, 9 } })
			assertNotNull(m.findFace(new Point3d(p[0], p[1], 0)));
	}

	/** The hit is a parameter of the segment, as the callers hand it to LineSeg3D.get. */
	@Test
	public void segmentHitsFace() {
		Model room = square(0, 0, 0, 10, 10);
		LineSeg3D ray = new LineSeg3D(new Point3d(2, 3, 4), new Point3d(2, 3, -4));
		double[] t = room.isect(ray, room.getFaces().iterator().next());
		assertEquals(1, t.length);
		assertTrue(ray.get(t[0]).epsilonEquals(new Point3d(2, 3, 0), 1e-9));
	}

	private static Model cube(double x0, double y0, double z0, double x1, double y1, double z1) {
		Point3d[] v = new Point3d[8];
		for (int i = 0; i < 8; i++)
			v[i] = new Point3d((i & 4) != 0 ? x1 : x0, (i & 2) != 0 ? y1 : y0, (i & 1) != 0 ? z1 : z0);
		int[][] faces = { { 0, 1, 3, 2 }, { 4, 6, 7, 5 }, { 0, 4, 5, 1 }, { 2, 3, 7, 6 }, { 0, 2, 6, 4 }, { 1, 5, 7, 3 } };
		Model m = new Model();
		for (int[] f : faces) {
			Point3d[] p = { v[f[0]], v[f[1]], v[f[2]], v[f[3]] };
			m.addPolygonFace(0, new Plane3d(p), p);
		}
		return m;
	}
}
