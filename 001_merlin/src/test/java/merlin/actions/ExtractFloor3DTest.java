package merlin.actions;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import javax.vecmath.Point3d;

import org.junit.BeforeClass;
import org.junit.Test;

import merlin.Fixtures;
import merlin.data.EgressRoom;
import merlin.data.MerlinData;
import merlin.data.geom.ConvexPoly;

public class ExtractFloor3DTest
{
	@BeforeClass
	public static void app()
	{
		Fixtures.startApp();
	}

	/**
	 * No room is extracted from a face steeper than the limit, nor from a point off the picked
	 * geometry. (A successful extraction records an undo entry, which needs a MerlinApp.)
	 */
	@Test
	public void steepOrMissedPickExtractsNoRoom() throws Exception
	{
		MerlinData data = new MerlinData();
		ConvexPoly wall = new ConvexPoly(new Point3d(0, 10, 0), new Point3d(10, 10, 0), new Point3d(10, 10, 3), new Point3d(0, 10, 3));
		data.beginWrite();
		data.sceneGeom.add(wall);
		data.endWrite();

		Point3d onWall = new Point3d(5, 10, 1);
		ExtractFloor3D op = new ExtractFloor3D(wall, onWall, Math.toRadians(45), 2, true);
		assertEquals(ExtractFloor3D.RESULT_INVALIDSLOPE, op.extractFloor(null, data, wall, onWall));
		assertEquals(ExtractFloor3D.RESULT_FAILED, op.extractFloor(null, data, wall, new Point3d(50, 10, 1)));
		assertTrue(data.floors.getDeepMembers(EgressRoom.class).isEmpty());
	}
}
