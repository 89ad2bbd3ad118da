package melvotra.geometry.objs;

import static org.junit.Assert.assertFalse;

import java.util.Arrays;

import javax.vecmath.Matrix4d;
import javax.vecmath.Point3d;

import org.junit.Test;

public class GeomGroupTest {

	/** A child that may not turn at all keeps the whole group from a quarter turn about z. */
	@Test
	public void groupTakesTheStrictestRotationOfItsChildren() {
		IGeom fixed = new Point(new Point3d()) {
			public IDOG getDOG() {
				return IDOG.NONE;
			}
		};
		GeomGroup g = new GeomGroup(Arrays.<IGeom> asList(new BlockGeom(new Point3d(), new Point3d(1, 1, 1), (short) 0), fixed));
		Matrix4d quarter = new Matrix4d();
		quarter.rotZ(Math.PI / 2);
		assertFalse(GeomUtil.obeysDOG(quarter, g.getDOG()));
	}
}
