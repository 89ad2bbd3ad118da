package merlin.builders;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

import javax.vecmath.Point3d;

import org.junit.BeforeClass;
import org.junit.Test;

import merlin.Fixtures;
import merlin.data.EgressStair;
import merlin.data.MerlinData;

public class StairBuilderTest
{
	@BeforeClass
	public static void app()
	{
		Fixtures.startApp();
	}

	private static double height(EgressStair stair)
	{
		return stair.getBoundingBox().max.z - stair.getBoundingBox().min.z;
	}

	/**
	 * The one-point stair tool climbs its default 17 steps of 7 in from a room's edge; the
	 * two-point tool joins a room's edge to the edge of a room above. Neither finds a stair off
	 * the rooms' edges.
	 */
	@Test
	public void stairsStartAtRoomEdges()
	{
		MerlinData data = new MerlinData();
		Fixtures.addRoom(data, "Lower", 0, 0, 4, 4);
		Fixtures.addRoomAt(data, "Upper", 3, 9, 0, 13, 4);

		OnePtStairBuilder one = new OnePtStairBuilder(data);
		one.setPoint(0, new Point3d(4, 2, 0));
		EgressStair stair = one.getStair();
		assertNotNull(stair);
		assertEquals(17 * 7 * 0.0254, height(stair), 1e-6);
		one.setPoint(0, new Point3d(2, 2, 0));
		assertNull(one.getStair());

		TwoPtStairBuilder two = new TwoPtStairBuilder(data);
		two.setPoint(0, new Point3d(4, 2, 0), true);
		two.setPoint(2, new Point3d(9, 2, 3), true);
		stair = two.getStair();
		assertNotNull(stair);
		assertEquals(3, height(stair), 1e-6);
	}
}
