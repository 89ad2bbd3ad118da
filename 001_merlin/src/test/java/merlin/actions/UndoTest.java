package merlin.actions;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;
import java.util.Collections;

import org.junit.BeforeClass;
import org.junit.Test;

import merlin.Fixtures;
import merlin.data.Composite;
import merlin.data.EgressRoom;
import merlin.data.ICompElement;
import merlin.data.MerlinData;
import merlin.data.NamedMerlinObj;

/**
 * Undo's static entry points can't load without a MerlinApp (its UI hooks' ops register with
 * MerlinApp.getApp() when the class initialises), so this drives the entries they record
 * (CompositeUndo with Undo's op classes) the way Undo.undo/redo and end(data, false) do.
 */
public class UndoTest
{
	@BeforeClass
	public static void app()
	{
		Fixtures.startApp();
	}

	/** Undoing a delete and a hide brings the room back, selected, and shows the other again; redo repeats both. */
	@Test
	public void undoRestoresModelAndSelectionAndRedoRepeats()
	{
		MerlinData data = new MerlinData();
		EgressRoom a = Fixtures.addRoom(data, "A", 0, 0, 4, 4);
		EgressRoom b = Fixtures.addRoom(data, "B", 4, 0, 8, 4);
		Composite floor = data.activeFloor().getWorkingGeomGroup();

		CompositeUndo op = new CompositeUndo("Delete");
		data.beginWrite();
		op.insertEntry(new Undo.AddOp(floor, Arrays.asList(a)));
		floor.remove(a);
		op.insertEntry(new Undo.PropRestoreOp(MerlinData.VISIBILITY, Collections.<ICompElement>singletonList(b)));
		b.setVisible(false);
		op.complete();

		CompositeUndo redo = (CompositeUndo) op.getReverseOp();
		op.perform(data.selection);
		data.endWrite();
		assertTrue(floor.getMembers().contains(a));
		assertTrue(b.isVisible());
		assertTrue(data.selection.isSelected(a));

		data.beginWrite();
		redo.perform(data.selection);
		data.endWrite();
		assertFalse(floor.getMembers().contains(a));
		assertFalse(b.isVisible());
		assertTrue(data.selection.isEmpty());
	}

	/** An operation ended without commit rolls back what was recorded after its marker. */
	@Test
	public void cancelRollsBackToTheMarker()
	{
		MerlinData data = new MerlinData();
		EgressRoom a = Fixtures.addRoom(data, "A", 0, 0, 4, 4);
		CompositeUndo op = new CompositeUndo("Rename");
		int marker = op.marker();
		op.insertEntry(new Undo.PropRestoreOp(NamedMerlinObj.NAME, Collections.<ICompElement>singletonList(a)));
		a.setName("Lobby");
		op.cancel(marker, null);
		assertEquals("A", a.getName());
		assertTrue(op.isEmpty());
	}
}
