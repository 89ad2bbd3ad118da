/*
 * Builds the input for the Inferno egress simulator from the Merlin model. mkInfernoParam copies
 * SimParams into a Param, converting quantities to SI and deriving each output path from the
 * project directory and base name. mkInfernoKB first merges overlapping regions into a
 * replacements map. It then creates one ANode per replacement comp and builds a navigation mesh
 * from those comps. Finally it groups agents by exit door into shared Goal profiles and adds one
 * occupant per agent. The order matters: the mesh and the profiles look nodes up in nodeMap, and
 * occupants look up their Goal in the profile map.
 */
package merlin.actions;

import inferno.data2.ANode;
import inferno.data2.Mesh;
import inferno.data2.MeshBuilder;
import inferno.data2.Occupant;
import inferno.data2.Terrain;
import inferno.data2.ai.Goal;
import inferno.sim.KB;
import inferno.sim.OccAdder;
import inferno.sim.Param;

import java.io.File;
import java.util.Collection;
import java.util.Comparator;
import java.util.Map;
import java.util.Random;
import java.util.SortedMap;
import java.util.TreeMap;

import javax.vecmath.Color3b;
import javax.vecmath.Point3f;

import merlin.MerlinApp;
import merlin.data.EgressAgent;
import merlin.data.EgressDoor;
import merlin.data.EgressStair;
import merlin.data.ICompElement;
import merlin.data.IEgressComp;
import merlin.data.IEgressConnector;
import merlin.data.IEgressOccupiable;
import merlin.data.INamed;
import merlin.data.InfernoGeomBuilder;
import merlin.data.MerlinData;
import merlin.data.NavPostProcess;
import merlin.data.OccProfile;
import merlin.data.SimParams;
import merlin.unitsystem.SIUS;
import merlin.unitsystem.UnitSystem;

import org.jscience.physics.units.NonSI;
import org.jscience.physics.units.SI;
import org.jscience.physics.units.Unit;

import melvotra.units.UnitDouble;
import melvotra.util.IHasher;
import melvotra.util.LinkedIdentityHashMap;
import melvotra.util.theUtil;

public class InfernoUtil {
	/**
	 * Model quantities are read in these units when they are copied onto Inferno nodes, terrain
	 * and occupants.
	 */
	public static final Unit LENGTH_UNIT = SI.METER;
	public static final Unit TIME_UNIT = SI.SECOND;
	public static final Unit VEL_UNIT = SI.METER.divide(SI.SECOND);

	/**
	 * A backslash or a slash counts as a separator, and the separator itself is kept, so
	 * "C:\\out\\run.pth" gives "\\run" and "/out/run.pth" gives "/run".
	 */
	public static String rootFn(String s) {
		int i = Math.max(s.lastIndexOf('\\'), s.lastIndexOf('/'));
		if (i > -1) {
			s = s.substring(i);
		}
		// Every occurrence of ".pth" is removed, not only a trailing extension, so "/a.pth.pth"
		// gives "/a".
		return s.replace(".pth", "");
	}

	/**
	 * creates an inferno param object from the supplied data
	 * 
	 * @param app
	 *            the application, used for license preferences
	 * @param md
	 *            stores all data in the model
	 * @param projDir
	 *            output directory
	 * @param baseName
	 *            base name of the output files
	 */
	public static Param mkInfernoParam(MerlinApp app, MerlinData md,
			File projDir, String baseName) {
		SimParams sp = md.simParams;
		Param p = new Param();
		// The density maximum and both door-flow density limits are all read in this SI
		// inverse-occupant-density unit.
		Unit x = SIUS.unit(UnitSystem.INV_OCC_DENSITY);
		// A max_time of 0.0 is written when the run-time limit flag is off.
		p.max_time = sp.runTimeMaxFlag ? sp.runTimeMax.getValue(SI.SECOND) : 0.0;
		p.show_vis = sp.showVis;
		p.reactive_steering = sp.reactiveSteering;
		// Inertia is on only when reactive steering is also on, and door queues (below) only when
		// velocity from density is on.
		p.inertia = sp.inertia && sp.reactiveSteering;
		p.vel_from_density = sp.velFromDensity;
		p.density_max = sp.densityMax.getValue(x);
		p.handle_collisions = sp.handleCollisions;
		p.use_door_queues = sp.useDoorQueues && sp.velFromDensity;
		p.dt_csv_data = sp.dtCSV.getValue(SI.SECOND);
		p.dt_init = sp.dtSim.getValue(SI.SECOND);
		p.dt_vis = sp.dtVis.getValue(SI.SECOND);
		p.dt_wall_meta = sp.dtStatus.getValue(SI.SECOND);
		p.dt_snapshot = sp.dtSnapshot.getValue(SI.SECOND);

		// For baseName "run" these paths end in run.pfd, run_summary.txt, run_rooms.csv,
		// run_doors.csv and run.pfr, plus a snapshot base of just run.
		p.out_time_history = getHistFn(projDir, baseName).getPath();
		p.out_summary = getSummaryFn(projDir, baseName).getPath();
		p.out_room_usage = getNodesFn(projDir, baseName).getPath();
		p.out_door_usage = getDoorsFn(projDir, baseName).getPath();
		p.out_snapshot_base = getSnapshotBase(projDir, baseName).getPath();
		p.out_results = getResultsFn(projDir, baseName).getPath();

		p.door_flow_from_density_flag = sp.doorFlowDensityFlag;
		p.door_flow_density_min = sp.doorFlowDensityMin.getValue(x);
		p.door_flow_density_max = sp.doorFlowDensityMax.getValue(x);
		p.max_trim_error = sp.maxTrimError.getValue(SI.METER);
		p.use_hpa = sp.useHPA;
		// License settings come from application preferences, not from SimParams.
		p.license_dir = app.getPreference("LicenseDir");
		p.license_server = app.getPreference("LicenseServer");
		return p;
	}

	public static File getInputFn(File projDir, String baseName) {
		return new File(projDir.getPath(), baseName + ".txt");
	}

	public static File getNodesFn(File projDir, String baseName) {
		return new File(projDir.getPath(), baseName + "_rooms.csv");
	}

	public static File getDoorsFn(File projDir, String baseName) {
		return new File(projDir.getPath(), baseName + "_doors.csv");
	}

	public static File getResultsFn(File projDir, String baseName) {
		return new File(projDir.getPath(), baseName + ".pfr");
	}

	public static File getSnapshotBase(File projDir, String baseName) {
		// Unlike the other helpers this adds no suffix and gives projDir/baseName itself.
		return new File(projDir, baseName);
	}

	public static File getHistFn(File projDir, String baseName) {
		return new File(projDir.getPath(), baseName + ".pfd");
	}

	public static File getSummaryFn(File projDir, String baseName) {
		return new File(projDir.getPath(), baseName + "_summary.txt");
	}

	public static File getVisFn(File projDir, String baseName) {
		return new File(projDir.getPath(), baseName + ".tri");
	}

	/**
	 * gives a single node for each room and a node for each door
	 * 
	 * @param md
	 *            stores all data in the model
	 * @param param
	 * @param addHierarchyInfo
	 *            if true, node names are the full building hierarchy path of
	 *            each comp with levels separated by arrows (->); otherwise,
	 *            node names are the lowest level comp names
	 */
	@SuppressWarnings("unchecked")
	public static KB mkInfernoKB(MerlinData md, Param param,
			boolean addHierarchyInfo) {
		KB kb = new KB(param);

		// replacements maps each original comp to the comp that stands for it, and its values are
		// the comps that become nodes and mesh regions.
		Map<IEgressComp, IEgressComp> replacements = NavPostProcess
				.removeOverlappingRegions(md, md.floors);
		Map<IEgressComp, ANode> nodeMap = mkNodeMap(md, kb, replacements,
				addHierarchyInfo);
		addNodes(kb, nodeMap);
		InfernoGeomBuilder[] navMeshes = constructMeshes(md, replacements);
		// Only the first mesh from constructMeshes is used, and it is passed to setMeshes in both
		// positions.
		Mesh mesh = createInfernoMesh(md, kb, nodeMap, navMeshes[0], true);
		kb.setMeshes(mesh, mesh);

		Collection<EgressAgent> oltOccs = md.agents.getDeepMembers(EgressAgent.class);

		// Agents are grouped by exit before occupants are added, since each occupant is given the
		// Goal of its exit.
		SortedMap<EgressDoor, Goal> profileMap = getProfileMap(nodeMap,
				replacements, oltOccs);
		addOccProfiles(md, kb, profileMap);
		addOccs(md, profileMap, kb, oltOccs);
		kb.finish();
		return kb;
	}

	private static Map<IEgressComp, ANode> mkNodeMap(MerlinData md, KB kb,
			Map<IEgressComp, IEgressComp> replacements, boolean addHierarchyInfo) {
		SimParams sp = md.simParams;
		Param param = kb.getParams();
		Map<IEgressComp, ANode> nodeMap = new LinkedIdentityHashMap<IEgressComp, ANode>();
		// Door nodes look up their two connected comps through getNode, which asserts that those
		// nodes are already in nodeMap. With assertions on, rooms must therefore come before the
		// doors joining them in the iteration order of replacements.
		for (IEgressComp ec : replacements.values()) {
			String name = getPathName(md, ec, addHierarchyInfo);
			ANode node = new ANode(name);
			if (ec instanceof EgressStair) {
				EgressStair es = (EgressStair) ec;
				node.createStairData(es.getTreadRise().getValue(LENGTH_UNIT),
						es.getTreadRun().getValue(LENGTH_UNIT));
			} else if (ec instanceof IEgressConnector) {
				IEgressConnector dc = (IEgressConnector) ec;
				IEgressOccupiable[] comps = dc.getConnectedComps();
				// With velocity from density on, the door width loses one boundary layer on each
				// side: a 1.0 m door with a 0.15 m layer gives 0.7 m.
				double d = dc.getUDWidth().getValue(LENGTH_UNIT);
				if (sp.velFromDensity) {
					d -= 2.0 * sp.doorBoundaryLayer.getValue(LENGTH_UNIT);
				}
				node.createDoorQueue(param, getNode(nodeMap, replacements,
						comps[0]), getNode(nodeMap, replacements, comps[1]), d);
			} else {
				node = new ANode(name);
			}
			nodeMap.put(ec, node);
		}
		return nodeMap;
	}

	private static void addNodes(KB kb, Map<IEgressComp, ANode> nodeMap) {
		for (ANode node : nodeMap.values()) {
			kb.addNode(node);
		}
	}

	private static Mesh createInfernoMesh(MerlinData md, KB kb,
			Map<IEgressComp, ANode> nodeMap, InfernoGeomBuilder navMesh,
			boolean addHierarchyInfo) {
		// Each triangle takes the node and terrain of the comp it came from. Special edges become
		// exit door, door or boundary edges, and other edge kinds are ignored.
		MeshBuilder mb = new MeshBuilder(navMesh.getPoints());
		for (InfernoGeomBuilder.NavTriangle tri : navMesh.getTriangles()) {
			mb.addTri(getNode(nodeMap, tri.geom), mkTerrain(tri.geom), tri.i1,
					tri.i2, tri.i3);
		}
		for (InfernoGeomBuilder.SpecialEdge se : navMesh.getSpecialEdges()) {
			switch (se.ec) {
			case DOOR:
				IEgressConnector dc = (IEgressConnector) se.geom;
				dc.getConnectedComps();
				ANode node = getNode(nodeMap, dc);
				// Doors flagged by isExit become exit edges, and all other doors become ordinary
				// door edges carrying their node.
				if (dc.isExit()) {
					mb.addExitDoorEdge(node, se.i1, se.i2);
				} else {
					mb.addDoorEdge(node, se.i1, se.i2);
				}
				break;
			case BOUNDARY:
				mb.addBoundaryEdge(se.i1, se.i2);
				break;
			default:
				break;
			}
		}
		return mb.finish();
	}

	private static void addOccProfiles(MerlinData md, KB kb,
			Map<EgressDoor, Goal> profileMap) {
		for (Goal goal : profileMap.values()) {
			kb.addOccProfile(goal);
		}
	}

	private static void addOccs(MerlinData md,
			Map<EgressDoor, Goal> profileMap, KB kb,
			Collection<EgressAgent> oltOccs) {
		// One Random is shared by all occupants in this call and is passed, with each agent's
		// seed, to every profile-curve sample.
		OccAdder adder = new OccAdder(kb.getGeomMesh());
		Random random = new Random();
		for (EgressAgent o : oltOccs) {
			Object exit = o.getProperty(EgressAgent.EXIT);
			// An agent with no exit looks up the null key, which DoorCmp allows, and gets the Goal
			// whose node is null.
			addOcc(md.simParams, adder, o, random, profileMap.get(exit));
		}
		adder.finish(kb);
	}

	private static void addOcc(SimParams sp, OccAdder adder, EgressAgent o,
			Random random, Goal profile) {
		Occupant occ = adder.add(o.getName(), o.getModelId(), profile, o
				.getLocation());
		// When adder.add returns null, the agent gets no occupant and no profile values are
		// sampled.
		if (occ == null) {
			return;
		}
		long pSeed = o.getProfileSeed();
		OccProfile op = (OccProfile) o.getProperty(EgressAgent.PROFILE);
		UnitDouble diam = op.getCurveVal(OccProfile.PROP_DIAMETER, random,
				pSeed);
		UnitDouble delay = op.getCurveVal(OccProfile.PROP_DELAY, random, pSeed);
		UnitDouble maxVel = op.getCurveVal(OccProfile.PROP_MAXVEL, random,
				pSeed);
		Point3f pt = (Point3f) op.getProperty(OccProfile.PROP_COLOR);
		occ.visColor = new Color3b(theUtil.toCCb(pt.x), theUtil.toCCb(pt.y),
				theUtil.toCCb(pt.z));
		// The radius is half the sampled diameter: 0.5 m gives 0.25 m.
		occ.radius = (float) (.5 * diam.getValue(LENGTH_UNIT));
		occ.delay = (float) delay.getValue(TIME_UNIT);
		occ.maxVel = (float) maxVel.getValue(VEL_UNIT);
		// Reaction time comes from the steering update interval in SimParams, not from the
		// profile, so every occupant gets the same value.
		occ.reacTime = (float) sp.dtSteerUpdate.getValue(TIME_UNIT);
		occ.rseed = o.getProfileSeed();
	}

	public static String getPathName(MerlinData md, ICompElement comp,
			boolean buildBaseName) {
		// With buildBaseName set, every path element is joined with "->", so Bldg, Floor 1 and
		// Room A give "Bldg->Floor 1->Room A". Otherwise only the last element's name is used.
		Object[] path = md.hierarchy
				.getPath(comp, md.floors, false);
		String s = "";
		if (buildBaseName) {
			for (int i = 0; i < path.length; i++) {
				if (i != 0) {
					s += "->";
				}
				assert path[i] instanceof INamed;
				INamed named = (INamed) path[i];
				s += named.getName();
			}
		} else {
			int i = path.length;
			assert path[i - 1] instanceof INamed;
			INamed named = (INamed) path[i - 1];
			s += named.getName();
		}
		return s;
	}

	private static SortedMap<EgressDoor, Goal> getProfileMap(
			Map<IEgressComp, ANode> nodeMap,
			Map<IEgressComp, IEgressComp> replacements,
			Collection<EgressAgent> oltOccs) {
		// DoorCmp orders entries by case-insensitive door name with null first, so two doors whose
		// names differ only in case share one Goal.
		SortedMap<EgressDoor, Goal> grp = new TreeMap<EgressDoor, Goal>(
				new DoorCmp());
		for (EgressAgent o : oltOccs) {
			EgressDoor exit = (EgressDoor) o.getProperty(EgressAgent.EXIT);
			// Only the first agent seen for an exit creates its Goal, and later agents with the
			// same exit reuse it.
			if (!grp.containsKey(exit)) {
				Goal profile = new Goal();
				if (exit != null) {
					profile.node = getNode(nodeMap, replacements, exit);
				}
				grp.put(exit, profile);
			}
		}
		return grp;
	}

	private static ANode getNode(Map<IEgressComp, ANode> nodeMap,
			IEgressComp ec) {
		// This lookup does not go through replacements, so ec must already be a key of nodeMap.
		ANode node = nodeMap.get(ec);
		assert node != null;
		return node;
	}

	private static ANode getNode(Map<IEgressComp, ANode> nodeMap,
			Map<IEgressComp, IEgressComp> replacements, IEgressComp ec) {
		// A null comp, such as a missing exit, yields a null node.
		if (ec == null) {
			return null;
		}
		// nodeMap is keyed only by replacement comps, so the original comp is mapped first.
		ec = replacements.get(ec);
		assert ec != null;
		ANode node = nodeMap.get(ec);
		assert node != null;
		return node;
	}

	private static Terrain mkTerrain(IEgressComp ec) {
		if (ec instanceof EgressStair) {
			EgressStair s = (EgressStair) ec;
			// terrain type 2: stair
			return new Terrain(2, s.getTreadRise().getValue(
					LENGTH_UNIT), s.getTreadRun().getValue(LENGTH_UNIT));
		}
		// Every comp that is not a stair is open terrain.
		return Terrain.OPEN;
	}

	public static InfernoGeomBuilder[] constructMeshes(MerlinData md,
			Map<IEgressComp, IEgressComp> replacements) {
		UnitDouble maxEdgeLength;
		double minAngle = 0.0;
		// Without the edge-length flag the edge limit is Double.MAX_VALUE metres and the minimum
		// angle stays 0.
		if (md.simParams.maxEdgeLengthFlag) {
			maxEdgeLength = md.simParams.maxEdgeLength;
			minAngle = md.simParams.minAngle;
		} else {
			maxEdgeLength = new UnitDouble(Double.MAX_VALUE, SI.METER);
		}
		Random random = new Random();
		// Keeps the largest sampled diameter over all agents, which stays 0 m when there are none.
		UnitDouble maxdmr = new UnitDouble(0.0, SI.METER);
		for (EgressAgent o : md.agents.getDeepMembers(EgressAgent.class)) {
			UnitDouble dmr = o.getProfile().getCurveVal(OccProfile.PROP_DIAMETER, random, o.getProfileSeed());
			if (dmr.compareTo(maxdmr) > 0) {
				maxdmr = dmr;
			}
		}
		return constructMeshes(replacements, maxEdgeLength, minAngle, maxdmr);
	}

	private static InfernoGeomBuilder[] constructMeshes(
			Map<IEgressComp, IEgressComp> replacements,
			UnitDouble maxEdgeLength, double minAngleDeg,
			UnitDouble maxDiameter) {
		// The largest diameter is halved into a radius in metres, and the minimum angle is wrapped
		// as degrees.
		return InfernoGeomBuilder.constructMeshes(replacements.values(), maxDiameter.getValue(SI.METER) * 0.5, 0.1, new InfernoGeomBuilder.Param(maxEdgeLength, new UnitDouble(minAngleDeg, NonSI.DEGREE_ANGLE)));
	}

	private static class DoorCmp implements Comparator<EgressDoor> {
		/**
		 * Null doors sort before named doors, and named doors compare by name ignoring case, so
		 * "Exit A" equals "exit a".
		 */
		public int compare(EgressDoor a, EgressDoor b) {
			if (a == null && b == null) {
				return 0;
			} else if (a == null) {
				return -1;
			} else if (b == null) {
				return 1;
			}
			return a.getName().compareToIgnoreCase(b.getName());
		}
	}

	/**
	 * Treats edges as undirected: equal accepts the index pair in either order, and hash adds the
	 * indices, so (3,7) and (7,3) are equal and both hash to 10.
	 */
	private static class BoundaryEdgeHasher implements IHasher<InfernoGeomBuilder.SpecialEdge> {
		public boolean equal(InfernoGeomBuilder.SpecialEdge key1, Object key2) {
			if (!(key2 instanceof InfernoGeomBuilder.SpecialEdge)) {
				return false;
			}
			InfernoGeomBuilder.SpecialEdge e = (InfernoGeomBuilder.SpecialEdge) key2;
			return (key1.i1 == e.i1 && key1.i2 == e.i2)
					|| (key1.i1 == e.i2 && key1.i2 == e.i1);
		}

		public int hash(Object key) {
			if (!(key instanceof InfernoGeomBuilder.SpecialEdge)) {
				return key.hashCode();
			}
			InfernoGeomBuilder.SpecialEdge e = (InfernoGeomBuilder.SpecialEdge) key;
			return e.i1 + e.i2;
		}
	}
}
