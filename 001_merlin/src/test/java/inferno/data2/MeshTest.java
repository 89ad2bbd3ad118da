package inferno.data2;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import inferno.sim.TwoRooms;

import java.io.File;
import java.util.Arrays;

import javax.vecmath.Point3d;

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
}
