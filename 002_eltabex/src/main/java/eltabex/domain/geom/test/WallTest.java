/*
 * Checks that GeomUtil.getUnitBounds gives the expected axis-aligned box for walls built from a
 * floor-plan segment, a bottom and top height and a thickness. Each case builds an Obstruction
 * through newTestWall, which needs the SurfaceManager created in setUp, and compares the corners
 * in meters. The expected values put the wall on the left of the start-to-end direction for
 * positive thickness and on the right for negative thickness.
 */
package eltabex.domain.geom.test;

import javax.vecmath.Point2d;
import javax.vecmath.Point3d;

import junit.framework.TestCase;

import org.jscience.physics.units.SI;
import org.jscience.physics.units.Unit;

import eltabex.EltaBex;
import eltabex.domain.GeomUtil;
import eltabex.domain.boundcond.surf.Surface;
import eltabex.domain.boundcond.surf.SurfaceManager;
import eltabex.domain.geom.Obstruction;

import melvotra.geometry.objs.WallGeom;
import melvotra.units.UnitDouble;
import melvotra.units.UnitPoint2D;
import melvotra.units.UnitPoint3D;

public class WallTest extends TestCase {
	static {
		// Constructed once when the class loads, before setUp runs for any test.
		new EltaBex();
	}

	SurfaceManager d_surfMgr;

	Obstruction d_wall;

	Unit u;

	private Obstruction newTestWall(Point2d start, Point2d end,
			double bottom, double top, double thickness){
		WallGeom geom = new WallGeom(start, end, bottom, top, thickness);
		// Every test wall gets a single surface, the one the manager returns for the key INERT.
		return new Obstruction("test", geom, new Surface[]{d_surfMgr.get("INERT")});
	}

	@Override
	protected void setUp() throws Exception{
		d_surfMgr = new SurfaceManager();
		
		u = SI.METER;
		// testMinPoint replaces this wall with its own cases.
		d_wall = newTestWall(new Point2d(1,2), new Point2d(4,5), 3, 6, 3);
	}

	public void testMinPoint(){
		u = SI.METER;
		d_wall = newTestWall(new Point2d(1,0), new Point2d(1,4), 3, 6, 2);
		UnitPoint3D min = GeomUtil.getUnitBounds(d_wall).getMin();
		Point3d minpt = min.getValue(u);
		assertEquals(minpt, new Point3d(-1,0,3));
		assertEquals(GeomUtil.getUnitBounds(d_wall).getMax(), new UnitPoint3D(1,4,6,u));

		d_wall = newTestWall(new Point2d(1,0), new Point2d(1,4), 3, 6, -2);
		min = GeomUtil.getUnitBounds(d_wall).getMin();
		minpt = min.getValue(u);
		assertEquals(minpt, new Point3d(1,0,3));
		assertEquals(GeomUtil.getUnitBounds(d_wall).getMax(), new UnitPoint3D(3,4,6,u));
		
		// The segment (5,0)-(17,9) is 15 long, so thickness 5 shifts it by (-3,4): corners (5,0),
		// (17,9), (2,4) and (14,13) give min (2,0) and max (17,13).
		d_wall = newTestWall(new Point2d(5,0), new Point2d(17,9), 0, 5, 5);
		min = GeomUtil.getUnitBounds(d_wall).getMin();
		minpt = min.getValue(u);
		assertEquals(minpt, new Point3d(2,0,0));
		assertEquals(GeomUtil.getUnitBounds(d_wall).getMax(), new UnitPoint3D(17,13,5,u));

		// Negative thickness shifts by (3,-4) instead: corners (8,-4) and (20,5) join the segment
		// ends, giving min (5,-4) and max (20,9).
		d_wall = newTestWall(new Point2d(5,0), new Point2d(17,9), 0, 5, -5);
		min = GeomUtil.getUnitBounds(d_wall).getMin();
		minpt = min.getValue(u);
		assertEquals(minpt, new Point3d(5,-4,0));
		assertEquals(GeomUtil.getUnitBounds(d_wall).getMax(), new UnitPoint3D(20,9,5,u));
		
	}
	
	/**
	 * Compares in meters with a 1E-9 tolerance and a failure message in JUnit's expected/was form;
	 * the overloads below do the same for 3D points and scalar values.
	 */
	private void assertEpsEquals(UnitPoint2D v1, UnitPoint2D v2){
		Unit u = SI.METER;
		assertTrue("expected:<" + v1.toString() + "> but was:<" + v2.toString() + ">",
				v1.getP2dValue(u).epsilonEquals(v2.getP2dValue(u), 1E-9));
	}

	private void assertEpsEquals(UnitPoint3D v1, UnitPoint3D v2){
		Unit u = SI.METER;
		assertTrue("expected:<" + v1.toString() + "> but was:<" + v2.toString() + ">",
				v1.getPoint3dValue(u).epsilonEquals(v2.getPoint3dValue(u), 1E-9));
	}

	private void assertEpsEquals(UnitDouble v1, UnitDouble v2){
		assertTrue("expected:<" + v1.toString() + "> but was:<" + v2.toString() + ">",
				v1.epsilonEquals(v2, 1E-9));
	}

}
