package merlin.data;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;

import org.junit.BeforeClass;
import org.junit.Test;

import merlin.Fixtures;

public class GroupTest
{
	@BeforeClass
	public static void app()
	{
		Fixtures.startApp();
	}

	/**
	 * A room moved into a new group (as Change Group moves it) is the group's child in the
	 * hierarchy; selecting the group reaches it, and the group is among the floor's groups.
	 */
	@Test
	public void roomMovedIntoAGroupIsReachedThroughIt()
	{
		MerlinData data = new MerlinData();
		EgressRoom a = Fixtures.addRoom(data, "A", 0, 0, 4, 4);
		EgressRoom b = Fixtures.addRoom(data, "B", 4, 0, 8, 4);
		Floor floor = data.activeFloor();
		GeomComposite<ICompElement> group = new GeomComposite<ICompElement>("G");
		data.beginWrite();
		floor.add(group);
		floor.remove(a);
		group.add(a);
		data.endWrite();

		assertSame(group, data.hierarchy.getParent(a));
		assertSame(floor, data.hierarchy.getCommonParent(Arrays.asList(a, b)));
		assertTrue(floor.getDeepNodes().contains(group));
		data.selection.set(group);
		assertEquals(Arrays.asList(a), Arrays.asList(data.selection.getDeepSelected(EgressRoom.class).toArray()));
	}
}
