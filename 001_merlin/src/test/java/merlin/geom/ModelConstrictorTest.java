package merlin.geom;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.List;

import javax.vecmath.Point3d;

import org.junit.Test;

import merlin.Fixtures;

import melvotra.geometry.nmt.Edge;
import melvotra.geometry.nmt.Model;

public class ModelConstrictorTest
{
	private static final ModelConstrictor.IEdgeClassifier WALLS = new ModelConstrictor.IEdgeClassifier()
	{
		public boolean isBoundary(Edge e)
		{
			return true;
		}

		public boolean isInternal(Edge e)
		{
			return false;
		}
	};

	/**
	 * Two 4 x 4 rooms joined by a 0.5 wide passage: the passage is closed off at both ends when
	 * narrower than the width asked for, and left open otherwise.
	 */
	@Test
	public void closesPassagesNarrowerThanTheWidth()
	{
		Model model = Fixtures.polygon(0, 0, 4, 0, 4, 1.75, 5, 1.75, 5, 0, 9, 0, 9, 4, 5, 4, 5, 2.25, 4, 2.25, 4, 4, 0, 4);

		List<List<Point3d>> cuts = ModelConstrictor.findConstrictionEdges(model, WALLS, 1.0);
		assertTrue(!cuts.isEmpty());
		for (List<Point3d> cut : cuts)
		{
			assertEquals(0.5, cut.get(0).distance(cut.get(1)), 1e-9);
			assertTrue(cut.get(0).x == 4 || cut.get(0).x == 5);
		}
		assertEquals(0, ModelConstrictor.findConstrictionEdges(model, WALLS, 0.4).size());
	}
}
