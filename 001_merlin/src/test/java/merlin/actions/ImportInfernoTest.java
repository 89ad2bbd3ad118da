package merlin.actions;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.util.ArrayList;
import java.util.List;

import javax.vecmath.Point3d;

import org.junit.BeforeClass;
import org.junit.Test;

import merlin.Fixtures;
import merlin.data.EgressRoom;
import merlin.data.MerlinData;

import melvotra.geometry.nmt.Face;

/**
 * Old simulator input (the parser behind File > Import Inferno Pre 11/08/2007). Its occupants are
 * placed through the application's view of the model, which needs a MerlinApp, so this input has
 * none; the points where they would stand are checked instead.
 */
public class ImportInfernoTest
{
	@BeforeClass
	public static void app()
	{
		Fixtures.startApp();
	}

	/** Two 4 x 3 m nodes of two triangles each become two rooms of 12 m². */
	@Test
	public void nodeTrianglesJoinIntoOneRoomEach()
	{
		String input = "[nodes]\n\"A\"\n\"B\"\n[verts]\n0 0 0\n4 0 0\n4 3 0\n0 3 0\n8 0 0\n8 3 0\n"
			+ "[geommesh]\n0 open 0 1 2\n0 open 0 2 3\n1 open 1 4 5\n1 open 1 5 2\n";
		MerlinData data = new MerlinData();
		data.beginWrite();
		new ImportInfernoPre11_08_07().parse(new ByteArrayInputStream(input.getBytes()), data);
		data.endWrite();

		List<EgressRoom> rooms = new ArrayList<EgressRoom>(data.floors.getDeepMembers(EgressRoom.class));
		assertEquals(2, rooms.size());
		for (EgressRoom room : rooms)
		{
			double area = 0;
			for (Face f : room.getFaces())
				area += f.getArea();
			assertEquals(12, area, 1e-6);
		}
		assertTrue(rooms.get(0).isWalkable(new Point3d(1, 2.5, 0)));
		assertTrue(rooms.get(1).isWalkable(new Point3d(7, 0.5, 0)));
	}
}
