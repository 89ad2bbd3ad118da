/*
 * Builds one navigation mesh per parameter set from a collection of egress components. Each
 * component's planar geometry is tagged with an index into a shared groups list and added to a
 * Model, either as faces (solids) or as bare edges (outlines), and constriction edges are then
 * added. The model is cloned once per Param, and each copy has its edges divided on a thread pool;
 * every face of a divided model is then triangulated as a further task on the same pool. Results
 * are gathered per Param into a deduplicated point list, triangles tagged with their room, and
 * non-internal edges tagged with their class, all found by mapping edge and face group indices
 * back into the groups list.
 */
package merlin.data;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CompletionService;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorCompletionService;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

import javax.vecmath.Point3d;

import merlin.data.geom.IOutline2D;
import merlin.data.geom.IPlanarGeom;
import merlin.data.geom.ISolid2D;
import merlin.geom.GeomUtil;
import merlin.geom.Geometry;
import merlin.geom.ModelConstrictor;

import org.jscience.physics.units.NonSI;

import melvotra.geometry.LineSeg3D;
import melvotra.geometry.nmt.Edge;
import melvotra.geometry.nmt.Face;
import melvotra.geometry.nmt.Model;
import melvotra.geometry.nmt.Triangulation;
import melvotra.units.UnitDouble;
import melvotra.util.LinkedIdentityHashMap;
import melvotra.util.Pair;

public class InfernoGeomBuilder {
	public static final UnitDouble DEF_MAX_EDGE_LENGTH = new UnitDouble(.5, Geometry.LENGTH_UNIT);
	public static final UnitDouble DEF_MIN_ANGLE = new UnitDouble(32.0, NonSI.DEGREE_ANGLE);
	public static final Param DEF_PARAM = new Param();

	/**
	 * Triangles and special edges refer to points by index into this list.
	 */
	private final List<Point3d> d_points;
	private final List<NavTriangle> d_tris;
	private final List<SpecialEdge> d_specialEdges;

	public InfernoGeomBuilder(List<Point3d> points,
							  List<NavTriangle> tris,
							  List<SpecialEdge> specialEdges) {
		d_points = points;
		d_tris = tris;
		d_specialEdges = specialEdges;
	}

	/**
	 * The getters return read-only views of the lists passed to the constructor rather than
	 * copies.
	 */
	public List<Point3d> getPoints() { return Collections.unmodifiableList(d_points); }
	public List<NavTriangle> getTriangles() { return Collections.unmodifiableList(d_tris); }
	public List<SpecialEdge> getSpecialEdges() { return Collections.unmodifiableList(d_specialEdges); }

	/**
	 * The group's index is its position in groups before it is appended, and every geometry maps
	 * to that index; a geometry already in the map is reassigned by put.
	 */
	static private void addGroup(List<Object> groups, Map<IPlanarGeom, Integer> geomGroupMap, Object group,
								 Collection<? extends IPlanarGeom> geoms) {
		final int groupIx = groups.size();
		groups.add(group);
		for(IPlanarGeom geom : geoms) {
			geomGroupMap.put(geom, groupIx);
		}
	}

	/**
	 * Constructs infernal geometry for every set of parameters in 'params', and
	 * returns it represented as in InfernoGeomBuilder for it.
	 */
	public static InfernoGeomBuilder[] constructMeshes(Collection<? extends IEgressComp> comps,
													   double constrictionWidth,
													   double infuriousness,
													   Param... params) {
		// Used only to print the elapsed time in seconds at the end.
		long starttime = System.nanoTime();
		// Assign groups to all the model edges so we can track it through triangulation, etc.
		ArrayList<Object> groups = new ArrayList<Object>();
		Map<IPlanarGeom, Integer> geomGroupMap = new LinkedIdentityHashMap<IPlanarGeom, Integer>();
		for(IEgressComp comp : comps) {
			Collection<? extends IPlanarGeom> geoms = comp.getInfernoGeom(0.1);
			// An occupiable component gets two consecutive groups: a RoomBoundary wrapper for its
			// outlines and the component itself for its solids. For example, with an empty groups
			// list, a room with one outline and two solids puts the outline under group 0 and both
			// solids under group 1. Any geometry that is not an outline is cast to ISolid2D.
			if(comp instanceof IEgressOccupiable) {
				// Outlines form the room boundary; solids belong to the room itself.
				IEgressOccupiable room = (IEgressOccupiable) comp;
				Collection<IOutline2D> outlines = new ArrayList<IOutline2D>();
				Collection<ISolid2D> solids = new ArrayList<ISolid2D>();
				for(IPlanarGeom iPlanarGeom : geoms) {
					if(iPlanarGeom instanceof IOutline2D)
						outlines.add((IOutline2D) iPlanarGeom);
					else
						solids.add((ISolid2D) iPlanarGeom);
				}
				addGroup(groups, geomGroupMap, new RoomBoundary(room), outlines);
				addGroup(groups, geomGroupMap, comp, solids);
			} else {
				addGroup(groups, geomGroupMap, comp, geoms);
			}
		}

		// First, create the basic geometry
		Model model = new Model();
		// Solids become faces on their own plane and outlines become loose edges, each carrying
		// its group index; other geometry types are not added.
		for(Map.Entry<IPlanarGeom, Integer> entry : geomGroupMap.entrySet()) {
			IPlanarGeom geomChunk = entry.getKey();
			int ixOfGroup = entry.getValue();
			if(geomChunk instanceof ISolid2D) {
				ISolid2D obs = (ISolid2D) geomChunk;
				GeomUtil.addFaceToModel(model, ixOfGroup, obs.getPlane(), obs.getBoundary().toWorldParms(0.1));
			} else if(geomChunk instanceof IOutline2D) {
				model.addEdges(ixOfGroup, ((IOutline2D) geomChunk).toWorldParms(0.1));
			}
		}

		// Add phantom 'constriction' edges to represent narrow spaces.
		addConstrictionEdges(model, groups, constrictionWidth);

		// Create a thread pool
		ExecutorService threadPool = Executors.newFixedThreadPool(Runtime.getRuntime().availableProcessors());
		CompletionService<Object> tasks = new ExecutorCompletionService<Object>(threadPool);

		// Spawn tasks to prepare a model for triangulation with each set of parameters.
		Model[] models = new Model[params.length];
		// All clones are taken before any preparer is submitted, because preparers change their
		// model in place. With an empty params array this line throws
		// ArrayIndexOutOfBoundsException.
		models[0] = model;
		for(int i = 1; i < params.length; i++) {
			models[i] = (Model) model.clone();
		}
		for(int i = 0; i < params.length; i++) {
			ModelPreparer preparer = new ModelPreparer(models[i], params[i]);
			// Passing the preparer as the result lets the loop below tell the two task kinds apart
			// by the type of the returned object.
			tasks.submit(preparer, preparer);
		}

		// Wait for all the tasks to complete, at which point we should have triangulated a model
		// for each set of parameters.
		int waitingFor = params.length;
		int iteration = 0;
		List<ModelPreparer> preparedModels = new ArrayList<ModelPreparer>();
		List<Triangulator> triangulations = new ArrayList<Triangulator>();
		while(iteration < waitingFor) {
			iteration++;
			try {
				Future<Object> res = tasks.take();
				Object data = res.get();
				if(data instanceof ModelPreparer) {
					ModelPreparer prepared = (ModelPreparer) data;
					preparedModels.add(prepared);
					Collection<Face> faces = prepared.d_model.getFaces();
					for(Face modelFace : faces) {
						Triangulator triangulator = new Triangulator(prepared.d_param, modelFace);
						tasks.submit(triangulator, triangulator);
						waitingFor++;
					}
				} else {
					// Must be a triangulation
					triangulations.add((Triangulator) data);
				}
			} catch(InterruptedException e) {
				System.err.println("InfernoGeomBuilder interrupted.");
				// On interruption, running tasks are cancelled and the method returns null instead
				// of an array.
				threadPool.shutdownNow();
				return null;
			} catch(ExecutionException e) {
				// A failed task still counts as taken, but it adds nothing to either result list.
				e.printStackTrace();
			}
		}
		// All triangulations should be finished now.
		threadPool.shutdown();
		// Accumulate results for each set of parameters
		InfernoGeomBuilder[] results = new InfernoGeomBuilder[params.length];
		for(int i = 0; i < params.length; i++) {
			// Results are matched to their Param by reference, so each array entry is built from
			// the work done for the Param object at the same position.
			results[i] = extractBuilder(params[i], preparedModels, triangulations, groups);
		}
		long endtime = System.nanoTime();
		System.out.println((endtime - starttime) * (1E-9));
		return results;
	}

	/**
	 * Marker object placed in groups so that edges added under its index can be recognised as
	 * constriction edges.
	 */
	private static class ConstrictionGroup { }

	private static void addConstrictionEdges(Model model, final List<Object> groups, double constrictionWidth) {
		// Add constriction edges to the model.
		List<List<Point3d>> edges = ModelConstrictor.findConstrictionEdges(model, new ModelConstrictor.IEdgeClassifier() {
			public boolean isBoundary(Edge edge) {
				return classifyEdge(edge, groups) == EdgeClass.BOUNDARY;
			}

			public boolean isInternal(Edge edge) {
				return classifyEdge(edge, groups) == EdgeClass.INTERNAL;
			}
		}, 2 * constrictionWidth);

		ConstrictionGroup constrGroup = new ConstrictionGroup();
		// A single group index is shared by every constriction edge and is appended after all
		// component groups.
		final int constrIx = groups.size();
		groups.add(constrGroup);
		System.out.printf("Adding constriction edges (%d)...%n", edges.size());
		for(List<Point3d> edge : edges) {
			// Each returned polyline is split into consecutive segments, so n points give n-1
			// edges and a one-point polyline gives none.
			for(int i = 0; i < edge.size() - 1; i++) {
				Point3d a = edge.get(i);
				Point3d b = edge.get(i + 1);
				model.addEdge(constrIx, new LineSeg3D(a, b));
			}
		}
	}

	public enum EdgeClass { INTERNAL, DOOR, BOUNDARY, CONSTRICTION }
	/**
	 * A door group wins regardless of its position in the edge's groups. This method has no
	 * constriction case; edges carrying only that marker come out as INTERNAL.
	 */
	private static EdgeClass classifyEdge(Edge edge, List<Object> groups) {
		boolean isRoom = false;
		for(int i : edge.groups) {
			Object group = groups.get(i);
			if(group instanceof IEgressConnector) {
				return EdgeClass.DOOR;
			} else if(group instanceof RoomBoundary) {
				isRoom = true;
			}
		}
		return isRoom ? EdgeClass.BOUNDARY : EdgeClass.INTERNAL;
	}


	/* Group marker for the boundary of a room, so that edges on a room's boundary can be
	 * told apart from the room's interior. */
	private static class RoomBoundary {
		public final IEgressOccupiable room;
		public RoomBoundary(IEgressOccupiable room) {
			this.room = room;
		}
	}

	/**
	 * Precedence is door, then room boundary, then constriction, then internal. For example, an
	 * edge carrying both a constriction and room A's boundary is BOUNDARY with room A. If several
	 * room boundaries are present, the last one seen supplies the room.
	 */
	private static Pair<EdgeClass, IEgressComp> classifyEdgeGroups(Edge edge, List<Object> groups) {
		IEgressOccupiable sharedRoom = null;
		boolean isBoundary = false;
		boolean isConstriction = false;
		for(int i : edge.groups) {
			Object group = groups.get(i);
			if(group instanceof IEgressConnector) {
				return new Pair<EdgeClass, IEgressComp>(EdgeClass.DOOR, (IEgressConnector) group);
			} else if(group instanceof RoomBoundary) {
				isBoundary = true;
				sharedRoom = ((RoomBoundary) group).room;
			} else if(group instanceof ConstrictionGroup) {
				isConstriction = true;
			}
		}
		if(isBoundary)
			return new Pair<EdgeClass, IEgressComp>(EdgeClass.BOUNDARY, sharedRoom);
		else if(isConstriction)
			return new Pair<EdgeClass, IEgressComp>(EdgeClass.CONSTRICTION, null);
		else
			return new Pair<EdgeClass, IEgressComp>(EdgeClass.INTERNAL, null);
	}

	/**
	 * Extracts the InfernoGeom corresponding to a given set of parameters.
	 */
	private static InfernoGeomBuilder extractBuilder(Param params,
													 Collection<ModelPreparer> preparedModels,
													 Collection<Triangulator> triangulations, List<Object> groups) {
		// This finds the prepared model whose Param is the same object as params.
		Model preparedModel = null;
		for(ModelPreparer prep : preparedModels) {
			if(prep.d_param == params) {
				preparedModel = prep.d_model;
				break;
			}
		}
		// Collect triangulations for this set of parameters
		List<Triangulator> tris = new ArrayList<Triangulator>(preparedModel.getFaces().size());
		for(Triangulator tris2 : triangulations) {
			if(tris2.d_param == params) {
				tris.add(tris2);
			}
		}
		// Points are deduplicated by Point3d equality on coordinates, so an edge endpoint and a
		// triangle vertex at the same location share one index. Edge endpoints are numbered first.
		LinkedHashMap<Point3d, Integer> vertIxs = new LinkedHashMap<Point3d, Integer>();
		List<SpecialEdge> specialEdges = new ArrayList<SpecialEdge>();
		List<NavTriangle> navTris = new ArrayList<NavTriangle>();
		for(Edge edge : preparedModel.getEdges()) {
			int startPtIx = getPointIx(edge.v1.loc, vertIxs);
			int endPtIx = getPointIx(edge.v2.loc, vertIxs);
			Pair<EdgeClass, IEgressComp> classInfo = classifyEdgeGroups(edge, groups);
			// Internal edges carry no extra information and are dropped; only door, boundary and
			// constriction edges are kept.
			if(classInfo.v1 != EdgeClass.INTERNAL) {
				specialEdges.add(new SpecialEdge(classInfo.v2, classInfo.v1, startPtIx, endPtIx));
			}
		}
		for(Triangulator triInfo : tris) {
			// What room is this triangle in the interior of?
			IEgressOccupiable room = null;
			// The room is the first of the face's groups that is an occupiable component.
			// RoomBoundary wrappers do not match, so only solid faces of a room qualify.
			for(int group : triInfo.d_modelFace.groups) {
				if(groups.get(group) instanceof IEgressOccupiable) {
					room = (IEgressOccupiable) groups.get(group);
					break;
				}
			}
			assert(null != room);
			// A failed triangulation leaves this null, and that face contributes no triangles.
			if(triInfo.d_triangulation != null) {
				Point3d[] verts = triInfo.d_triangulation.verts;
				int[] tri = triInfo.d_triangulation.tris;
				// The tris array holds vertex indices into verts in flat groups of three.
				for(int i = 0; i < tri.length; i += 3) {
					Point3d p1 = verts[tri[i + 0]];
					Point3d p2 = verts[tri[i + 1]];
					Point3d p3 = verts[tri[i + 2]];
					int point1 = getPointIx(p1, vertIxs);
					int point2 = getPointIx(p2, vertIxs);
					int point3 = getPointIx(p3, vertIxs);
					navTris.add(new NavTriangle(room, point1, point2, point3));
				}
			}
		}
		// Key iteration order is insertion order, which is also index order, so each point's list
		// position equals its index.
		ArrayList<Point3d> verts = new ArrayList<Point3d>(vertIxs.keySet());
		return new InfernoGeomBuilder(verts, navTris, specialEdges);
	}

	/**
	 * An unseen point takes the next index, equal to the current map size.
	 */
	private static int getPointIx(Point3d pt, LinkedHashMap<Point3d, Integer> vertIxs) {
		int ix;
		Integer ixObj = vertIxs.get(pt);
		if(null == ixObj) {
			ix = vertIxs.size();
			vertIxs.put(pt, ix);
		} else {
			ix = ixObj;
		}
		return ix;
	}

	private static class Triangulator implements Runnable {
		private final Param d_param;
		private final Face d_modelFace;
		/**
		 * This is written on a pool thread and read only after its future has been taken, which
		 * orders the write before the read.
		 */
		private Triangulation d_triangulation;
		public Triangulator(Param params, Face modelFace) {
			d_param = params;
			d_modelFace = modelFace;
		}
		public void run() {
			d_triangulation = d_modelFace.triangulate(d_param.minAngle.getValue(NonSI.DEGREE_ANGLE));
			if(d_triangulation == null) {
				System.err.println("Triangulation failed");
			}
		}
	}

	private static class ModelPreparer implements Runnable {
		private final Param d_param;
		private final Model d_model;
		public ModelPreparer(Model model, Param params) {
			d_param = params;
			d_model = model;
		}
		public void run() {
			// This divides the model's edges in place, using the maximum edge length converted to
			// model length units.
			d_model.divideEdges(d_param.maxEdgeLength.getValue(Geometry.LENGTH_UNIT));
		}
	}

	public static class SpecialEdge {
		/**
		 * This holds the connector for DOOR edges and the room for BOUNDARY edges; it is null for
		 * CONSTRICTION edges.
		 */
		public final IEgressComp geom;
		public final EdgeClass ec;
		/**
		 * i1 and i2 are indices of the edge's endpoints in the builder's point list.
		 */
		public final int i1;
		public final int i2;
		public SpecialEdge(IEgressComp comp, EdgeClass edgeClass, int pt1, int pt2) {
			this.geom = comp;
			this.ec = edgeClass;
			this.i1 = pt1;
			this.i2 = pt2;
		}
	}

	public static class NavTriangle {
		public final int i1;
		public final int i2;
		public final int i3;
		/**
		 * This is the room whose solid face produced the triangle.
		 */
		public final IEgressComp geom;
		public NavTriangle(IEgressComp geom, int point1, int point2, int point3) {
			this.i1 = point1;
			this.i2 = point2;
			this.i3 = point3;
			this.geom = geom;
		}
	}

	/**
	 * Parameters for generating an infernal mesh (the constructMeshes method accepts
	 * several of these to generate multiple meshes in one pass).
	 */
	public static class Param {
		/**
		 * These fields are package-private and are read by the preparer and triangulator tasks.
		 * The no-argument constructor uses 0.5 length units and 32 degrees.
		 */
		UnitDouble maxEdgeLength;
		UnitDouble minAngle;
		public Param() {
			this(DEF_MAX_EDGE_LENGTH, DEF_MIN_ANGLE);
		}
		public Param(UnitDouble maximalEdgeLength, UnitDouble minimalAngle) {
			this.maxEdgeLength = maximalEdgeLength;
			this.minAngle = minimalAngle;
		}
	}
}
