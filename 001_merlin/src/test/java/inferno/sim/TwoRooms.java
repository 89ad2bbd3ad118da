package inferno.sim;

import inferno.data2.ANode;
import inferno.data2.Mesh;
import inferno.data2.MeshBuilder;
import inferno.data2.Terrain;
import inferno.data2.ai.Goal;

import java.io.File;
import java.util.Arrays;

import javax.vecmath.Point3d;

/**
 * Test model: room A (0..4 x 0..4) west of room B (4..8 x 0..4), joined by a 1 m door in the
 * wall x = 4 at y 1.5..2.5; room B's 1 m exit is in its east wall at the same height. Occupants
 * head for the nearest exit. The steps below are those of the engine's run loop.
 */
public class TwoRooms {
	public final Param param = new Param();
	public final KB kb = new KB(param);
	public final ANode roomA = new ANode("Room A"), roomB = new ANode("Room B");
	public final ANode door = new ANode("Door"), exit = new ANode("Exit");

	public TwoRooms(File dir, Point3d... occs) {
		this(dir, false, occs);
	}

	/** @param sfpe the editor's SFPE mode: no steering, door queues with flow from density */
	public TwoRooms(File dir, boolean sfpe, Point3d... occs) {
		param.out_time_history = new File(dir, "m.pfd").getPath();
		param.out_summary = new File(dir, "m_summary.txt").getPath();
		param.out_room_usage = new File(dir, "m_rooms.csv").getPath();
		param.out_door_usage = new File(dir, "m_doors.csv").getPath();
		param.out_snapshot_base = new File(dir, "m").getPath();
		// the editor's default settings, or its SFPE mode
		param.handle_collisions = !sfpe;
		param.vel_from_density = sfpe;
		param.use_door_queues = sfpe;
		param.reactive_steering = param.inertia = !sfpe;
		door.createDoorQueue(param, roomA, roomB, 1);
		exit.createDoorQueue(param, roomB, null, 1);
		for (ANode n : new ANode[] {roomA, roomB, door, exit})
			kb.addNode(n);

		MeshBuilder mb = new MeshBuilder(Arrays.asList(p(0, 0), p(4, 0), p(4, 1.5), p(4, 2.5), p(4, 4),
				p(0, 4), p(8, 0), p(8, 1.5), p(8, 2.5), p(8, 4)));
		for (int[] t : new int[][] {{0, 1, 2}, {0, 2, 3}, {0, 3, 4}, {0, 4, 5}})
			mb.addTri(roomA, Terrain.OPEN, t[0], t[1], t[2]);
		for (int[] t : new int[][] {{1, 6, 7}, {1, 7, 2}, {2, 7, 8}, {2, 8, 3}, {3, 8, 9}, {3, 9, 4}})
			mb.addTri(roomB, Terrain.OPEN, t[0], t[1], t[2]);
		mb.addBoundaryEdge(1, 2);
		mb.addBoundaryEdge(3, 4);
		mb.addDoorEdge(door, 2, 3);
		mb.addExitDoorEdge(exit, 7, 8);
		Mesh mesh = mb.finish();
		kb.setMeshes(mesh, mesh);

		Goal nearest = new Goal();
		kb.addOccProfile(nearest);
		OccAdder adder = new OccAdder(mesh);
		for (int i = 0; i < occs.length; i++)
			adder.add("occ" + i, "", nearest, occs[i]);
		adder.finish(kb);
		kb.finish();
		kb.createAgents(param);
	}

	static Point3d p(double x, double y) {
		return new Point3d(x, y, 0);
	}

	/** @return false if an agent found no way out */
	public boolean init() {
		kb.updateNodeArea(param.density_max);
		kb.trimMeshes();
		boolean ok = true;
		for (OccAgent a : kb.getAgents())
			ok &= a.init(kb, param);
		kb.updateNodeCounts();
		return ok;
	}

	/** Runs steps of dt_init from time t until every agent is done or tEnd; returns the end time. */
	public static double run(KB kb, Param param, double t, double tEnd) {
		TimeAccum timer = new TimeAccum();
		double dt = param.dt_init;
		while (t < tEnd && !allDone(kb)) {
			kb.setCurrentSimTime(t);
			if (param.handle_collisions)
				kb.updateOccFinder();
			for (OccAgent a : kb.getAgents())
				if (!a.isDone())
					a.preMove(kb, param, dt, timer);
			t += dt;
			for (OccAgent a : kb.getAgents())
				if (!a.isDone())
					a.update(kb, param, dt);
			kb.updateNodeCounts();
			kb.updateDoors(dt);
		}
		return t;
	}

	static boolean allDone(KB kb) {
		for (OccAgent a : kb.getAgents())
			if (!a.isDone())
				return false;
		return true;
	}
}
