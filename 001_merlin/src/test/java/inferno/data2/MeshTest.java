package inferno.data2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import inferno.sim.TwoRooms;

import java.io.File;
import java.util.Arrays;

import javax.vecmath.Point3d;
import javax.vecmath.Vector3d;

import org.junit.Test;

/** The mesh rules paths rest on, on the two-room model (1 m door between the rooms). */
public class MeshTest {
	private final TwoRooms m = new TwoRooms(new File("."));
	private final Mesh mesh = m.kb.getGeomMesh();

	private TriPoint at(double x, double y) {
		return mesh.projectToMesh(new Point3d(x, y, 0));
	}

	@Test
	public void wallsObstructAndDoorsLetThrough() {
		assertFalse(mesh.isPathObstructed(at(2, 2), new Point3d(6, 2, 0), .25));
		assertTrue(mesh.isPathObstructed(at(2, .5), new Point3d(6, .5, 0), .25));
		// the 1 m door is too narrow for a 1.2 m wide body
		assertTrue(mesh.isPathObstructed(at(2, 2), new Point3d(6, 2, 0), .6));
	}

	@Test
	public void doorsTooNarrowForTheRadiusAreNotTravellable() {
		mesh.shrinkInternalEdgesFromBoundary(Arrays.asList(.25, .6));
		WingedEdge door = null;
		for (WingedEdge we : mesh.getEdges())
			if (we.data.node == m.door)
				door = we;
		assertTrue(door.isDoor() && !door.isBoundary());
		assertTrue(mesh.isEdgeTravellable(door, .25));
		assertFalse(mesh.isEdgeTravellable(door, .6));
	}

	@Test
	public void aWallReachedThroughAFanOfTrisIsHit() {
		// one room, the triangle (0,0) (8,0) (4,8) cut into three tris round (4,3)
		MeshBuilder mb = new MeshBuilder(Arrays.asList(new Point3d(0, 0, 0), new Point3d(8, 0, 0),
				new Point3d(4, 8, 0), new Point3d(4, 3, 0)));
		ANode room = new ANode("Room");
		for (int[] t : new int[][] {{0, 1, 3}, {1, 2, 3}, {2, 0, 3}})
			mb.addTri(room, Terrain.OPEN, t[0], t[1], t[2]);
		mb.addBoundaryEdge(0, 1);
		mb.addBoundaryEdge(1, 2);
		mb.addBoundaryEdge(2, 0);
		Mesh fan = mb.finish();
		// from the bottom tri up and to the left, through the right tri and the left one, into the
		// wall from (4,8) to (0,0): a body of radius .25 meets it at t = 10.941/10.5
		TriPoint start = fan.projectToMesh(new Point3d(6, .5, 0));
		Mesh.EdgeCrossing hit = fan.getBoundaryHit(start.tri, start.p, new Vector3d(-2.5, 5.5, 0), .25, 10);
		assertNotNull(hit);
		assertEquals(10.941 / 10.5, hit.t, 1e-3);
	}
}
