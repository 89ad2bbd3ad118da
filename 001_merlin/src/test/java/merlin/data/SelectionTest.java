package merlin.data;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;

import org.junit.BeforeClass;
import org.junit.Test;

import merlin.Fixtures;

public class SelectionTest
{
	@BeforeClass
	public static void app()
	{
		Fixtures.startApp();
	}

	/**
	 * Selecting a floor selects what lies below it for deep queries; the hierarchy gives the
	 * tree path and the common parent of the floor's rooms.
	 */
	@Test
	public void floorSelectionReachesItsRooms()
	{
		MerlinData data = new MerlinData();
		EgressRoom a = Fixtures.addRoom(data, "A", 0, 0, 4, 4);
		EgressRoom b = Fixtures.addRoom(data, "B", 4, 0, 8, 4);
		Floor floor = data.activeFloor();

		data.selection.set(floor);
		assertEquals(1, data.selection.getSelectionCount());
		assertTrue(data.selection.isExclusive(Floor.class));
		assertTrue(data.selection.isEmpty(EgressRoom.class));
		assertEquals(2, data.selection.getDeepSelected(EgressRoom.class).size());

		assertEquals(Arrays.asList(data, data.floors, floor), Arrays.asList(data.hierarchy.getPath(floor)).subList(0, 3));
		assertTrue(data.hierarchy.isDescendent(data.floors, a));
		assertSame(floor.getWorkingGeomGroup(), data.hierarchy.getCommonParent(Arrays.asList(a, b)));

		data.selection.clear();
		assertTrue(data.selection.isEmpty());
	}
}
