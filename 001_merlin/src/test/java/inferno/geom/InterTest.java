package inferno.geom;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import javax.vecmath.Point3d;
import javax.vecmath.Vector3d;

import org.junit.Test;

public class InterTest {
	/** A point 2 from the axis of a cylinder of radius 3 is inside; one 4 away is not. */
	@Test
	public void pointInCylinderUsesTheRadius() {
		Point3d a = new Point3d(0, 0, 0);
		Vector3d d = new Vector3d(0, 0, 1);
		assertTrue(Inter.pointInInfCylinder(new Point3d(2, 0, 5), a, d, 3));
		assertFalse(Inter.pointInInfCylinder(new Point3d(4, 0, 5), a, d, 3));
	}
}
