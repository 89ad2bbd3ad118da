package merlin.treeview;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;

import javax.swing.SwingUtilities;
import javax.swing.tree.TreePath;

import org.junit.BeforeClass;
import org.junit.Test;

import merlin.Fixtures;
import merlin.actions.Undo;
import merlin.data.Composite;
import merlin.data.EgressRoom;
import merlin.data.Floor;
import merlin.data.MerlinData;
import merlin.unitsystem.SIUS;

public class TreeViewTest
{
	@BeforeClass
	public static void app()
	{
		Fixtures.startApp();
	}

	/**
	 * The tree shows a room added to the floor under it until it is removed, and its selection
	 * follows the model's both ways.
	 */
	@Test
	public void treeShowsNewRoomsAndSharesTheSelection() throws Exception
	{
		final MerlinData data = new MerlinData();
		data.setInitialUnitSystem(SIUS.getInstance());
		final TreeView tree = new TreeView(data);
		final Floor floor = data.activeFloor();
		EgressRoom room = Fixtures.addRoom(data, "A", 0, 0, 4, 4);
		assertEquals(1, tree.getModel().getChildCount(floor));
		assertEquals(room, tree.getModel().getChild(floor, 0));

		data.selection.set(room);
		assertEquals(new TreePath(new Object[] { data, data.floors, floor, room }), tree.getSelectionPath());

		// A click selects on the event thread, which waits for the model's selection to follow.
		SwingUtilities.invokeAndWait(new Runnable()
		{
			public void run()
			{
				tree.setSelectionPath(new TreePath(new Object[] { data, data.floors, floor }));
			}
		});
		assertEquals(Arrays.asList(floor), Arrays.asList(data.selection.getSelected(Object.class).toArray()));

		data.beginWrite();
		floor.remove(room);
		data.endWrite();
		assertEquals(0, tree.getModel().getChildCount(floor));
	}

	/**
	 * Selected rooms taken out of the model (Merge) leave the tree's selection, so when they come
	 * back (its Undo) the tree shows what the model selects.
	 */
	@Test
	public void removedRoomsLeaveTheTreeSelection()
	{
		MerlinData data = new MerlinData();
		data.setInitialUnitSystem(SIUS.getInstance());
		TreeView tree = new TreeView(data);
		EgressRoom a = Fixtures.addRoom(data, "A", 0, 0, 4, 4);
		EgressRoom b = Fixtures.addRoom(data, "B", 4, 0, 8, 4);
		Composite floor = data.activeFloor().getWorkingGeomGroup();
		data.selection.set(Arrays.asList(a, b));
		assertEquals(2, tree.getSelectionCount());

		data.beginWrite();
		floor.removeAll(Arrays.asList(a, b));
		data.endWrite();
		assertNull(tree.getSelectionPaths());

		data.beginWrite();
		floor.add(a);
		new Undo.AddOp(floor, Arrays.asList(b)).perform(data.selection);
		data.endWrite();
		assertEquals(Arrays.asList(new TreePath(data.hierarchy.getPath(b))), Arrays.asList(tree.getSelectionPaths()));
	}
}
