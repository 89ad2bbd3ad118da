package melvotra.delaunay;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import javax.vecmath.Point2d;

import org.junit.Test;

public class MeshBuilderTest {

	/** A square with a square hole, given with near-duplicate corners, triangulates to exactly its area. */
	@Test
	public void triangulateWithHole() {
		MeshBuilder mb = new MeshBuilder(1e-6);
		double[][] loops = { { 0, 0, 10, 0, 10, 10, 0, 10 }, { 4, 4, 6, 4, 6, 6, 4, 6 } };
		for (double[] l : loops)
			for (int i = 0; i < 4; i++)
				mb.addEdge(new Point2d(l[2 * i], l[2 * i + 1]), new Point2d(l[(2 * i + 2) % 8] + 1e-8, l[(2 * i + 3) % 8]));
		Mesh m = mb.build();
		assertTrue(m.triangulateEvenOdd(0));
		TriangulatorInfo ti = m.getOutput();
		assertEquals(8, ti.points.length);
		double area = 0;
		for (int i = 0; i < ti.triangles.length; i += 3) {
			double a = GeomTests.orient2d(ti.points[ti.triangles[i]], ti.points[ti.triangles[i + 1]], ti.points[ti.triangles[i + 2]]) / 2;
			assertTrue(a > 0);
			area += a;
		}
		assertEquals(96, area, 1e-6);
	}
}
