package merlin.actions;

import java.awt.Color;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.NavigableMap;
import java.util.Set;
import java.util.Stack;
import java.util.TreeMap;

import javax.swing.JOptionPane;
import javax.vecmath.Matrix4d;
import javax.vecmath.Point3d;
import javax.vecmath.Vector3d;

import merlin.Intl;
import merlin.MerlinApp;
import merlin.data.Composite;
import merlin.data.EgressRoom;
import merlin.data.GeomComposite;
import merlin.data.MerlinData;
import merlin.data.geom.FilledShape;
import merlin.data.geom.IGeom;
import merlin.data.geom.ISolid2D;
import merlin.data.geom.ISolid3D;
import merlin.data.geom.Mesh;
import merlin.data.geom.PolyLine3d;
import merlin.geom.GeomLocator;
import merlin.geom.GeomUtil;
import merlin.geom.IGeomSource;
import merlin.geom.SearchGeom;

import melvotra.geometry.AABox;
import melvotra.geometry.IParametric3D;
import melvotra.geometry.Inter3D;
import melvotra.geometry.LineSeg3D;
import melvotra.geometry.Plane3d;
import melvotra.geometry.RTree;
import melvotra.geometry.Util;
import melvotra.geometry.Util3D;
import melvotra.geometry.nmt.Edge;
import melvotra.geometry.nmt.EdgeUse;
import melvotra.geometry.nmt.Face;
import melvotra.geometry.nmt.FaceLoop;
import melvotra.geometry.nmt.Model;
import melvotra.geometry.nmt.Vertex;
import melvotra.util.IdentityHashSet;
import melvotra.util.LinkedIdentityHashMap;
import melvotra.util.LinkedIdentityHashSet;
import melvotra.util.Pair;
import melvotra.util.theTimer;
import melvotra.util.theUtil;

/**
 * Attempts to extract a floor from a given 3D solid model.
 */
public class ExtractFloor3D extends AMerlinOp {
	/**
	 * Optional geometry to select the face from (if not set during construction)
	 */
	private IGeom d_pickGeom = null;
	
	/**
	 * Optional location on the pick geometry (if not set during construction)
	 */
	private Point3d d_pickLoc = null;
	
	private double d_maxSlopeRad = 1.4835298641951802; // 85 degrees
	
	private boolean d_slopeInclusive = false;
	private boolean d_searchHidden = true;
	
	private double d_headHeight = 1.8;
	
	public static final int RESULT_CANCELLED = 0;
	public static final int RESULT_SUCCEEDED = 1;
	public static final int RESULT_INVALIDSLOPE = 2;
	public static final int RESULT_NOT_ENOUGH_HEAD_ROOM = 3;
	public static final int RESULT_FAILED = 4;
	
	/**
	 * Never returns 0, so a TreeMap using it keeps every entry even when two footprint areas are
	 * equal. The cost is that get, remove and containsKey cannot find an entry by its key; only
	 * iteration is meaningful.
	 */
	private static final Comparator<Double> s_areaComp = new Comparator<Double>() {
		public int compare(Double o1, Double o2)
		{
			int c = o1.compareTo(o2);
			if (c == 0) {
				return -1;
			}
			return c;
		}		
	};
	
	static theTimer timer = new theTimer();
	static double time = 0.0;
	
	public ExtractFloor3D(IGeom pickGeom, Point3d pickLoc, double maxSlopeRad, double headHeight, boolean searchHidden)
	{
		d_pickGeom = pickGeom;
		d_pickLoc = pickLoc;
		d_maxSlopeRad = maxSlopeRad;
		d_headHeight = headHeight;
		d_searchHidden = searchHidden;
	}

	public void run(MerlinApp app, MerlinData data)
	{
		// Without both a pick geometry and a pick location there is nothing to extract, so the
		// operation returns without a message.
		if ((d_pickGeom == null) || (d_pickLoc == null)) {
			return;
		}
		theTimer timer = new theTimer();
		try {
			int status = extractFloor(app, data, d_pickGeom, d_pickLoc);
			if (status != RESULT_SUCCEEDED) {
				String message;
				switch (status) {
				case RESULT_INVALIDSLOPE: {
					message = Intl.__("The slope of the chosen face exceeds the maximum allowable slope.");
					break;
				}
				case RESULT_NOT_ENOUGH_HEAD_ROOM: {
					message = Intl.__("There is insufficient head room at the chosen location.");
					break;
				}
				default: {
					message = Intl.__("A room cannot be extracted from the chosen location.");
					break;
				}
				}
				JOptionPane.showMessageDialog(app.getActiveFrame(), message, Intl.__("Error Extracting Floor"), JOptionPane.ERROR_MESSAGE);
			}
		} catch (CancelledException ex) {
		}
		System.nanoTime();
		System.out.println("Elapsed: " + timer.curr());
		System.out.println("Test time: " + time);
	}
	
	public String getMessage()
	{
		return Intl.__("Extracting Room");
	}
	public String getNote()
	{
		return "";
	}
	
	public int extractFloor(MerlinApp app, MerlinData data, IGeom pickGeom, Point3d pickLoc) throws CancelledException
	{
		beginIndeterminateProgress();
		Pair<Model, Integer> result = findFloor(data, d_maxSlopeRad, d_slopeInclusive, d_headHeight, d_searchHidden, pickGeom, pickLoc);
		endIndeterminateProgress();
		
		if (result.v1 == null) {
			// No floor found; return the failure code.
			return result.v2;
		}

		// convert model to room
		data.beginWrite();
		try {
			Undo.begin(Intl.__("Extract Floor"));
			
			// A single array is shared by every element that gets the same marking, so changing
			// one element's array in place changes them all.
			int[] groups_boundary = { 1 };
			int[] groups_interior = { 0 };

			// mark boundary and interior
			for (Face f : result.v1.getFaces()) {
				f.groups = groups_interior;
			}
			{
				for (Edge e : result.v1.getEdges()) {
					e.groups = isBoundaryEdge(e) ? groups_boundary : groups_interior;
				}
			}
			for (Vertex v : result.v1.getVerts()) {
				v.groups = groups_interior;
			}
			
			// make room
			EgressRoom newFloor = new EgressRoom(data.roomNameGen.getCurrentName(), result.v1);
			newFloor.setColor(theUtil.newRandomColor());
			data.roomNameGen.nextName();
			EgressRoom[] rooms = { newFloor };
			SubtractAction.subtract(app, data, rooms);
			
			// add room
			Composite active = data.floors.getActive();
			Undo.insertUndoEntry_delete(data, active, newFloor);
			active.add(newFloor);
			
			// set the new room to be currently selected
			data.selection.set(newFloor);
			Undo.end(data);
		} finally {
			data.endWrite();
		}
		return RESULT_SUCCEEDED;
	}
	
	/**
	 * Integer.MAX_VALUE is the group given to edges cut by vertical obstructions in
	 * projectAndSubtract. Those edges bound the floor whenever a face still uses them.
	 */
	private static boolean isBoundaryEdge(Edge e) {
		// An edge is on the boundary if it was marked as a cut edge and still has faces,
		// or if it is unmarked and used by exactly one face.
		return (e.partOfGroup(Integer.MAX_VALUE) && !e.faces.isEmpty()) || (!e.partOfGroup(Integer.MAX_VALUE) && e.faces.size() == 1);		
	}
	
	private static Collection<Edge> getBoundaryEdges(Model floor) {
		List<Edge> boundaryEdges = new ArrayList<Edge>();
		for (Edge e : floor.getEdges()) {
			if (isBoundaryEdge(e)) {
				boundaryEdges.add(e);
			}
		}
		return boundaryEdges;
	}
	
	private static Collection<? extends ISolid2D> getFaces(IGeom geom) {
		if (geom instanceof ISolid2D) {
			final ISolid2D solid2d = (ISolid2D) geom;
			return Arrays.asList(solid2d);
		} else if (geom instanceof Mesh) {
			final Mesh mesh = (Mesh) geom;
			final List<ISolid2D> faces = new ArrayList<ISolid2D>();
			mesh.getFaces(faces, 0);
			return faces;
		} else if (geom instanceof ISolid3D) {
			final ISolid3D solid3d = (ISolid3D) geom;
			return solid3d.getFaces(0);
		}
		return Collections.emptyList();
	}
	
	private static class FaceExtraction {
		private final Map<IGeom, Integer> geomGroupidMap;
		private final Model model;
		
		public FaceExtraction(Map<IGeom, Integer> geomGroupidMap, Model model) {
			this.geomGroupidMap = geomGroupidMap;
			this.model = model;
		}
		
		public Model.Group getGroup(IGeom geom) {
			Integer groupid = geomGroupidMap.get(geom);
			if (groupid == null) { return null; }
			return model.getGroup(groupid);
		}
	}
	
	private FaceExtraction extractFaces(MerlinApp app, MerlinData data, Map<IGeom, Collection<? extends ISolid2D>> facesments) throws CancelledException {
			long start = System.nanoTime();
			final List<Collection<? extends ISolid2D>> facesgroups = new ArrayList<Collection<? extends ISolid2D>>();
			final Map<IGeom, Integer> geomGroupidMap = new LinkedIdentityHashMap<IGeom, Integer>();
			int totalsegs = 0;
			for (Map.Entry<IGeom, Collection<? extends ISolid2D>> e : facesments.entrySet()) {
				final IGeom geom = e.getKey();
				final Collection<? extends ISolid2D> sgrp = e.getValue();
				totalsegs += sgrp.size();
				int gid = facesgroups.size();
				facesgroups.add(sgrp);
				geomGroupidMap.put(geom, gid);
			}
			
			// set up progress
			setTotal(totalsegs);
			int current = 1;
			
			// add all to model
			final Model model = new Model();
			for (int gid = 0; gid < facesgroups.size(); ++gid) {
				for (ISolid2D oseg : facesgroups.get(gid)) {
					checkCancelled();
					setCurrent(current++);
					addFaceToModel(oseg, model, gid);
				}
			}
			checkCancelled();
			long finish = System.nanoTime();
			System.out.printf("Face extraction took %g seconds.%n", (finish - start) * 1e-9);
			System.out.println("point in face took " + Model.t_pointInFace + " " + Model.t_nPointInFace);
			System.out.println("added " + totalsegs + " faces");
			System.out.println("resulted in " + model.getFaces().size() + " faces");
			return new FaceExtraction(geomGroupidMap, model);
	}
	
	/**
	 * Only faces in pickGroupId that contain the point are considered. If several do, the one
	 * whose containing point is nearest the pick location wins, and null means none contained it.
	 */
	private static Face findPickFace(Model mesh, int pickGroupId, Point3d pickLoc) {
		final List<Face> validFaces = mesh.findFaces(new AABox(pickLoc));
		Face closestFace = null;
		double closestDistsq = Double.MAX_VALUE;
		for (Face f : validFaces) {
			if (!f.partOfGroup(pickGroupId)) continue;
			final Point3d inter = mesh.pointInFace(f, pickLoc);
			if (inter != null) {
				final double currDistsq = inter.distanceSquared(pickLoc);
				if (currDistsq < closestDistsq) {
					closestDistsq = currDistsq;
					closestFace = f;
				}
			}
		}
		return closestFace;
	}
	
	/**
	 * faceix is the face's position in the order getFaces returns, which GeomFace uses for
	 * equality.
	 */
	private static GeomFace findPickFace(IGeom geometry, Point3d pickLoc) {
		int faceix = 0;
		for (ISolid2D f : getFaces(geometry)) {
			if (f.contains(pickLoc)) {
				return new GeomFace(geometry, f, faceix);
			}
			++faceix;
		}
		return null;
	}
	
	// Collects all neighbors of the given face that do not belong to a group.
	private static Set<Face> getNeighborFaces(Face f, int facesGroupid, int boundaryGroupid)
	{
		final Set<Face> neighbors = new LinkedIdentityHashSet<Face>();
		for (FaceLoop fl : f.edgeLoops) {
			for (EdgeUse eu : fl.edges) {
				if (eu.edge.partOfGroup(boundaryGroupid)) continue;
				
				for (Face ofa : eu.edge.faces) {
					if (!ofa.partOfGroup(facesGroupid)) {
						neighbors.add(ofa);
					}
				}
			}
		}
		return neighbors;
	}
	
	private static class FaceUse {
		public final Face face;
		public final boolean positive;
		
		public FaceUse(Face face, boolean positive) {
			this.face = face;
			this.positive = positive;
		}
		
		/**
		 * When the face is used from its negative side, the edge is walked the other way. The
		 * resulting EdgeUse is a new object, not the one stored in the loop.
		 */
		public EdgeUse localEu (EdgeUse eu) {
			if (!positive) {
				return new EdgeUse(eu.edge, !eu.orient);
			} else {
				return eu;
			}
		}
	}
	
	/** Attempts to check if the graph walker's face is a face in the model.
	 * 
	 * If it is the same face, we update our reference to the model's copy.
	 * 
	 * If the face doesn't exist in the model anymore, we try finding it again using the region group id.
	 * 
	 * If we can't find it even using the region group id, we return null.
	 */
	private static FaceUse refindFace(Model model, FaceUse startFace, int regionGroupid) {
		// The face was given a group id unique to it, so any piece left after a split can still be
		// found through that group. Only the first piece found is returned.
		FaceUse gwf = startFace;
		if (!(model.getFaces().contains(gwf.face) && gwf.face.partOfGroup(regionGroupid))) {
			// The face appears to have been modified during cut faces! We will have to find it again :/
			Model.Group gw = model.getGroup(regionGroupid, true, false, false);
			if (gw.faces.isEmpty()) {
				System.err.println("[239fd] Lost face during floor extraction.");
				return null;
			}
			gwf = new FaceUse(gw.faces.iterator().next(), gwf.positive);
		}
		return gwf;
	}
	
	private Pair<Model, Integer> findFloor(MerlinData data, double maxSlopeRad,  boolean slopeInclusive,
			double headHeight, boolean searchHidden, IGeom pickGeom, Point3d pickLoc) throws CancelledException
	{		
		// Callers compare with a strict "<", so subtracting TOL also rejects a face whose slope
		// equals the limit to within TOL.
		if (!slopeInclusive) {
			// If not slope inclusive, then lower the limit by a small amount.
			maxSlopeRad -= TOL;
		}
		
		final GeomFace sf = findPickFace(pickGeom, pickLoc);
		if (sf == null) {
			return new Pair<Model, Integer>(null,RESULT_FAILED);
		}
		{
			final double sfslope = getSlopeRad(sf.face.getPlane().getNormal());
			// Either side of the face may be the floor, so it fails only if both the slope and its
			// complement reach the limit.
			if ((sfslope >= maxSlopeRad) && (Math.PI - sfslope >= maxSlopeRad)) {
				return new Pair<Model, Integer>(null,RESULT_INVALIDSLOPE);
			}
		}
		
		// assign groups and search top faces (on planes)
		final Vector3d headVector = new Vector3d(0, 0, headHeight);
		
		// Group assignments
		int gsiOkayFaces = 0;
		// The group ids are 0 to 6 in declaration order. Per-face ids then count up from
		// gsiNextFaceFaceGroup, and they must stay below Integer.MAX_VALUE - 2, which
		// projectAndSubtract reserves.
		final int gsiFaceCandidates = gsiOkayFaces++;
		final int gsiFaceInters = gsiOkayFaces++;
		final int gsiOstructions = gsiOkayFaces++;
		final int gsiVisited = gsiOkayFaces++;
		final int gsiValidFaceFaces = gsiOkayFaces++;
		final int gsiDummyFaces = gsiOkayFaces++; // these are just the faces we started with, so that we don't modify the caller's geometry.
		final int gsiNextFaceFaceGroup = gsiOkayFaces++;
		
		final Locator<IGeom> locator = new Locator<IGeom>(IGeom.class);
		// initialize model
		final Model model = new Model(); // search faces use group gsiDummyFaces
		// add the initial face (merger makes it a possibly modified version)
		final Set<IGeom> inputGeoms = new IdentityHashSet<IGeom>();
		{
			for (ISolid2D oseg : getFaces(pickGeom)) {
				addFaceToModel(oseg, model, gsiDummyFaces);
			}
		}
		inputGeoms.add(pickGeom);
		final Face clickedFace = findPickFace(model, gsiDummyFaces, pickLoc);
		if (clickedFace == null) {
			return new Pair<Model, Integer>(null,RESULT_FAILED);
		}
		// intersect the clicked face
		intersectFaces(data, model, clickedFace, locator, inputGeoms, searchHidden, maxSlopeRad,
				gsiFaceCandidates, gsiFaceInters);
		
		// clicked point is now on possibly modified face.
		final Face validStartingFace = findPickFace(model, gsiDummyFaces, pickLoc);
		if (validStartingFace == null) {
			// Clicked an invalid area near the edge of a room
			return new Pair<Model, Integer>(null,RESULT_FAILED);
		}
		
		// select whole structure for subtraction
		// Whole floor is testing for obstructions.
		subtractObstructions(data, model, validStartingFace, locator,
				headVector, searchHidden,gsiOstructions,
				Integer.MAX_VALUE);
		
		// We make yet another search at this position to grab a valid face for starting
		// the face growing algorithm.
		final Face validFaceFace = findPickFace(model, gsiDummyFaces, pickLoc);
		if (validFaceFace == null) {
			// If too close to a wall, so infeasible model
			return new Pair<Model, Integer>(null,RESULT_NOT_ENOUGH_HEAD_ROOM);
		}
		/////////////// validate initial face with slope
		
		final Stack<FaceUse> faceStack = new Stack<FaceUse>();
		{
			final double faceSlope = getFaceSlopeRad(validFaceFace,true);
			if (faceSlope < maxSlopeRad) {
				faceStack.push(new FaceUse(validFaceFace, true));
			} else if (Math.PI - faceSlope < maxSlopeRad) {
				faceStack.push(new FaceUse(validFaceFace, false));
			} else {
				// this was possibly the user's fault. The first face they picked was badly oriented.
				return new Pair<Model, Integer>(null,RESULT_INVALIDSLOPE);
			}
		}
		// Marking the start face stops a neighbor's walk from pushing it back onto the stack.
		validFaceFace.addGroup(gsiVisited); // Should save this one since it's the primary reference face
		int nextFaceFaceGroup = gsiNextFaceFaceGroup;
		// Depth-first flood fill over connected faces whose slope is within the limit. Faces are
		// marked visited before they are pushed, so each one is queued at most once.
		while (!faceStack.isEmpty())
		{
			checkCancelled();
			final FaceUse currFace = faceStack.pop();
			currFace.face.addGroup(gsiValidFaceFaces);
			// A fresh group per popped face lets refindFace locate it after the intersections and
			// subtractions below have split or replaced it.
			final int currFaceFaceGroup = nextFaceFaceGroup++;
			currFace.face.addGroup(currFaceFaceGroup);
			
			// find intersections with neighbors
			final Set<Face> neighbors = getNeighborFaces(currFace.face, gsiFaceCandidates, Integer.MAX_VALUE);
			for (Face n : neighbors) {
				intersectFaces(data, model, n, locator, inputGeoms, searchHidden, maxSlopeRad, 
						gsiFaceCandidates, gsiFaceInters);
				checkCancelled();
				// n may be modified
			}
			// re-get cf in case it was cut into two
			
			// cut tops
			final FaceUse cf = refindFace(model,currFace,currFaceFaceGroup);
			if (cf == null) continue;
			
			final Set<Face> topNeighbors = getNeighborFaces(cf.face, gsiOstructions, Integer.MAX_VALUE);
			for (Face t : topNeighbors) {
				// subtract t
				subtractObstructions(data, model, t, locator, headVector,
						searchHidden, gsiOstructions, Integer.MAX_VALUE);
				checkCancelled();
			}
			// re-get cf in case it was cut into two
			final FaceUse cf2 = refindFace(model,cf,currFaceFaceGroup);
			if (cf2 == null) continue;
			for (FaceLoop fl : cf2.face.edgeLoops) {
				for (EdgeUse eu : fl.edges) {
					// Cut edges from obstructions are walls, so the walk never crosses them.
					if (eu.edge.partOfGroup(Integer.MAX_VALUE)) continue;
					final FaceUse nf = getAdjacentFace(cf2, eu);
					if (nf != null && !nf.face.partOfGroup(gsiVisited)) {
						nf.face.addGroup(gsiVisited);
						// Slope is taken from the side reached through the edge, so a face seen
						// from below is tested with its normal flipped.
						if (getFaceSlopeRad(nf.face,nf.positive) < maxSlopeRad) {
							faceStack.push(nf);
						}
					}
				}
			}
		}
		// delete faces that are not in floor
		for (Face f : new ArrayList<Face>(model.getFaces())) {
			if (!f.partOfGroup(gsiValidFaceFaces)) {
				// not part of the floor
				model.deleteFace(f, true, true);
			}
		}
		
		return new Pair<Model, Integer>(model,RESULT_SUCCEEDED);
	}
	
	/**
	 * Rotating about the edge tangent from the current normal, this picks the face use reached
	 * with the smallest turn. That keeps the walk on the same side of a non-manifold edge. The
	 * result can be the same face with the opposite orientation, and null means no other use
	 * exists.
	 */
	private static FaceUse getAdjacentFace(FaceUse cf, EdgeUse cl)
	{
		final Vector3d normal = getNormal(cf.face,cf.positive);
		final Vector3d tangent = cf.localEu(cl).getTangent(.5);

		// Note that the output can be the same face but opposite orientation, or another face with any orientation
		double bestAngle = Double.MAX_VALUE;
		FaceUse adjface = null;
		for (Face adjFace_ : cl.edge.faces) {
			final List<EdgeUse> eus = getEdgeUses(adjFace_, cl.edge);
			assert(!eus.isEmpty());
			for (EdgeUse eu : eus) {
				// This is the use the walk arrived through.
				if (adjFace_ == cf.face && eu.orient == cl.orient) continue;

				// If the loop orientations are the same then the normals should be reversed from opposite directions
				final boolean adjface_positive = (cl.orient == eu.orient) ? !(cf.positive) : (cf.positive);
				
				final double currAngle = Util3D.angle(normal, getNormal(adjFace_,adjface_positive), tangent);
				if (currAngle < bestAngle) {
					bestAngle = currAngle;
					adjface = new FaceUse(adjFace_, adjface_positive);
				}
			}
		}
		return adjface;
	}
	
	/**
	 * A face can use the same edge more than once, for example at a seam, so every use is
	 * returned.
	 */
	private static List<EdgeUse> getEdgeUses(Face f, Edge e) {
		final List<EdgeUse> eus = new ArrayList<EdgeUse>(2);
		for (FaceLoop fl : f.edgeLoops) {
			for (EdgeUse eu : fl.edges) {
				if (eu.edge == e) { eus.add(eu); }
			}
		}
		return eus;
	}
	
	private static Vector3d getNormal(Face f, boolean positive) {
		final Vector3d n = f.plane.getNormal();
		if (!positive) {
			n.negate();
		}
		return n;
	}
	
	private static double getFaceSlopeRad(Face f, boolean positive) {
		return getSlopeRad(getNormal(f,positive));
	}
	
	/**
	 * Angle of the normal from straight up: (0,0,1) gives 0, a horizontal normal such as (1,0,0)
	 * gives π/2, and (0,0,-1) gives π. A face is walkable if this value, or π minus it, is below
	 * the limit.
	 */
	private static double getSlopeRad(final Vector3d n) {
		return 0.5*Math.PI - Math.atan2(n.z, Math.sqrt(n.x*n.x + n.y*n.y));
	}
	
	/**
	 * Collects geometry of type T whose search bounds meet the box set by reset. One instance is
	 * reused across searches, so reset must run before each find.
	 */
	private static class Locator<T> extends GeomLocator.GeomFinder {
		public Locator(Class<T> type) {
			super(new Test(), new Result<T>(type));
		}
		
		private void reset(AABox bb) {
			((Test)tester).d_bb.set(bb.getMin(), bb.getMax());
			((Result)result).d_geom.clear();
		}
		
		public Collection<T> getResult() {
			return ((Result)result).d_geom;
		}
		
		private static class Test implements RTree.IRTreeTest {
			private final AABox d_bb = new AABox();
		
			public int testContainment(AABox test) {
				return d_bb.contains(test, TOL);
			}
		};
		
		private static class Result<T> implements GeomLocator.GeomSearchResult
		{
			private final Class<T> d_type;
			private final LinkedIdentityHashSet<T> d_geom = new LinkedIdentityHashSet<T>();
			
			public Result(Class<T> type) {
				d_type = type;
			}
		
			public boolean wasGeomFound() {
				return !d_geom.isEmpty();
			}
			
			public boolean boundsWereHit(SearchGeom test) {
				IGeomSource src = test.getSource();
				if (d_type.isInstance(src)) {
					d_geom.add(d_type.cast(src));
				}
				return true;
			}
		}
	}
    
	private static final double TOL = 0.000001;
	
	private static enum PlaneCat {
		PLANE_ABOVE,
		PLANE_BELOW,
		PLANE_INTERSECTING,
		PLANE_ALIGNED
	}
    
	/**
	 * Subtracts everything above given face.
	 * Assumes that the face is not co-planar with any cut structures.
	 */
	private void subtractObstructions(MerlinData data, Model model, Face objface,
			Locator<IGeom> locator, Vector3d headTrans, boolean searchHidden,
			int propertyGroupId, int finalGroupId) throws CancelledException
	{
		objface.addGroup(propertyGroupId);

		// create clip box
		final AABox objfaceBB = objface.getBounds();
		// The box runs from the bottom of the face's bounds to its top raised by the head vector,
		// covering every point within head height above the face.
		final AABox clipbox = new AABox(objfaceBB.getMin(),Util3D.add(objfaceBB.getMax(),headTrans));

		locator.reset(clipbox);
		if (!data.geomLocation.getLocator().find(locator, searchHidden)) {
			return;
		}
		if (locator.getResult().isEmpty()) {
			return;
		}
		
		// Keyed by xy footprint area. The descending view below handles the largest obstructions
		// first, so the subtractor is often emptied early.
		final NavigableMap<Double,Pair<IGeom,AABox>> testGeom = new TreeMap<Double, Pair<IGeom,AABox>>(s_areaComp);
		for (IGeom e : locator.getResult()) {
			checkCancelled();
			final AABox bb = e.getBoundingBox();
			final double area = bb.getWidth()*bb.getDepth();
			testGeom.put(area, new Pair<IGeom,AABox>(e,bb));
		}
		// Note: There may be some issue here with the bounding (just 2D, or 2D+Z) + testBB.contains
		// which might reject some of the objects which actually DO collide, and thus the floor adds
		// space that is actually illegal. HOWEVER: This is already an issue with partially passed in objects
		// as well. The simplest hack would be to resize the testGeom BB, but only for Z OR
		// store original testGeom BB so we don't ever miss it being included.
		final NavigableMap<Double,Pair<IGeom,AABox>> descTestGeom = testGeom.descendingMap();
		final Plane3d ceilingPlane_;
		{
			Plane3d cp1 = objface.plane;
			// The plane is flipped so that its normal points upward, which makes a positive dot
			// product mean "above" in z.
			if (cp1.z < 0.0) {
				cp1 = cp1.negate();
			}
			ceilingPlane_ = cp1;
		}		
		final Plane3d headPlane = ceilingPlane_.transformBy(Util.translateMat(headTrans.x,headTrans.y,headTrans.z));
		final Plane3d ceilingPlane = ceilingPlane_;

		// initialize model
		final Model subtractor = new Model();
		subtractor.addFace(objface);
		
		
		// Projection along z onto the face's plane
		final Matrix4d floorPlaneProjection;
		{
			final Plane3d op = objface.plane;
			final double xTmp = 1.0/op.z;
			floorPlaneProjection = new Matrix4d(1, 0, 0, 0, 0, 1, 0, 0, -op.x*xTmp, -op.y*xTmp, 0, -op.w*xTmp, 0, 0, 0, 1);
		}
		
		boolean subtractorChanged = false;
		// before subtracting, make sure we don't have any rooms on top of this one
		for (final Pair<IGeom,AABox> p : descTestGeom.values())
		{
			checkCancelled();
			/*
							category
				1.	Above Floor			-- Exclude (not in floor or ceiling)
				2.	Below Floor			-- Exclude (not in floor or ceiling)
				3.	Above Floor, Below Ceiling    -- Delete (in floor or ceiling)		ONLY MUST CHECK FACES WHERE intersects() (partially intersect clipbox)
			 	4.	Part of the floor 	-- Exclude (not really in floor or ceiling)
				5.	Part of the ceiling	-- Exclude
				6.	Otherwise    --  Clip and delete ONLY if intersecting clip box         ONLY MUST CHECK FACES WHERE intersects()
			 */
			final Point3d[] v = p.v2.getVerts();
			// The eight bounding-box corners decide whether the whole geometry lies outside the
			// band between the floor and head planes.
			final PlaneCat cat = categorizePointsForSubtract(ceilingPlane, v);
			if (cat.equals(PlaneCat.PLANE_BELOW)) {
				// 2.
				continue;
			} else if (cat.equals(PlaneCat.PLANE_ALIGNED)) {
				// 4.
				continue;
			}
			final PlaneCat cat2 = categorizePointsForSubtract(headPlane, v);
			if (cat2.equals(PlaneCat.PLANE_ABOVE)) {
				// 1.
				continue;
			} 
			if (cat2.equals(PlaneCat.PLANE_ALIGNED)) {
				// 5.
				continue;
			}
			
			final Collection<? extends ISolid2D> faces = getFaces(p.v1);
			if (cat.equals(PlaneCat.PLANE_ABOVE) && cat2.equals(PlaneCat.PLANE_BELOW)) {
				// 3.
				for (ISolid2D pface : faces) {
					checkCancelled();
					// Only faces whose bounds touch the clip box can cut the floor.
					if (!clipbox.intersects(pface.getBoundingBox(), TOL)) continue;
					final boolean subtractResult = projectAndSubtract(subtractor, getVerts(pface),
							pface.getPlane(), objface.plane, floorPlaneProjection, finalGroupId);
					subtractorChanged |= subtractResult;
					if (subtractor.getFaces().isEmpty()) {
						break;
					}
				}
				
			} else {
				// 6.
				for (ISolid2D pface : faces) {
					checkCancelled();
					if (!clipbox.intersects(pface.getBoundingBox(), TOL)) continue;
					Point3d[] pfaceVerts = getVerts(pface);

					final PlaneCat pface_cat = categorizePointsForSubtract(ceilingPlane, pfaceVerts);
					// The face is entirely at or below the floor plane, or entirely on or above
					// the head plane, so it cannot block head room.
					if (pface_cat.equals(PlaneCat.PLANE_BELOW) || pface_cat.equals(PlaneCat.PLANE_ALIGNED)) {
						continue;
					}
					
					final PlaneCat pface_cat2 = categorizePointsForSubtract(headPlane, pfaceVerts);
					if (pface_cat2.equals(PlaneCat.PLANE_ABOVE) || pface_cat2.equals(PlaneCat.PLANE_ALIGNED) ) {
						continue;
					}
					
					// Clip if intersecting.
					if (pface_cat.equals(PlaneCat.PLANE_INTERSECTING)) {
						pfaceVerts = clipFace(pfaceVerts,ceilingPlane,true);
						if (pfaceVerts.length == 0) continue;
					}
					if (pface_cat2.equals(PlaneCat.PLANE_INTERSECTING)) {
						pfaceVerts = clipFace(pfaceVerts,headPlane,false);
						if (pfaceVerts.length == 0) continue;
					}

					subtractorChanged |= projectAndSubtract(subtractor, pfaceVerts, 
							pface.getPlane(), objface.plane, floorPlaneProjection, finalGroupId);
					if (subtractor.getFaces().isEmpty()) {
						break;
					}
				}				
			}
			
			if (subtractor.getFaces().isEmpty()) {
				break;
			}
		}
		
		// update tophalf with subtracted
		// The mesh merging code doesn't know how to put faces of the same orientation physically on top of each other,
		// so we delete the original face and add the faces that remain in the subtractor.
		if (subtractorChanged) {
			// delete the face to be replaced.
			model.deleteFace(objface, true, true);
			for (Face t : subtractor.getFaces()) {
				model.addFace(t);
			}
		}
		checkCancelled();
		return;
	}
	
	/**
	 * One point per edge use (its first vertex) traces the outer loop in order. A face without an
	 * outer loop yields an empty array.
	 */
	private static Point3d[] getOuterVerts(Face pickez) {
		final FaceLoop pickezProfile = pickez.outerLoop();
		if (pickezProfile == null) return new Point3d[0];
		final List<Point3d> l2 = new ArrayList<Point3d>(pickezProfile.edges.size());
		for (EdgeUse eu : pickezProfile.edges) {
			l2.add(eu.v1().loc);
		}
		final Point3d[] verts = l2.toArray(new Point3d[l2.size()]);
		return verts;
	}
	
	private static Point3d[] getVerts(ISolid2D oface) {
		return oface.getBoundary().getWorldVerts(0.1);
	}
	
	/**
	 * Clips the face with the given plane, keeping the part above or below it.
	 */
	private static Point3d[] clipFace(Point3d[] input, Plane3d plane, boolean above) {
		final List<Point3d> output = new ArrayList<Point3d>(input.length);
		for (int i = 0; i < input.length; ++i) {
			final Point3d p1 = input[i];
			final Point3d p2 = input[(i+1)%input.length];
			final boolean p1dAbove = theUtil.ge0(plane.dot(p1), TOL);
			final boolean p2dAbove = theUtil.ge0(plane.dot(p2), TOL);
			if ((p1dAbove && above) || (!p1dAbove && !above)) {
				output.add(p1);
			}
			if (p1dAbove && p2dAbove) {
				// Nothing more to do
				continue;
			} else if (!p1dAbove && !p2dAbove) {
				// still nothing more
				continue;
			}
			// at this point p1 and p2 are on opposite sides.
				final Point3d midPoint = Inter3D.lineSegPlaneIntersection(p1, p2, plane, 0.0);
				if (midPoint != null) {
					output.add(midPoint);
				}
		}
		return output.toArray(new Point3d[output.size()]);
	}
	
	/**
	 * Points on the plane count as below here, so a face touching the floor plane from beneath is
	 * skipped. All-on returns ALIGNED because that test comes first. An empty array gives
	 * PLANE_ABOVE.
	 */
	private static PlaneCat categorizePointsForSubtract(final Plane3d p, final Point3d...v)
	{
		int posCount = 0;
		int negCount = 0;
		int onCount = 0;
		for (Point3d vv : v) {
			final double aboveness = p.dot(vv);
			if (theUtil.eq0(aboveness,TOL)) {
				++onCount;
			} else if (aboveness > 0) {
				++posCount;
			} else {
				++negCount;
			}
		}
		if (posCount == v.length) {
			return PlaneCat.PLANE_ABOVE;
		} 
		if (onCount == v.length) {
			return PlaneCat.PLANE_ALIGNED;
		}
		if (negCount + onCount == v.length) {
			return PlaneCat.PLANE_BELOW;
		}
		return PlaneCat.PLANE_INTERSECTING;
	}
	
	/**
	 * Unlike the subtract version, BELOW needs every point strictly below. A point merely touching
	 * the plane therefore gives INTERSECTING and is treated as a possible intersection.
	 */
	private static PlaneCat categorizePointsForIsect(final Plane3d p, final Point3d...v)
	{
		int posCount = 0;
		int negCount = 0;
		int onCount = 0;
		for (Point3d vv : v) {
			final double aboveness = p.dot(vv);
			if (theUtil.eq0(aboveness,TOL)) {
				++onCount;
			} else if (aboveness > 0) {
				++posCount;
			} else {
				++negCount;
			}
		}
		if (posCount == v.length) {
			return PlaneCat.PLANE_ABOVE;
		} 
		if (negCount == v.length) {
			return PlaneCat.PLANE_BELOW;
		}
		if (onCount == v.length) {
			return PlaneCat.PLANE_ALIGNED;
		}
		return PlaneCat.PLANE_INTERSECTING;
	}
	
	
	private static class GeomFace {
		public final IGeom geom;
		public final int faceix;
		public final ISolid2D face;
		
		public GeomFace(IGeom geometry, ISolid2D face, int faceix) {
			this.geom = geometry;
			this.face = face;
			this.faceix = faceix;
		}

		@Override
		public int hashCode() {
			// Identity of the geometry plus the face index, matching equals.
			return System.identityHashCode(geom) + faceix;
		}
		
		@Override
		public boolean equals(Object obj) {
			if (!(obj instanceof GeomFace)) return false;
			GeomFace other = (GeomFace)obj;
			return geom == other.geom && faceix == other.faceix;
		}
	}
	
	/**
	 * Merges into the model every geometry that may cut objface, adding its faces with
	 * finalGroupId. Each geometry is merged at most once, because it is recorded in addedCutGeom,
	 * which already holds the pick geometry.
	 */
	private void intersectFaces(MerlinData data, Model model, Face objface, Locator<IGeom> locator, final Set<IGeom> addedCutGeom, boolean searchHidden, double maxSlopeRad,
			int propertyGroupId, int finalGroupId) throws CancelledException {
		objface.addGroup(propertyGroupId);
		
		locator.reset(objface.getBounds());
		if (!data.geomLocation.getLocator().find(locator, searchHidden)) {
			return;
		}
		if (locator.getResult().isEmpty()) {
			return;
		}
		
		// outer verts of the face, used to test for possible intersections
		final Point3d[] objfacePlaneVerts = getOuterVerts(objface);
		final Plane3d objfaceAsPlane = objface.plane;
		
		// sort by bounding box footprint area
		final NavigableMap<Double,List<ISolid2D>> outputEdges = new TreeMap<Double,List<ISolid2D>>(s_areaComp);
		int idx = 0;
		for (IGeom e : locator.getResult()) {
			checkCancelled();
			if (addedCutGeom.contains(e)) continue;
			final AABox bb = e.getBoundingBox();
			final Point3d[] v = bb.getVerts();
			
			final PlaneCat cp = categorizePointsForIsect(objfaceAsPlane, v);
			// A bounding box wholly on one side of the face's plane cannot meet the face.
			if (cp.equals(PlaneCat.PLANE_ABOVE) ||
				cp.equals(PlaneCat.PLANE_BELOW)) {
				continue;
			}
			
			final Collection<? extends ISolid2D> faces = getFaces(e);
			final List<ISolid2D> validSegGroups = new ArrayList<ISolid2D>(faces.size());
			boolean intersects = false;
			for (final ISolid2D pface : faces) {
				checkCancelled();
				final Plane3d face_plane = pface.getPlane();
				final double slopeRad = getSlopeRad(face_plane.getNormal());
				
				// Steep faces are left out of the merge, so walls never become floor candidates.
				// The walls are handled as obstructions instead.
				if ((slopeRad >= maxSlopeRad) && (Math.PI - slopeRad >= maxSlopeRad)) {
					// ignore faces that are too steep
					continue;
				}
				validSegGroups.add(pface);
				intersects = intersects || maybeIntersects(objfacePlaneVerts,objfaceAsPlane, getVerts(pface),face_plane);
			}
			// When any face might intersect, all of the geometry's non-steep faces are added, not
			// only the intersecting ones.
			if (intersects) {
				outputEdges.put(bb.getWidth()*bb.getDepth(), validSegGroups);
				addedCutGeom.add(e); // Don't need to perform the intersect again for other faces
			}
		}
		// The largest footprints are merged first.
		final NavigableMap<Double,List<ISolid2D>> descOE = outputEdges.descendingMap();
		for (final List<ISolid2D> l : descOE.values()) {
			for (final ISolid2D oface : l) {
				addFaceToModel(oface, model, finalGroupId);
			}
		}
	}
	
	/**
	 * Returns whether each face's verts straddle or touch the other face's plane,
	 * i.e. whether the two faces might intersect.
	 */
	private static boolean maybeIntersects(final Point3d[] objfacePlaneVerts, final Plane3d objfacePlane,
			final Point3d[] faceverts,
			final Plane3d faceplane)
	{
		final PlaneCat catplane1 = categorizePointsForIsect(faceplane, objfacePlaneVerts);
		if (catplane1.equals(PlaneCat.PLANE_ABOVE) ||
			catplane1.equals(PlaneCat.PLANE_BELOW)) {
			return false;
		}
		
		final PlaneCat catplane2 = categorizePointsForIsect(objfacePlane, faceverts);
		if (catplane2.equals(PlaneCat.PLANE_ABOVE) ||
			catplane2.equals(PlaneCat.PLANE_BELOW)) {
			return false;
		}
		
		return true;
	}
	
	private static boolean contains(int[] groups, int mainFaceGroupId) {
		for (int i = 0; i < groups.length; ++i) {
			if (groups[i] == mainFaceGroupId) {
				return true;
			}
		}
		return false;
	}
	
	/**
	 * Projects the given face outline onto the floor plane and subtracts it from the model.
	 * Returns whether the model was changed.
	 */
	private static boolean projectAndSubtract(Model subtractor, Point3d[] verts, Plane3d facePlane,
			Plane3d floorPlane, Matrix4d projection, int finalGroupId)
	{
		final List<LineSeg3D> segs = new ArrayList<LineSeg3D>();
		for (int i = 0; i < verts.length; ++i) {
			final Point3d p1 = verts[i];
			final Point3d p2 = verts[(i+1)%verts.length];
			segs.add(new LineSeg3D(Util3D.xform(projection, p1), Util3D.xform(projection, p2)));
		}
		// A face with a nonzero z component projects to an area, while a vertical face collapses
		// to line segments. The area case falls back to edge cutting if the face cannot be added.
		if (!theUtil.eq0(facePlane.z, TOL)) {
			// non-vertical face: remove the projected area from the model
			final int projectedGroupId = Integer.MAX_VALUE - 1;
			if (addFaceToModel(subtractor, projectedGroupId, floorPlane, segs)) {
				double overlapArea = 0.0;
				for (Face f : subtractor.getGroup(projectedGroupId, true, false, false).faces) {
					// A projected face with more than one group overlaps the subtractor. Deleting
					// every projected face removes that overlap, and the change counts only if the
					// overlap area exceeds TOL.
					if (f.groups.length > 1) {
						overlapArea += f.getArea();
					}
					subtractor.deleteFace(f, true, true);
				}
				return theUtil.gt0(overlapArea, TOL);
			}
		}
		// vertical face: cut the model along the projected edges
		final int cutGroupId = Integer.MAX_VALUE - 2;
		addEdgesToModel(subtractor, cutGroupId, segs);
		boolean changed = false;
		final int[] finalGroups = { finalGroupId };
		// Edges that split a face become cut edges tagged finalGroupId. Dangling edges are
		// removed.
		for (Edge e : subtractor.getGroup(cutGroupId, false, true, false).edges) {
			if (!e.faces.isEmpty()) {
				e.groups = finalGroups;
				changed = true;
				continue;
			}
			subtractor.deleteEdge(e, true);
		}
		return changed;
	}
	
	@SuppressWarnings("unused")
	private static void createEdgeTestGeom(MerlinData data, String name, Collection<Edge> affectedEdges) {
		List<PolyLine3d> lines = new ArrayList<PolyLine3d>(affectedEdges.size());
		for (Edge e : affectedEdges) {
			PolyLine3d p = new PolyLine3d(e.v1.loc, e.v2.loc);
			p.setMeta(data.geomMeta.get(true, Color.RED, 2.0, 1.0));
			lines.add(p);
		}
		addTestGeom(data, name, lines);
	}

	@SuppressWarnings("unused")
	private static void createFaceTestGeom(MerlinData data, String name, Collection<Face> faces) {
		List<FilledShape> lines = new ArrayList<FilledShape>(faces.size());
		for (Face f : faces) {
			FilledShape p = new FilledShape(f);
			p.setMeta(data.geomMeta.get(true, theUtil.newRandomColor()));
			lines.add(p);
		}
		addTestGeom(data, name, lines);
	}
		
	private static void addTestGeom(MerlinData data, String name, Collection<? extends IGeom> geoms) {
		if (geoms.isEmpty()) return;
		
		// create a container
		GeomComposite<IGeom> c = new GeomComposite<IGeom>(name);
		c.addAll(geoms);
		
		// move up a little
		Matrix4d m = Util.translateMat(0,0,0.01);
		for (IGeom g : geoms) {
			g.postXform(m);
		}
		
		Undo.begin(Intl.__("Extract Floor"));
		Undo.insertUndoEntry_delete(data, data.sceneGeom, c);
		data.sceneGeom.add(c);
		Undo.end(data);
	}
	
	private static boolean addFaceToModel(ISolid2D oseg, Model sm, int groupToken) {
		return GeomUtil.addFaceToModel(oseg, sm, groupToken);
	}

	private static boolean addFaceToModel(Model sm, int groupToken, Plane3d planeMergeEdges,
			Collection<? extends IParametric3D> segs)
	{
		return GeomUtil.addFaceToModel(sm, groupToken, planeMergeEdges, segs);
	}
	
	private static void addEdgesToModel(Model existingModel, int groupToken,
			Collection<? extends IParametric3D> edges) {
		existingModel.addEdges(groupToken, edges);
	}

	/**
	 * Snaps curve endpoints to existing model vertices within 0.01. The memo sends repeated
	 * endpoints to one location.
	 */
	private static List<LineSeg3D> adjustCurves(Collection<? extends IParametric3D> edges, Model model) {
		final AABox bb = new AABox();
		final double TOL = 0.01;
		Map<Point3d, Point3d> memo = new HashMap<Point3d, Point3d>();
		
		List<LineSeg3D> out = new ArrayList<LineSeg3D>(edges.size());
		for (IParametric3D e : edges) {
			Point3d p1 = getModelPoint(model, e.get(0.0), memo, bb, TOL);
			Point3d p2 = getModelPoint(model, e.get(1.0), memo, bb, TOL);
			LineSeg3D ls = new LineSeg3D(p1, p2);
			out.add(ls);
		}
		return out;
	}
	
	private static Point3d getModelPoint(Model model, Point3d p, Map<Point3d, Point3d> memo, AABox d_bb, double d_rad) {
		Point3d mappedPoint = memo.get(p);
		if (mappedPoint == null) {
			// The box is reused for each lookup. The first vertex found is taken, which is not
			// necessarily the nearest one.
			d_bb.set(p.x-d_rad, p.y-d_rad, p.z-d_rad, p.x+d_rad, p.y+d_rad, p.z+d_rad);
			List<Vertex> verts = model.findVerts(d_bb);
			if (verts.isEmpty()) {
				mappedPoint = p;
			} else {
				mappedPoint = verts.get(0).loc;
			}
			memo.put(p, mappedPoint);
		}
		return mappedPoint;
	}
}
