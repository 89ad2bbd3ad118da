package melvotra.geometry;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import javax.vecmath.Point3d;
import javax.vecmath.Vector3d;

import org.junit.Test;

public class Inter3DTest {

	/** Contact times of moving spheres: both roots, earliest first; a near miss beyond eps gives none. */
	@Test
	public void movingSpheres() {
		assertArrayEquals(new double[] { 0.5, 6.5 },
				Inter3D.movingSphereSphereIsect(new Point3d(), 1, new Vector3d(1, 0, 0), new Point3d(3.5, 0, 0), 2, 1e-6), 1e-12);
		assertNull(Inter3D.movingSphereSphereIsect(new Point3d(), 1, new Vector3d(1, 0, 0), new Point3d(3.5, -3.01, 0), 2, 1e-6));
	}

	@Test
	public void linesAndPlanes() {
		Plane3d z2 = new Plane3d(new Vector3d(0, 0, 1), new Point3d(0, 0, 2));
		assertEquals(new Point3d(1, 1, 2), Inter3D.linePlaneIntersection(new Point3d(1, 1, 0), new Vector3d(0, 0, 3), z2, 1e-9));
		assertNull(Inter3D.rayPlaneIntersection(new Point3d(1, 1, 0), new Vector3d(0, 0, -1), z2, 1e-9));
		assertNull(Inter3D.lineSegPlaneIntersection(new Point3d(0, 0, 0), new Point3d(0, 0, 1), z2, 1e-9));
		double[] st = Inter3D.lineSegLineSegIntersection(new Point3d(0, 0, 0), new Point3d(2, 0, 0), new Point3d(1, -1, 0),
				new Point3d(1, 3, 0), 1e-9);
		assertArrayEquals(new double[] { 0.5, 0.25 }, st, 1e-12);
		assertNull(Inter3D.lineSegLineSegIntersection(new Point3d(0, 0, 0), new Point3d(2, 0, 0), new Point3d(1, 1, 1),
				new Point3d(1, 3, 1), 1e-9));
	}

	/** Containment: inside, on the boundary within eps, outside; and a face cutting a box. */
	@Test
	public void containment() {
		Point3d[] quad = { new Point3d(0, 0, 1), new Point3d(4, 0, 1), new Point3d(4, 2, 1), new Point3d(0, 2, 1) };
		assertTrue(Inter3D.pointInPoly(1e-6, new Point3d(1, 1, 1), quad));
		assertTrue(Inter3D.pointInPoly(1e-6, new Point3d(4, 1, 1), quad));
		assertFalse(Inter3D.pointInPoly(1e-6, new Point3d(5, 1, 1), quad));
		assertTrue(Inter3D.faceAABoxIsect(1e-6, new AABox(3, 1, 0, 5, 5, 2), quad));
		assertFalse(Inter3D.faceAABoxIsect(1e-6, new AABox(3, 1, 1.5, 5, 5, 2), quad));
		AABox box = new AABox(0, 0, 0, 10, 10, 10);
		assertEquals(AABox.INSIDE, box.contains(new AABox(1, 1, 1, 2, 2, 2)));
		assertEquals(AABox.INTERSECTING, box.contains(new AABox(9, 9, 9, 11, 11, 11)));
		assertEquals(AABox.OUTSIDE, box.contains(new AABox(11, 0, 0, 12, 1, 1)));
		assertEquals(AABox.INTERSECTING, new BoundingSphere(new Point3d(), 1).contains(new AABox(0.5, 0.5, 0.5, 2, 2, 2)));
	}
}
