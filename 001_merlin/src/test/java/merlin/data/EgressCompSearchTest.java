package merlin.data;

import static org.junit.Assert.assertEquals;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.vecmath.Point3d;
import javax.vecmath.Vector3d;

import merlin.Fixtures;
import merlin.geom.SearchGeom;
import merlin.geom.SearchGeomCollector;

import melvotra.geometry.AABox;
import melvotra.geometry.Box3d;
import melvotra.geometry.BoxRTreeTest;
import melvotra.geometry.LineSeg3D;
import melvotra.geometry.nmt.Edge;
import melvotra.geometry.nmt.Model;

import org.junit.Test;

/** Snap points near edges, for a pick just past the corner (4,4) of a 4 m room seen from above. */
public class EgressCompSearchTest
{
	private final Point3d org = new Point3d(4.1, 5, 5), end = new Point3d(4.1, 5, -5);
	private final Vector3d dir = new Vector3d(0, 0, -1);
	private final BoxRTreeTest box = new BoxRTreeTest(new Box3d(new AABox(3, 3, -1, 6, 6, 1)));

	/** No edge of the room lies under the pick, so no edge point is offered. */
	@Test
	public void roomEdgesMissedGiveNoPoints()
	{
		Model m = Fixtures.polygon(0, 0, 4, 0, 4, 4, 0, 4);
		for (Edge e : m.getEdges())
			e.groups = new int[] { 1 };
		SearchGeomCollector c = new SearchGeomCollector();
		new EgressRoom("Room", m).getSearchGeom(null, c, 0);
		List<Point3d> pts = new ArrayList<Point3d>();
		c.getGeom().iterator().next().getClosestPoints(pts, SearchGeom.FACE_EDGE, org, end, dir, box);
		assertEquals(0, pts.size());
	}

	/** A thin door along the room's top wall ends at x = 4, so the pick at x = 4.1 misses it. */
	@Test
	public void freeEdgeMissedGivesNoPoint()
	{
		Model door = new Model();
		door.addEdges(1, Arrays.asList(new LineSeg3D(new Point3d(3, 4, 0), new Point3d(4, 4, 0))));
		List<Point3d> pts = new ArrayList<Point3d>();
		new EgressCompSearch(null, door, false).getClosestPoints(pts, SearchGeom.EDGE, org, end, dir, box);
		assertEquals(0, pts.size());
	}
}
