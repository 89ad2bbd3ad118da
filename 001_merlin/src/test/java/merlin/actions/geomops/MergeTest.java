package merlin.actions.geomops;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.Arrays;

import org.junit.BeforeClass;
import org.junit.Test;

import merlin.Fixtures;
import merlin.actions.CompositeUndo;
import merlin.actions.Undo;
import merlin.data.Composite;
import merlin.data.EgressRoom;
import merlin.data.MerlinData;

/**
 * Model > Merge. MergeGeom and Undo's static entry points need a MerlinApp when their classes
 * load, so this merges the way MergeGeom.performOp does (a copy of the base room joined with its
 * neighbour) and records the entries ANewGeomBoolOp.run records.
 */
public class MergeTest
{
	@BeforeClass
	public static void app()
	{
		Fixtures.startApp();
	}

	/** The merged copy of two touching rooms takes their place in the floor, and undo splits them again. */
	@Test
	public void mergedRoomReplacesTouchingRoomsAndUndoSplitsThem()
	{
		MerlinData data = new MerlinData();
		EgressRoom a = Fixtures.addRoom(data, "A", 0, 0, 4, 3);
		EgressRoom b = Fixtures.addRoom(data, "B", 4, 0, 8, 3);
		Composite floor = data.activeFloor().getWorkingGeomGroup();
		EgressRoom merged = (EgressRoom) a.clone();
		assertTrue(merged.add(b));
		assertEquals(1, merged.getFaces().size());

		CompositeUndo op = new CompositeUndo("Merge");
		data.beginWrite();
		op.insertEntry(new Undo.AddOp(floor, Arrays.asList(a, b)));
		floor.remove(a);
		floor.remove(b);
		op.insertEntry(new Undo.DelOp(floor, Arrays.asList(merged)));
		floor.add(merged);
		op.complete();
		data.endWrite();
		assertEquals(Arrays.asList(merged), new ArrayList<Object>(floor.getMembers()));
		assertSame(floor, data.hierarchy.getParent(merged));

		data.beginWrite();
		op.perform(data.selection);
		data.endWrite();
		assertEquals(Arrays.asList(a, b), new ArrayList<Object>(floor.getMembers()));
		assertSame(floor, data.hierarchy.getParent(a));
	}
}
