/*
 * Turns the editor model into a plain-text simulator input file made of bracketed sections, each
 * ended by a blank line. run asks for a target file, builds the parameter set and KB from the
 * model, and hands them to writeInputFile, which writes every section in a fixed order while
 * holding the model's read lock. writeNodes and writeVerts return identity maps from each node or
 * vertex to its written index. The stair, door, edge, mesh and profile sections refer to nodes and
 * vertices only through those maps, so those two sections must come first. Each section numbers
 * its own entries from zero in iteration order.
 */
package merlin.actions;

import inferno.data2.ANode;
import inferno.data2.EdgeData;
import inferno.data2.Occupant;
import inferno.data2.StairData;
import inferno.data2.Terrain;
import inferno.data2.Tri;
import inferno.data2.Vertex;
import inferno.data2.WingedEdge;
import inferno.data2.ai.Goal;
import inferno.sim.DoorQueue;
import inferno.sim.KB;
import inferno.sim.Param;

import java.io.File;
import java.io.IOException;
import java.io.PrintWriter;
import java.util.IdentityHashMap;
import java.util.LinkedHashMap;
import java.util.Map;

import javax.vecmath.Point3d;

import merlin.Intl;
import merlin.MerlinApp;
import merlin.data.Floor;
import merlin.data.MerlinData;
import merlin.gui.guiUtil;

import melvotra.geometry.Plane3d;
import melvotra.geometry.Util3D;
import melvotra.util.theUtil;

/**
 * Writes the simulator input file: version, parameters, floors, nodes,
 * vertices, stairs, doors, edges, nav mesh triangles, profiles and occupants,
 * each in its own bracketed section.
 */
public class WriteMesh extends AMerlinOp {
	public static final int VERSION_001 = 1;
	public static final int VERSION_002 = 2;
	/**
	 * Value written under [version] by writeVersion.
	 */
	public static final int CURR_VERSION = VERSION_002;
	
	public static final UIHook UI_HOOK = new UIHook(new WriteMesh(),
	Intl.__("Save Si&mulator Input...,-,Write simulator input"));
	/**
	 * The z=0 plane (normal 0,0,1, offset 0), used as the reference for the parallel test in
	 * isZParallel.
	 */
	private static final Plane3d s_z = new Plane3d(0, 0, 1, 0);
	
	@Override
	public void run(MerlinApp app, MerlinData md) {
		File file = guiUtil.getSaveFile(app.getActiveFrame(), "LastDir.Open", md
				.getNewFilename("txt"), "txt", Intl.__("Inferno Mesh Files"));
		if (file == null) {
			return;
		}

		// The root of the chosen file name and its directory go into the Param, and the KB is
		// built from the model and that Param, so both must exist before anything is written.
		String rootName = InfernoUtil.rootFn(file.getName());
		Param param = InfernoUtil.mkInfernoParam(app, md, file.getParentFile(), rootName);
		KB kb = InfernoUtil.mkInfernoKB(md, param, app.getBooleanPreference("AnnotateFloorNames"));
		writeInputFile(app, md, file.getAbsolutePath(), kb, param);
	}


	/**
	 * Double.toString keeps full precision and may switch to exponent form, e.g. 1e-10 is written
	 * as "1.0E-10".
	 */
	private static String df(double d) {
		return Double.toString(d);
	}
	
	private static String ff(float f) {
		return Float.toString(f);
	}
	
	
	public static boolean writeInputFile(MerlinApp app, MerlinData merlinData, String fn, KB kb, Param param) {
		PrintWriter out = null;
		try {
			// The only IOException that can reach the catch comes from opening the file
			// (FileNotFoundException); PrintWriter records later write errors internally instead
			// of throwing them.
			out = new PrintWriter(fn);

			// The finally releases the read lock even if a section throws, and it runs before the
			// outer finally closes the writer.
			merlinData.beginRead();
			try {

				writeVersion(out);
				writeParam(out, param);
				writeFloors(out, merlinData);
				// Node and vertex maps are filled here and consumed by the following sections, so
				// these two calls must stay ahead of writeStairs through writeProfiles.
				Map<ANode, Integer> nodes = writeNodes(out, kb);
				Map<Vertex, Integer> verts = writeVerts(out, kb);
				writeStairs(out, kb, nodes);
				writeDoors(out, kb, nodes);
				writeEdges(out, kb, nodes, verts);
				writeMesh(out, kb, nodes, verts);
				writeProfiles(out, kb, nodes);
				writeOccs(out, kb);
			} finally {
				merlinData.endRead();
			}
		} catch (IOException ex) {
			ex.printStackTrace();
			app.error(Intl.__("File Error"), String.format(Intl.__("Could not write file: %s"),
					fn));
			return false;
		} finally {
			if (out != null) {
				out.close();
			}
		}

		return true;
	}
	
	public static void writeVersion(PrintWriter out) {
		out.println("[version]");
		out.println(CURR_VERSION);
		out.println();
	}
	
	public static void writeParam(PrintWriter out, Param p) {
		// pw is the padding width shared by one group of names, so values line up within the
		// group; each group is followed by a blank line.
		int pw = 12;
		out.println("[param]");
		writeParam(out, p, 8, "show_vis");
		out.println();
		
		writeParam(out, p, pw, "dt_init");
		writeParam(out, p, pw, "max_time");
		writeParam(out, p, pw, "dt_csv_data");
		writeParam(out, p, pw, "dt_vis");
		writeParam(out, p, pw, "dt_wall_meta");
		writeParam(out, p, pw, "dt_snapshot");		
		out.println();
		
		pw = 17;
		writeParam(out, p, pw, "reactive_steering");
		writeParam(out, p, pw, "inertia");
		writeParam(out, p, pw, "handle_collisions");
		writeParam(out, p, pw, "use_door_queues");
		writeParam(out, p, pw, "vel_from_density");
		writeParam(out, p, pw, "density_max");
		writeParam(out, p, pw, "use_hpa");
		writeParam(out, p, pw, "wall_slide");
		out.println();
		
		pw = 27;
		writeParam(out, p, pw, "door_flow_from_density_flag");
		writeParam(out, p, pw, "door_flow_density_min");
		writeParam(out, p, pw, "door_flow_density_max");
		writeParam(out, p, pw, "out_time_history");
		writeParam(out, p, pw, "out_room_usage");
		writeParam(out, p, pw, "out_door_usage");
		writeParam(out, p, pw, "out_summary");
		writeParam(out, p, pw, "out_snapshot_base");
		writeParam(out, p, pw, "out_results");
		out.println();

		pw = 16;
		writeParam(out, p, pw, "license_server");
		writeParam(out, p, pw, "license_dir");
		out.println();
	}
	
	/** Writes a parameter as a name padded to pw characters followed by its value. */
	private static void writeParam(PrintWriter out, Param p, int pw, String s) {
		Object o = p.get(s);
		String val = null;
		// Booleans become 1 or 0, strings are wrapped in double quotes and anything else uses
		// toString. For example, pw=8, "show_vis" and true give "show_vis 1"; the name is exactly
		// 8 characters, so no padding is added.
		if (o instanceof Boolean) {
			Boolean b = (Boolean)o;
			val = (b.booleanValue() ? "1" : "0");
		} else if(o instanceof String) {
			val = "\"" + o.toString() + "\"";
		} else {
			val = o.toString();
		}
		out.printf("%-" + pw + "s %s%n", s, val);
	}

	private static boolean isZParallel(Plane3d p) {
		// Uses a tolerance of 1e-9 when comparing against s_z.
		return Util3D.areParallel(p, s_z, 1.0e-9);
	}
	
	/** If floor is parallel to ground (z=0) plane, returns distance along
	 *  vertical axis from origin to floor.  Otherwise, returns null (we
	 *  cannot construct single Z value in this case).
	 */
	private static Double getZLoc(Plane3d p) {
		if (!isZParallel(p)) {
			return null;
		}
		// Taking the plane as x·X + y·Y + z·Z + w = 0 with x and y near zero, Z = -w/z; e.g. z=2
		// and w=-6 give 3.
		return -(p.w / p.z);
	}
	
	public static void writeFloors(PrintWriter out, MerlinData m) {
		out.println("[floors]");

		int id = 0;
		for (Floor f : m.floors.getMembers(Floor.class)) {
			// One line per floor: id, quoted name and working Z converted to
			// InfernoUtil.LENGTH_UNIT.
			out.printf("%d: \"%s\" %s%n", id, f.getName(), df(f.getWorkingZ().getValue(InfernoUtil.LENGTH_UNIT)));
			id++;
		}
		out.println();
	}
	
	/** Writes nodes.  Returns a map of each node to its output index. */
	public static Map<ANode, Integer> writeNodes(PrintWriter out, KB kb) {
		// Keys are compared by identity, so two distinct node objects always get separate indices
		// even if they compare equal.
		Map<ANode, Integer> m = new IdentityHashMap<ANode, Integer>();
		int index = 0;
		
		out.println("[nodes]");
		
		for (ANode n : kb.getNodes()) {
			out.printf("%d: \"%s\"%n", index, n.name);
			m.put(n, index);
			++index;
		}
		out.println();
		return m;
	}
	
	public static Map<Vertex, Integer> writeVerts(PrintWriter out, KB kb) {
		out.println("[verts]");
		
		Map<Vertex, Integer> m = new IdentityHashMap<Vertex, Integer>();
		
		{
			int index = 0;
			for (Vertex v : kb.getNavMesh().getVerts()) {
				out.printf("%d: %s %s %s%n", index, df(v.p.x), df(v.p.y), df(v.p.z));
				m.put(v, index);
				++index;
			}
		}
				
		out.println();
		return m;
	}

	/** Writes out stairs with their node index, rise and tread. */
	public static void writeStairs(PrintWriter out, KB kb, Map<ANode, Integer> indexOfNode) {
		out.println("[stairs]");

		int id = 0;
		for (ANode n : kb.getStairNodes()) {
			// Unboxing throws if a stair node is missing from the node map.
			int index = indexOfNode.get(n);
			StairData sd = n.stairData;
			out.printf("%d: %d %s %s%n", id, index, df(sd.rise), df(sd.tread));
			id++;
		}
		out.println();
	}
	
	public static void writeDoors(PrintWriter out, KB kb, Map<ANode, Integer> indexOfNode) {
		out.println("[doors]");

		int id = 0;
		for (ANode n : kb.getDoorNodes()) {
			DoorQueue dq = n.doorQueue;
			int index = indexOfNode.get(n);
			double effWidth = dq.getEffWidth();
			
			// "-" marks a side with no room; e.g. a door node at index 7, 0.9 wide, with only R1
			// at index 2, is written as "3: 7 0.9 2 -".
			String index1 = "-";
			String index2 = "-";
			if (dq.getR1() != null) index1 = indexOfNode.get(dq.getR1()).toString();
			if (dq.getR2() != null) index2 = indexOfNode.get(dq.getR2()).toString();
			out.printf("%d: %d %s %s %s%n", id, index, df(effWidth), index1, index2);
			
			id++;
		}
		out.println();
	}

	public static void writeMesh(PrintWriter out, KB kb, Map<ANode, Integer> indexOfNode, Map<Vertex, Integer> indexOfVert) {
		out.println("[navmesh]");
		
		int triIndex = 0;
		for (Tri tri : kb.getNavMesh().getTris()) {
			// Each triangle line gives its room's node index, terrain word and three vertex
			// indices from writeVerts.
			int roomid = indexOfNode.get(tri.node);
			String terrainStr = getTypeStr(tri.terrain);
			out.printf("%d: %d %s %d %d %d%n", triIndex, roomid, terrainStr, 
					indexOfVert.get(tri.v[0]),
					indexOfVert.get(tri.v[1]),
					indexOfVert.get(tri.v[2]));
			++triIndex;
		}
		out.println();
	}
	
	/** Writes out door, exit door and boundary edges of the nav mesh.
	 *  Edges are merged by unordered vertex pair; other edge types are
	 *  not written. */
	public static void writeEdges(PrintWriter out, KB kb, Map<ANode, Integer> indexOfNode, Map<Vertex, Integer> indexOfVert) {
		out.println("[edges]");

		// Keyed by unordered vertex pair, so both directions of an edge share an entry.
		Map<UEdge, EdgeData> edgeData = new LinkedHashMap<UEdge, EdgeData>();		
		for (WingedEdge e : kb.getNavMesh().getEdges()) {
			EdgeData ed = e.data;

			int idx1 = indexOfVert.get(e.base.n1);
			int idx2 = indexOfVert.get(e.base.n2);
			
			// UEdge orders the two indices, so both directions of an edge produce the same key.
			UEdge ue = new UEdge(idx1, idx2);
			
			boolean doPut = false;
			// The first edge seen for a pair is kept unless a later one qualifies under the rule
			// below; a replacement keeps the entry's original position in the LinkedHashMap, so
			// output order follows first appearance.
			EdgeData ed2 = edgeData.get(ue);
			if(ed2 == null) {
				doPut = true;
			} else {
				// Edge types with the low bit set replace an earlier entry;
				// a boundary edge replaces an earlier normal edge.
				if (
						((ed.type & EdgeData.EDGE_DOOR) > 0) 
						|| (ed.type == EdgeData.EDGE_BOUNDARY && ed2.type == EdgeData.EDGE_NORMAL)) {
					doPut = true;
				}
			}

			if (doPut) {
				edgeData.put(ue, ed);
			}
		}
		
		int edgeIndex = 0;
		for (Map.Entry<UEdge, EdgeData> ent : edgeData.entrySet()) {
			UEdge ue = ent.getKey();
			EdgeData ed = ent.getValue();
			
			// Types other than door, exit door and boundary are skipped and take no edge index, so the
			// written indices stay contiguous.
			switch (ed.type) {			
			case EdgeData.EDGE_BOUNDARY:
				out.printf("%d: boundary  %d %d%n", edgeIndex, ue.i1, ue.i2);
				++edgeIndex;
				break;			
			case EdgeData.EDGE_DOOR:
			case EdgeData.EDGE_EXIT_DOOR: {
				// "%-9s" pads "door" to the width of "exit_door", and "boundary" plus two spaces
				// matches that width, so the vertex columns line up.
				String type = (ed.type == EdgeData.EDGE_DOOR ? "door" : "exit_door");
				// The door node stored on the edge is looked up in the node map, so it must have
				// been written in [nodes].
				int doorIndex = indexOfNode.get(ed.node);
				
				out.printf("%d: %-9s %d %d %d%n", edgeIndex, type, doorIndex, ue.i1, ue.i2);
				++edgeIndex;
				break;
			}
			}
		}
		out.println();
	}

	public static void writeProfiles(PrintWriter out, KB kb, Map<ANode, Integer> indexOfNode) {
		out.println("[profiles]");
		int index = 0;
		
		for (Goal p : kb.getOccProfiles()) {
			// A profile with no target node is written as "goto nearest".
			if(p.node != null) {
				int roomId = indexOfNode.get(p.node);
				out.printf("%d: goto %d%n", index, roomId);
			} else {
				out.printf("%d: goto nearest%n", index);
			}
			index++;
		}
		out.println();
	}
	
	public static void writeOccs(PrintWriter out, KB kb) {

		out.println("[occupants]");
		
		int index = 0;
		
		for(Occupant occ : kb.getOccs()) {
			// indexOf searches the same profile list that writeProfiles numbered, so the id
			// matches a [profiles] line; it is -1 if the goal is not in that list.
			int prof_id = kb.getOccProfiles().indexOf(occ.goal);
			Point3d p = occ.loc;
			
			// Name, model id, profile id and position are positional, followed by key=value
			// fields; the colour components are first passed through theUtil.toCCf.
			out.printf("%d: \"%s\" \"%s\" %d %s %s %s, radius=%s,delay=%s,maxVel=%s," +
					"cr=%s,cg=%s,cb=%s,reacTime=%s,rseed=%d%n",
					index, occ.name, occ.modelid, prof_id, df(p.x), df(p.y), df(p.z),
					ff(occ.radius), ff(occ.delay),
					ff(occ.maxVel), 
					ff(theUtil.toCCf(occ.visColor.x)),
					ff(theUtil.toCCf(occ.visColor.y)),
					ff(theUtil.toCCf(occ.visColor.z)),
					ff(occ.reacTime), occ.rseed);
		
			index++;
		}
		out.println();
	}
	
	// Unordered pair of vertex indices: (a,b) equals (b,a).
	private static class UEdge {
		public final int i1;
		public final int i2;
		public UEdge(int v1, int v2) {
			i1 = Math.min(v1, v2);
			i2 = Math.max(v1, v2);
		}
		@Override
		public int hashCode() {
			// Equal pairs always hash alike; different pairs can collide, e.g. (1,4) and (2,3)
			// both give 5, and equals tells them apart.
			return i1 + i2;
		}
		@Override
		public boolean equals(Object u) {
			UEdge e = (UEdge)u;
			return e.i1 == i1 && e.i2 == i2;
		}
	}
	
	private static String getTypeStr(Terrain gt) {
		String s = null;
		// Any other terrain trips the assertion when assertions are on; otherwise null is
		// returned, and printf writes it as "null".
		if (gt.isOpen()) s =  "open";
		else if (gt.isStair()) s = "stair"; 
		else assert false;
		return s;
	}
}
