package merlin.actions.importpyro;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;

import org.junit.Test;

import melvotra.geometry.AABox;
import melvotra.geometry.nmt.Face;
import melvotra.geometry.nmt.Model;

public class UtilTest
{
	/**
	 * Of two grids side by side and one stacked on the first, only the floors of the lower two
	 * stay: walls, tops and the face the stacked grid shares with the one below go.
	 */
	@Test
	public void onlyGridFloorsRemain()
	{
		Model model = Util.mergeGrids(Arrays.asList(new AABox(0, 0, 0, 1, 1, 1), new AABox(1, 0, 0, 2, 1, 1),
			new AABox(0, 0, 1, 1, 1, 2)));
		Util.deleteNonFloorBoundaries(model);

		assertEquals(0, Util.getGridFaces(model, 2).size());
		for (int grid = 0; grid < 2; grid++)
		{
			assertEquals(1, Util.getGridFaces(model, grid).size());
			Face floor = Util.getGridFaces(model, grid).get(0);
			assertTrue(Math.abs(floor.plane.getNormal().z) == 1 && floor.plane.distance(new javax.vecmath.Point3d()) == 0);
			assertEquals(1.0, floor.getArea(), 1e-9);
		}
	}
}
