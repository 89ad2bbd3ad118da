package merlin.manip;

import static org.junit.Assert.assertEquals;

import java.util.Arrays;

import javax.vecmath.Matrix4d;

import org.junit.BeforeClass;
import org.junit.Test;

import merlin.Fixtures;
import merlin.actions.CompositeUndo;
import merlin.actions.Undo;
import merlin.data.EgressRoom;
import merlin.data.MerlinData;

import melvotra.geometry.AABox;
import melvotra.geometry.Plane3d;

/**
 * The Mirror tool's manipulator. Its panel (unit fields) and the transform (Undo's static entry
 * points) need a MerlinApp, so this applies the manipulator's matrix with the restore entries
 * TransformAction records.
 */
public class MirrorTest
{
	@BeforeClass
	public static void app()
	{
		Fixtures.startApp();
	}

	private static void assertBox(EgressRoom room, double x0, double x1)
	{
		AABox box = room.getBoundingBox();
		assertEquals(x0, box.min.x, 1e-9);
		assertEquals(x1, box.max.x, 1e-9);
		assertEquals(3, box.max.y, 1e-9);
	}

	/** Across the plane x = 0 two rooms flip, and undo restores them. */
	@Test
	public void mirrorAcrossXZeroFlipsRoomsAndUndoRestoresThem()
	{
		MerlinData data = new MerlinData();
		EgressRoom a = Fixtures.addRoom(data, "A", 0, 0, 4, 3);
		EgressRoom b = Fixtures.addRoom(data, "B", 4, 0, 8, 3);
		MirrorManip manip = new MirrorManip();
		manip.setPlane(new Plane3d(1, 0, 0, 0));
		Matrix4d xform = manip.getXform(0);
		CompositeUndo op = new CompositeUndo("Mirror");
		data.beginWrite();
		for (EgressRoom room : Arrays.asList(a, b))
		{
			op.insertEntry(new Undo.RestoreOp(room, room.getRestoreObj(), false));
			room.postXform(xform);
		}
		op.complete();
		data.endWrite();
		assertBox(a, -4, 0);
		assertBox(b, -8, -4);

		data.beginWrite();
		op.perform(data.selection);
		data.endWrite();
		assertBox(a, 0, 4);
		assertBox(b, 4, 8);
	}
}
