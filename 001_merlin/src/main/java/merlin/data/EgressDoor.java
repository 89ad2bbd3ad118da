/*
 * Models a door as a strut spanning two near-horizontal edges, given by a center parameter and a
 * width along the first edge, and linked to up to two occupiable components. StrutUtil turns the
 * edges, center and width into a boundary of two points for a thin door or four for a thick one,
 * with points 0 and 1 on the first edge's side and 2 and 3 on the second. The shape, display,
 * search, inferno and extra-room geometry are all derived from that boundary. The static search
 * methods query the domain's geometry locator for nearby room edges, rank them by distance, pair
 * them into candidate doors and reject findBoundaryDoor candidates whose shape overlaps a
 * connected room. updateTopo runs the current boundary through that search and copies the result
 * onto this instance with imprintFrom, so every geometry change must clear the cached shape and
 * mark the topology dirty; manipulation handles snapshot the door on start and rebuild it from
 * that snapshot on each move.
 */
package merlin.data;

import java.awt.geom.Path2D;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

import javax.vecmath.Matrix4d;
import javax.vecmath.Point3d;
import javax.vecmath.Vector3d;

import merlin.data.geom.ConvexPoly;
import merlin.data.geom.GeomMeta;
import merlin.data.geom.IGeom;
import merlin.data.geom.IPlanarGeom;
import merlin.data.geom.PlanarGeom;
import merlin.data.geom.PolyLine2d;
import merlin.data.geom.PolyLine3d;
import merlin.geom.GeomLocator;
import merlin.geom.GeomUtil;
import merlin.geom.Geometry;
import merlin.geom.IGeomSource;
import merlin.geom.PointGeomFinder;
import merlin.geom.SearchGeom;
import merlin.geom.SearchGeomCollector;
import merlin.geom.StrutUtil;
import merlin.io.MerlinIO;
import merlin.io.MerlinOIS;
import merlin.manip.AHandle;
import merlin.manip.IHandle;
import merlin.manip.IManipulatable;

import org.jscience.physics.units.NonSI;
import org.jscience.physics.units.SI;

import melvotra.geometry.AABox;
import melvotra.geometry.Box3d;
import melvotra.geometry.BoxRTreeTest;
import melvotra.geometry.IParametric3D;
import melvotra.geometry.Inter3D;
import melvotra.geometry.LineSeg3D;
import melvotra.geometry.Plane3d;
import melvotra.geometry.ShapeUtil;
import melvotra.geometry.Util;
import melvotra.geometry.Util3D;
import melvotra.geometry.nmt.Face;
import melvotra.geometry.nmt.Model;
import melvotra.scene3d.Rectifier;
import melvotra.units.UnitDouble;
import melvotra.util.FilteredCollection;
import melvotra.util.LinkedIdentityHashSet;
import melvotra.util.Meta;
import melvotra.util.Pair;
import melvotra.util.Sets;
import melvotra.util.theUtil;

/**
 * A door connecting up to two occupiable components, shaped as a strut between two attached edges.
 */
public class EgressDoor extends AEgressComp implements IEgressConnector, Serializable, IManipulatable {
	static final long serialVersionUID = 1L;

	public static final Object WIDTH = "EgressDoor.WIDTH"; //$NON-NLS-1$
	/**
	 * Property keys this class answers: the inherited ones plus VALID and WIDTH; getPropTypes
	 * returns this set whatever masters is.
	 */
	public static final Set<Object> PROP_TYPES = Sets.appendHS(AEgressComp.PROP_TYPES, new Object[] { MerlinData.VALID, WIDTH });

	/**
	 * Default limit, converted to radians where used, both for how far an edge may tilt out of the
	 * horizontal door plane and for how far two paired edges may differ in direction.
	 */
	public static final UnitDouble DEF_MAX_EDGE_ANGLE = new UnitDouble(12, NonSI.DEGREE_ANGLE);

	/**
	 * When set, the occupant-based findDoor skips the two-room search and only the single-edge
	 * exit door (when start1 is zero) is tried; changing it through setForceAsExit also folds a
	 * two-sided door.
	 */
	private boolean d_forceAsExit;

	/**
	 * Edges the strut spans between; both may be the same object. Boundary points 0 and 1 lie on
	 * the first edge's side, 2 and 3 on the second's.
	 */
	private LineSeg3D d_attachedEdge1, d_attachedEdge2;
	/**
	 * d_tloc is the door's center as a parameter along d_attachedEdge1 and d_width its width in
	 * length units; setWidth turns the width into a parameter span by dividing by the first edge's
	 * length.
	 */
	private double d_tloc, d_width;
	/**
	 * Built lazily by getShape from the boundary and cleared by invalidateShapeCache; transient,
	 * so it is rebuilt after deserialization.
	 */
	private transient Model d_shape;

	/**
	 * Connected components; a null slot is open, and both slots may hold the same component for a
	 * door inside one room.
	 */
	private IEgressOccupiable d_comp1, d_comp2;

	/**
	 * The z = 0 plane, whose normal serves as up in the tilt and side tests; s_xDir, s_yDir and
	 * s_zDir give fixed axes for orientation checks.
	 */
	private static final Plane3d s_doorPlane = new Plane3d(0, 0, 1, 0);
	private static final Matrix4d s_doorPlaneWLXform = Geometry.getWorldToLocalXform(s_doorPlane);
	private static final Matrix4d s_doorPlaneLWXform = Geometry.getLocalToWorldXform(s_doorPlane);
	private static final Vector3d s_xDir = new Vector3d(1, 0, 0);
	private static final Vector3d s_yDir = new Vector3d(0, 1, 0);
	private static final Vector3d s_zDir = new Vector3d(0, 0, 1);

	/**
	 * Stores the references as given: edges are not copied, so a door built from a room's boundary
	 * segment holds that segment object. Nothing is validated here; getBoundary computes the shape
	 * on demand.
	 */
	public EgressDoor(String name, boolean forceAsExit, IEgressOccupiable comp1, IEgressOccupiable comp2, LineSeg3D attachedEdge1, LineSeg3D attachedEdge2, double tloc,
			double width) {
		super(name);
		d_forceAsExit = forceAsExit;
		d_comp1 = comp1;
		d_comp2 = comp2;
		d_attachedEdge1 = attachedEdge1;
		d_attachedEdge2 = attachedEdge2;
		d_tloc = tloc;
		d_width = width;
	}

	/**
	 * Copies every field from the saved door and then marks the topology dirty, with both steps
	 * bracketed by pauseUpdates and resumeUpdates as in postXform.
	 */
	public void restoreFrom(Object obj) {
		pauseUpdates();
		super.restoreFrom(obj);
		imprintFrom((EgressDoor) obj);
		markTopoDirty();
		resumeUpdates();
	}

	public void writeTopology(ObjectOutputStream out) throws IOException {
	}

	public void readTopology(ObjectInputStream in) throws IOException, ClassNotFoundException {
	}

	/**
	 * Points the second attachment at the first edge object, so both sides of the strut are
	 * computed from the same edge.
	 */
	public void makeGeomValid() {
		d_attachedEdge2 = d_attachedEdge1;
	}

	public LineSeg3D[] getEdges() {
		return new LineSeg3D[] { d_attachedEdge1, d_attachedEdge2 };
	}

	/**
	 * A thin door shares its one segment with either connected component; a thick one gives comp1
	 * the side from point 0 to 1 and comp2 the side from 2 to 3, both of them when comp1 and comp2
	 * are the same object. Any other component gets an empty list.
	 */
	public Collection<? extends IParametric3D> getSharedEdges(IEgressOccupiable comp) {
		if (comp != d_comp1 && comp != d_comp2) return Collections.emptyList();
		Point3d[] boundary = getBoundary();
		if (boundary.length == 2) return Arrays.asList((IParametric3D) new LineSeg3D(boundary[0], boundary[1]));
		List<LineSeg3D> segs = new ArrayList<LineSeg3D>(2);
		if (comp == d_comp1) segs.add(new LineSeg3D(boundary[0], boundary[1]));
		if (comp == d_comp2) segs.add(new LineSeg3D(boundary[2], boundary[3]));
		return segs;
	}

	/**
	 * The edges are stored in world coordinates, so both transforms are the identity and postXform
	 * applies incoming transforms to the edges directly.
	 */
	public Matrix4d getLocalToWorldXform() {
		return IDENTITY_XFORM;
	}

	public Matrix4d getWorldToLocalXform() {
		return IDENTITY_XFORM;
	}

	public void postXform(Matrix4d xform) {
		// The width stays proportional to the first edge: width 0.9 on an edge of length 3 is a
		// ratio of 0.3, so a transform that doubles the edge to 6 gives width 1.8.
		double mul = d_width / d_attachedEdge1.length();

		LineSeg3D attachedEdge1 = new LineSeg3D(Util3D.xform(xform, d_attachedEdge1.p1), Util3D.xform(xform, d_attachedEdge1.p2));
		LineSeg3D attachedEdge2 = new LineSeg3D(Util3D.xform(xform, d_attachedEdge2.p1), Util3D.xform(xform, d_attachedEdge2.p2));
		double width = mul * attachedEdge1.length();

		// The boundary is recomputed from the transformed edges so its orientation can be tested:
		// the normal of triangle 0, 1, 2 is compared with +z.
		Point3d[] boundary = StrutUtil.calcStrutBoundary(attachedEdge1, attachedEdge2, d_tloc, width);
		if (boundary.length > 2) {
			Vector3d triNorm = Util3D.cross(Util3D.vector(boundary[0], boundary[1]), Util3D.vector(boundary[0], boundary[2]));
			triNorm.normalize();
			// flip the edges if the transform turned the door upside down
			if (theUtil.lt0(triNorm.dot(s_zDir), 1e-06)) {
				attachedEdge1 = new LineSeg3D(attachedEdge1.p2, attachedEdge1.p1);
				attachedEdge2 = new LineSeg3D(attachedEdge2.p2, attachedEdge2.p1);
				// Reversing both edges and mirroring the parameter keeps the same center point:
				// tloc 0.25 on the old direction is 0.75 on the reversed edge.
				d_tloc = 1 - d_tloc;
			}
		}

		d_attachedEdge1 = attachedEdge1;
		d_attachedEdge2 = attachedEdge2;
		d_width = width;

		// The change is announced only after all fields are updated, bracketed by pauseUpdates and
		// resumeUpdates.
		pauseUpdates();
		invalidateShapeCache();
		markTopoDirty();
		changedEvt();
		resumeUpdates();
	}

	public double getFloorLoc() {
		return d_attachedEdge1.p1.z;
	}

	public void setFloorLoc(double floor) {
		// Sets the height of all four endpoints in place; when both attachments are one object,
		// its points are simply set twice.
		d_attachedEdge1.p1.z = floor;
		d_attachedEdge1.p2.z = floor;
		d_attachedEdge2.p1.z = floor;
		d_attachedEdge2.p2.z = floor;
		invalidateShapeCache();
		markTopoDirty();
		changedEvt();
	}

	/**
	 * Called when this door is added to the given domain; registers it with the domain's topology.
	 * 
	 * @param d
	 *            domain to add to
	 */
	protected void addToDomain(MerlinData d, IMerlinObj src) {
		super.addToDomain(d, src);
		// Topology registration is nested inside the base one: added after super.addToDomain here,
		// and removed before super.removeFromDomain below.
		d.topology.add(this);
	}

	/**
	 * Called when this door is removed from the given domain; unregisters it from the domain's topology.
	 * 
	 * @param d
	 *            domain to remove from
	 */
	protected void removeFromDomain(MerlinData d, IMerlinObj src) {
		d.topology.remove(this);
		super.removeFromDomain(d, src);
	}

	public void connectTo(IEgressObj obj) {
	}

	public void disconnectFrom(IEgressObj obj) {
		// Clears every slot holding obj, so a door with the same component on both sides loses
		// both; a change event fires for any occupiable passed, connected or not.
		if (obj instanceof IEgressOccupiable) {
			IEgressOccupiable occ = (IEgressOccupiable) obj;
			if (occ == d_comp1) d_comp1 = null;
			if (occ == d_comp2) d_comp2 = null;
			changedEvt();
		}
	}

	public boolean equals(Object obj) {
		if (obj == this) return true;
		if (!(obj instanceof EgressDoor)) return false;
		EgressDoor ed = (EgressDoor) obj;
		// Equality covers the base fields, both edges, tloc and width; the connected components
		// and the exit flag are not compared.
		return super.equals(obj) && d_attachedEdge1.equals(ed.d_attachedEdge1) && d_attachedEdge2.equals(ed.d_attachedEdge2) && d_tloc == ed.d_tloc && d_width == ed.d_width;
	}

	public Object clone() {
		try {
			// The copy gets its own edge objects and starts with no connections and no cached
			// shape; any failure from super.clone leaves through rethrow unchanged.
			EgressDoor door = (EgressDoor) super.clone();
			door.d_attachedEdge1 = (LineSeg3D) d_attachedEdge1.clone();
			door.d_attachedEdge2 = (LineSeg3D) d_attachedEdge2.clone();
			door.d_comp1 = door.d_comp2 = null;
			door.d_shape = null;
			return door;
		} catch (Throwable t) {
			throw rethrow(t);
		}
	}

	/**
	 * Copies every persistent field from ed: edges are cloned, so later in-place edits such as
	 * setFloorLoc do not reach ed, while components stay shared references. It clears the shape
	 * cache and fires a change event but does not mark the topology dirty; restoreFrom and
	 * Handle.finish do that themselves.
	 */
	private void imprintFrom(EgressDoor ed) {
		d_forceAsExit = ed.d_forceAsExit;
		d_comp1 = ed.d_comp1;
		d_comp2 = ed.d_comp2;
		d_attachedEdge1 = (LineSeg3D) ed.d_attachedEdge1.clone();
		d_attachedEdge2 = (LineSeg3D) ed.d_attachedEdge2.clone();
		d_tloc = ed.d_tloc;
		d_width = ed.d_width;
		invalidateShapeCache();
		changedEvt();
	}

	private void markTopoDirty() {
		// Only a door that belongs to a domain has a topology to notify.
		if (getDomain() != null) getDomain().topology.markDirty(this);
	}

	private EgressDoor findDoor(Point3d[] cur) {
		EgressDoor door = null;
		Point3d p1, p2, p3, p4;
		List<Point3d[]> boundaries = new ArrayList<Point3d[]>();
		// For a four-point boundary, rooms touching corners 1 and 2 are found first, and a door is
		// tried from each corner-1 edge, starting at the corner and running one width along it, to
		// each corner-2 room edge.
		if (cur.length > 2) {
			double maxEdgeAngle = DEF_MAX_EDGE_ANGLE.getValue(SI.RADIAN);
			Collection<DoorLoc> doorLocs1 = findDoorLocs(getDomain(), cur[1], 1e-06, true, maxEdgeAngle);
			Collection<DoorLoc> doorLocs2 = findDoorLocs(getDomain(), cur[2], 1e-06, true, maxEdgeAngle);
			if (!doorLocs1.isEmpty() && !doorLocs2.isEmpty()) {
				for (DoorLoc loc1 : doorLocs1) {
					LineSeg3D seg1 = loc1.edge;
					double segt1 = loc1.edget;
					// End parameter one width further along: width 0.9 on a 3-long edge starting
					// at t 0.2 ends at 0.5.
					double segt1end = segt1 + d_width / seg1.length();
					for (DoorLoc dl2 : doorLocs2) {
						door = findBoundaryDoor(loc1.room, seg1, segt1, segt1end, dl2.room, dl2.edge, getName(), maxEdgeAngle);
						if (door != null) break;
					}
					if (door != null) break;
				}
			}
			// Without a two-room match, each side is retried on its own through the two-point
			// findDoor, with its points taken in reverse order: 1 then 0, and 3 then 2.
			if (door == null) {
				p1 = cur[1];
				p2 = cur[0];
				boundaries.add(new Point3d[] { p1, p2 });
				p3 = cur[3];
				p4 = cur[2];
				boundaries.add(new Point3d[] { p3, p4 });
			}
		} else {
			// A thin door has only its one side to retry.
			boundaries.add(new Point3d[] { cur[1], cur[0] });
		}
		double maxEdgeAngle = DEF_MAX_EDGE_ANGLE.getValue(SI.RADIAN);
		for (Point3d[] pts : boundaries) {
			p1 = pts[0];
			p2 = pts[1];
			SearchResult result = findDoor(getDomain(), p1, p2, getName(), d_forceAsExit, maxEdgeAngle, 1e-06, true);
			// Internal results are not used here; the first side that yields a door wins.
			if (result == null) continue;
			if (result.internal) continue;
			door = result.door;
			break;
		}
		return door;
	}

	public void updateTopo() {
		Point3d[] cur = getBoundary();
		// The found door's edges, components and parameters replace this one's; if nothing is
		// found, the door keeps its geometry but loses both components.
		EgressDoor door = findDoor(cur);
		if (door != null) imprintFrom(door);
		else imprintFrom(new EgressDoor(getName(), d_forceAsExit, null, null, d_attachedEdge1, d_attachedEdge2, d_tloc, d_width));
	}

	public boolean hasOpenSpots(Class<? extends IEgressObj> clz) {
		// The component class is ignored; a spot is open while either slot is empty.
		return (d_comp1 == null || d_comp2 == null);
	}

	public Class<? extends IEgressObj>[] getTopoTypes() {
		return new Class[] { IEgressOccupiable.class };
	}

	public Collection<? extends IEgressObj> getConnections() {
		// Only non-null components are returned; when both slots hold the same component it
		// appears twice.
		if (d_comp1 != null && d_comp2 != null) return Arrays.asList(d_comp1, d_comp2);
		if (d_comp1 != null) return Arrays.asList(d_comp1);
		if (d_comp2 != null) return Arrays.asList(d_comp2);
		return Collections.emptyList();
	}

	public AABox getTopoSearchBox() {
		// Uses the cached shape's bounds, so it reflects any change that cleared the cache.
		return getShape().getBoundingBox();
	}

	public IEgressOccupiable[] getConnectedComps() {
		return new IEgressOccupiable[] { d_comp1, d_comp2 };
	}

	/**
	 * @return is this a complete strut
	 */
	public boolean isValid() {
		if (d_comp1 != null && d_comp2 != null) return true;
		else if (d_comp1 == null && d_comp2 == null) return false;
		// With exactly one slot filled isExit() is true, so the door counts as valid whenever at
		// least one component is attached and as invalid only when neither is.
		return isExit();
	}

	public static boolean edgesEqual(LineSeg3D edge1, LineSeg3D edge2) {
		// Endpoints are compared in order, so a reversed copy of the same segment is not equal.
		return edge1.p1.equals(edge2.p1) && edge1.p2.equals(edge2.p2);
	}

	public boolean isExit() {
		// An exit has at most one connected component, which includes having none.
		return (d_comp2 == null || d_comp1 == null);
	}

	public boolean isThin() {
		return getBoundary().length == 2;
	}

	public void setForceAsExit(boolean force) {
		if (force == d_forceAsExit) return;
		d_forceAsExit = force;
		// Whenever the flag changes while both slots are filled, the door is folded onto its first
		// edge and first component, which leaves that component in both slots.
		if (d_comp1 != null && d_comp2 != null) {
			d_attachedEdge2 = d_attachedEdge1;
			d_comp2 = d_comp1;
			invalidateShapeCache();
		}
		markTopoDirty();
		changedEvt();
	}

	public void getConnectors(Set<IEgressConnector> set) {
		set.add(this);
	}

	public UnitDouble getUDWidth() {
		return new UnitDouble(getWidth(), SI.METER);
	}

	public double getWidth() {
		return d_width;
	}

	public void setWidth(double width) {
		if (d_width == width) return;
		// Rejects zero, negative and NaN widths, since NaN > 0 is false.
		if (!(width > 0)) return;

		// The requested width becomes a parameter span centred on tloc: width 1 on an edge of
		// length 4 with tloc 0.5 gives 0.375 to 0.625.
		double scale = width / d_attachedEdge1.length();
		double tmin = d_tloc - 0.5 * scale;
		double tmax = d_tloc + 0.5 * scale;
		// The stored center and width come from StrutUtil's result rather than the request;
		// nothing changes if the parameters or the boundary cannot be computed.
		final StrutUtil.StrutParam param = StrutUtil.calcStrutParam(d_attachedEdge1, d_attachedEdge2, tmin, tmax, 0, true);
		if (param == null) return;

		Point3d[] boundary = StrutUtil.calcStrutBoundary(d_attachedEdge1, d_attachedEdge2, param.midt, param.width);
		if (boundary == null) return;

		d_width = param.width;
		d_tloc = param.midt;
		invalidateShapeCache();
		markTopoDirty();
		changedEvt();
	}

	private void readObject(ObjectInputStream in) throws IOException, ClassNotFoundException {
		in.defaultReadObject();

		// The shape field is transient, so the cache is cleared before first use.
		invalidateShapeCache();

		MerlinOIS min = in instanceof MerlinOIS ? (MerlinOIS) in : null;
		// For streams whose version is below VER_0005, both edges are reversed and the center is
		// mirrored: tloc 0.3 becomes 0.7.
		if (min != null && min.getVersion() < MerlinIO.VER_0005) { // v5: flipped boundary
			// Reference comparison: when both attachments are one object, it is reversed once and
			// assigned to both, so the two stay one object.
			if (d_attachedEdge1 != d_attachedEdge2) {
				d_attachedEdge1 = d_attachedEdge1.reverse();
				d_attachedEdge2 = d_attachedEdge2.reverse();
			} else {
				d_attachedEdge1 = d_attachedEdge1.reverse();
				d_attachedEdge2 = d_attachedEdge1;
			}
			d_tloc = 1 - d_tloc;
		}
	}

	private void invalidateShapeCache() {
		d_shape = null;
	}

	public boolean isWalkable(Point3d l) {
		// A door never counts as walkable space itself.
		return false;
	}

	public void getSearchGeom(SearchGeomCollector out, long searchID) {
		getSearchGeom(this, out, searchID);
	}

	public void getSearchGeom(IGeomSource provider, SearchGeomCollector pathSearch, long searchID) {
		// Adds the cached shape as a single search entry; the provider and search ID are not used.
		Model shape = getShape();
		pathSearch.add(new EgressCompSearch(this, shape, false));
	}

	private static Collection<DoorLoc> findDoorLocs(MerlinData d, Point3d pt, double thresh, boolean includeInvisible, double maxEdgeAngle) {
		PointGeomFinder<IEgressOccupiable> finder = new PointGeomFinder<IEgressOccupiable>(pt, thresh, IEgressOccupiable.class);
		// With no occupiable within thresh of pt the result is empty; otherwise the nearby room
		// edges come back nearest first.
		if (!d.geomLocation.getLocator().find(finder, includeInvisible)) return Collections.emptyList();

		TreeMap<DoorDist, DoorLoc> locs = getPotentialDoorLocs(finder.getResults().keySet(), pt, thresh, maxEdgeAngle);
		return locs.values();
	}

	public static SearchResult findDoor(MerlinData d, Point3d s, Point3d e, String name, boolean forceAsExit, double maxEdgeAngle, double searchThresh, boolean includeInvisible) {
		// first find door locs at both ends and use that info to find a door
		double searchRadius = searchThresh;
		// Finds a door from a room edge near s to a room edge near e, with s and e handed to
		// findBoundaryDoor as positions on those edges; the result is never marked internal.
		Collection<DoorLoc> sLocs = findDoorLocs(d, s, searchRadius, includeInvisible, maxEdgeAngle);
		if (sLocs.isEmpty()) return null;
		Collection<DoorLoc> eLocs = findDoorLocs(d, e, searchRadius, includeInvisible, maxEdgeAngle);
		if (eLocs.isEmpty()) return null;

		// pairs whose edges pass through both ends and are aligned come first
		List<Pair<DoorLoc, DoorLoc>> pairs = new ArrayList(sLocs.size() * eLocs.size());
		for (DoorLoc sDl : sLocs) {
			// To be tried first, both points must lie on their edges within 1e-6 (squared, 1e-12)
			// and the two edges must be aligned.
			if (Inter3D.nearestPointOnLineSeg(sDl.edge.p1, sDl.edge.p2, s).distanceSquared(s) > 1e-12) continue;
			for (DoorLoc eDl : eLocs) {
				if (Inter3D.nearestPointOnLineSeg(eDl.edge.p1, eDl.edge.p2, e).distanceSquared(e) > 1e-12) continue;
				if (!Util3D.areAligned(sDl.edge.p1, sDl.edge.getDir(), eDl.edge.p1, eDl.edge.getDir(), 1e-06)) continue;
				pairs.add(new Pair<DoorLoc, DoorLoc>(sDl, eDl));
			}
		}

		// Every other pairing follows in sorted-location order; contains keeps pairs already
		// listed from being added twice.
		for (DoorLoc sDl : sLocs) {
			for (DoorLoc eDl : eLocs) {
				Pair<DoorLoc, DoorLoc> pair = new Pair<DoorLoc, DoorLoc>(sDl, eDl);
				if (!pairs.contains(pair)) pairs.add(pair);
			}
		}

		// a non-exit door wins if it is thin or nothing was found yet; the first exit door is the fallback
		EgressDoor door;
		SearchResult result = null;
		for (Pair<DoorLoc, DoorLoc> pair : pairs) {
			DoorLoc sDl = pair.v1, eDl = pair.v2;
			door = findBoundaryDoor(sDl.room, sDl.edge, sDl.edget, eDl.room, eDl.edge, eDl.edget, name, maxEdgeAngle);
			if (door == null) continue;

			SearchResult res = new SearchResult(false, door);
			// An exit is kept only as the first fallback, and a thick non-exit door found after
			// that fallback is skipped: for exit, thick, thin the thin door is returned, and for
			// exit, thick it is the exit.
			if (door.isExit() && result == null) result = res;
			else if (!door.isExit() && (door.isThin() || result == null)) return res;
		}
		return result;
	}

	public static SearchResult findDoor(MerlinData d, Point3d p, String name, boolean forceAsExit, double start0, double end0, double start1, double end1, double maxEdgeAngle, boolean includeInvisible) {
		// Searches around one point within half of end1 plus 1e-6; end1 = 2 gives a radius of
		// 1.000001. The four range values go to the occupant-based findDoor in the same order, and
		// to findInternalDoor as minGap, maxGap, footLen and reach.
		double searchRadius = 0.5 * end1 + 1e-06;
		PointGeomFinder<IEgressOccupiable> finder = new PointGeomFinder<IEgressOccupiable>(p, searchRadius, IEgressOccupiable.class);
		if (!d.geomLocation.getLocator().find(finder, includeInvisible)) return null;

		TreeMap<DoorDist, DoorLoc> locs = getPotentialDoorLocs(finder.getResults().keySet(), p, searchRadius, maxEdgeAngle);
		for (Map.Entry<DoorDist, DoorLoc> entry : locs.entrySet()) {
			// Locations come sorted by distance, so the first one beyond 1e-6 ends this near pass;
			// internal doors are tried before the farther ones.
			if (entry.getKey().d_dist > 1e-06) break;
			DoorLoc loc = entry.getValue();
			SearchResult res = findDoor(d, loc.room, loc.edge, loc.edget, name, forceAsExit, start0, end0, start1, end1, maxEdgeAngle, includeInvisible);
			if (res != null) return res;
		}

		for (IEgressOccupiable room : finder.getResults().keySet()) {
			EgressDoor door = findInternalDoor(name, room, p, start0, end0, start1, end1);
			if (door != null) return new SearchResult(true, door);
		}

		// then try the locations that are further away
		for (Map.Entry<DoorDist, DoorLoc> entry : locs.entrySet()) {
			if (entry.getKey().d_dist <= 1e-06) continue;
			DoorLoc loc = entry.getValue();
			SearchResult res = findDoor(d, loc.room, loc.edge, loc.edget, name, forceAsExit, start0, end0, start1, end1, maxEdgeAngle, includeInvisible);
			if (res != null) return res;
		}

		return null;
	}

	/**
	 * Tries a two-room boundary door from seg at segt unless forced as exit. If none is found and
	 * start1 is zero, it falls back to an exit door on seg alone, covering from segt to end0
	 * further along, kept within the edge's 0 to 1 range.
	 */
	public static SearchResult findDoor(MerlinData d, IEgressOccupiable occ, LineSeg3D seg, double segt, String name, boolean forceAsExit, double start0, double end0, double start1, double end1, double maxEdgeAngle, boolean includeInvisible) {
		EgressDoor door = null;
		if (!forceAsExit) door = findBoundaryDoor(d, name, occ, seg, segt, start0, end0, start1, end1, maxEdgeAngle, includeInvisible);
		if (door == null && start1 == 0) {
			// end0 0.9 on a 3-long seg from segt 0.2 asks for the span 0.2 to 0.5.
			double[] tmpseg = Geometry.getEdgeSegment(seg, segt, segt + end0 / seg.length(), 0, 1, start0, true);
			StrutUtil.StrutParam param = StrutUtil.toStrutParam(seg, tmpseg);
			// Both attachments are seg and the second slot is null, so the result is an exit.
			if (param != null) door = new EgressDoor(name, forceAsExit, occ, null, seg, seg, param.midt, param.width);
		}
		return door != null ? new SearchResult(false, door) : null;
	}

	public static Object[] getPotentialDoorLoc(IEgressOccupiable room, Point3d pt, double searchThresh, double maxEdgeAngle) {
		Collection<DoorLoc> locs = getPotentialDoorLocs(Arrays.asList(room), pt, searchThresh, maxEdgeAngle).values();
		// Returns the nearest edge and its parameter as a two-element array, or null when no edge
		// of the room is within range.
		if (locs.isEmpty()) return null;
		DoorLoc loc = locs.iterator().next();
		return new Object[] { loc.edge, loc.edget };
	}

	/**
	 * The comparator never returns 0, so equal keys never replace one another: every door of the
	 * same thickness stays in the map, though no entry can be found again by key.
	 */
	private static <T> TreeMap<Double, T> newUniqueAllowedMap() {
		return new TreeMap<Double, T>(new Comparator<Double>() {
			public int compare(Double o1, Double o2) {
				int diff = Double.compare(o1, o2);
				return diff != 0 ? diff : -1;
			}
		});
	}

	/**
	 * For every boundary edge of every room, finds the point on it nearest sp and keeps those
	 * closer than searchThresh, keyed so that iteration runs nearest first.
	 */
	public static TreeMap<DoorDist, DoorLoc> getPotentialDoorLocs(Collection<? extends IEgressOccupiable> rooms, Point3d sp, double searchThresh, double maxEdgeAngle) {
		TreeMap<DoorDist, DoorLoc> locs = new TreeMap<DoorDist, DoorLoc>();
		for (IEgressOccupiable occ : rooms) {
			for (LineSeg3D seg : occ.getBoundary()) {
				// A degenerate edge has no usable direction.
				if (seg.p1.epsilonEquals(seg.p2, 1e-06)) continue;
				Vector3d vdir = seg.getDir();
				// Only edges within maxEdgeAngle of horizontal qualify; with the 12 degree
				// default, an edge rising more steeply is skipped.
				if (theUtil.gt(Util3D.angleWithPlane(s_doorPlane, vdir, 1e-06), maxEdgeAngle, 1e-06)) continue;

				// The nearest parameter is taken on the infinite line and then clamped to the
				// segment; a NaN from the clamp skips the edge.
				double st = Inter3D.nearestTOnLine(seg.p1, vdir, sp);
				st = Util.clampTIfValid(st, 0, 1, 1e-06);
				if (Double.isNaN(st)) continue;
				Point3d p = Util3D.linePoint(seg.p1, vdir, st);
				double dist = p.distance(sp);
				// DoorDist never ties at equal distances, so edges at the same distance each keep
				// their own entry.
				if (dist < searchThresh) locs.put(new DoorDist(dist, seg), new DoorLoc(occ, seg, st));
			}
		}
		return locs;
	}

	/**
	 * Looks for a narrow passage inside one room: two parallel boundary edges that face each other
	 * across a gap between minGap and maxGap, overlap along a stretch between footLen and reach,
	 * and enclose rp. The door then crosses the gap at both ends of that overlap.
	 */
	public static EgressDoor findInternalDoor(String name, IEgressOccupiable occ, Point3d rp, double minGap, double maxGap, double footLen, double reach) {
		// Edges farther from rp than the gap-and-reach diagonal are skipped: reach 2 and maxGap 1
		// allow a squared distance of 5.
		double searchRadusSquared = reach * reach + maxGap * maxGap;
		if (!occ.isWalkable(rp)) return null;
		// Only the LineSeg3D pieces of the boundary take part.
		List<LineSeg3D> segments = new ArrayList<LineSeg3D>(new FilteredCollection<LineSeg3D>(occ.getBoundary(), LineSeg3D.class));
		for (int i = 0; i < segments.size(); i++) {
			LineSeg3D seg1 = segments.get(i);
			if (theUtil.gt(Inter3D.nearestPointOnLineSeg(seg1.p1, seg1.p2, rp).distanceSquared(rp), searchRadusSquared, 1e-06)) continue;
			Vector3d l1Dir = seg1.getDir();
			Vector3d l1Off = Util3D.normalize(l1Dir);
			for (int j = i + 1; j < segments.size(); j++) {
				LineSeg3D seg2 = segments.get(j);
				if (theUtil.gt(Inter3D.nearestPointOnLineSeg(seg2.p1, seg2.p2, rp).distanceSquared(rp), searchRadusSquared, 1e-06)) continue;
				if (!Util3D.areParallel(l1Dir, seg2.getDir(), 1e-06)) continue;
				// The cross product of the offset from seg2 to seg1 with seg1's direction must
				// point up, which fixes the side of seg1 that seg2 may lie on.
				Vector3d testOff = Util3D.vectorN(seg2.p1, seg1.p1);
				testOff.cross(testOff, l1Off);
				if (!Util3D.pointSameDir(testOff, s_doorPlane.getNormal(), 1e-06)) continue;
				// The gap is the perpendicular distance from seg2's start to seg1's line.
				double seg1seg2dist = Inter3D.nearestPointOnLine(seg1.p1, l1Dir, seg2.p1).distance(seg2.p1);
				if (!Util.checkRange(minGap, maxGap, seg1seg2dist, 1e-06)) continue;
				// seg2's endpoints projected onto seg1 give the overlap range, sorted; it must
				// intersect the open interval between 0 and 1.
				double t1 = Inter3D.nearestTOnLineSeg(seg1.p1, seg1.p2, seg2.p1);
				double t2 = Inter3D.nearestTOnLineSeg(seg1.p1, seg1.p2, seg2.p2);
				double[] tts = Util.rectify(new double[] { t1, t2 });
				if (theUtil.ge(tts[0], 1, 1e-06) || theUtil.le0(tts[1], 1e-06)) continue;
				// p1a and p1b bound the overlap on seg1, and p2a and p2b are their nearest points
				// on seg2, so segA and segB each cross the gap.
				Point3d p1a = seg1.get(tts[0]);
				Point3d p1b = seg1.get(tts[1]);
				Point3d p2a = Inter3D.nearestPointOnLineSeg(seg2.p1, seg2.p2, p1a);
				Point3d p2b = Inter3D.nearestPointOnLineSeg(seg2.p1, seg2.p2, p1b);
				if (!Util.checkRange(footLen, reach, p1a.distance(p1b), 1e-06)) continue;
				// rp must lie inside the quad the two crossings enclose.
				if (!Inter3D.pointInPoly(1e-06, rp, new Point3d[] { p1a, p2a, p2b, p1b })) continue;
				// No other wall may cut across either crossing segment.
				if (linesIntersectBoundary(occ, p1a, p2a, p1b, p2b, seg1, seg2)) continue;
				LineSeg3D segA = new LineSeg3D(p1a, p2a);
				LineSeg3D segB = new LineSeg3D(p1b, p2b);
				Util3D.getMidPoint(p1a, p2a);
				// Both slots hold the room and the attachments are the two crossings; with tloc
				// 0.5 and width equal to the gap, the strut covers each crossing fully.
				return new EgressDoor(name, false, occ, occ, segA, segB, 0.5, p1a.distance(p2a));
			}
		}
		return null;
	}

	/**
	 * Reports a room edge crossing either segment strictly inside both, ignoring contacts within
	 * 1e-6 of an end of either one.
	 */
	private static boolean linesIntersectBoundary(IEgressOccupiable occ, Point3d p1a, Point3d p2a, Point3d p1b, Point3d p2b, LineSeg3D... ignore) {
		for (LineSeg3D seg : occ.getBoundary()) {
			for (LineSeg3D ii : ignore) if (seg.equals(ii)) break;
			double tt[] = Inter3D.lineSegLineSegIntersection(seg.p1, seg.p2, p1a, p2a, 1e-06);
			if (tt != null && !theUtil.eq0(tt[0], 1e-06) && !theUtil.eq(tt[0], 1, 1e-06) && tt[1] > 1e-06 && tt[1] < 0.999999)
				return true;
			tt = Inter3D.lineSegLineSegIntersection(seg.p1, seg.p2, p1b, p2b, 1e-06);
			if (tt != null && !theUtil.eq0(tt[0], 1e-06) && !theUtil.eq(tt[0], 1, 1e-06) && tt[1] > 1e-06 && tt[1] < 0.999999)
				return true;
		}
		return false;
	}

	/**
	 * Looks for a door from seg at segTCur to an edge of some room, occ included, that lies across
	 * from it within maxGap, and returns the thinnest candidate that does not overlap its rooms.
	 */
	public static EgressDoor findBoundaryDoor(MerlinData d, String name, IEgressOccupiable occ, LineSeg3D seg, double segTCur, double start, double end, double minGap, double maxGap, double maxEdgeAngle, boolean includeInvisible) {
		if (d == null) return null;
		Vector3d normal = seg.getDirN();
		Point3d cur = Util3D.linesegPoint(seg.p1, seg.p2, segTCur);
		// Rooms are gathered from a box that reaches maxGap to each side of the door point.
		Collection<IEgressOccupiable> possibleRooms = findTouchingRooms(d, cur, seg, maxGap, includeInvisible);
		TreeMap<Double, EgressDoor> bestDoors = newUniqueAllowedMap();
		for (IEgressOccupiable comp2 : possibleRooms) {
			for (LineSeg3D comp2Seg : comp2.getBoundary()) {
				// The door's own edge in its own room is skipped, as is any edge turned more than
				// maxEdgeAngle from seg.
				if ((occ == comp2 && edgesEqual(seg, comp2Seg)) || Util3D.lineAngle(normal, comp2Seg.getDirN()) > maxEdgeAngle) continue;
				// Unless the edges are collinear (zero cross product), the candidate must lie on
				// the side where this cross product does not point up, and must run opposite to
				// seg.
				Vector3d offDir = Util3D.vectorN(comp2Seg.p1, seg.p1);
				offDir.cross(offDir, normal);
				if (!Util3D.isVecZero(offDir)
						&& (Util3D.pointSameDir(offDir, s_doorPlane.getNormal(), 1e-06) || Util3D.pointSameDir(normal, comp2Seg.getDir(), 1e-06)))
					continue;
				// The door spans from segTCur to end further along seg: end 0.9 on a 3-long seg is
				// 0.3 in parameter.
				StrutUtil.StrutParam param = StrutUtil.calcStrutParam(seg, comp2Seg, segTCur, segTCur + end / seg.length(), start, true);
				if (param == null) continue;
				Point3d boundary[] = StrutUtil.calcStrutBoundary(seg, comp2Seg, param.midt, param.width);
				if (boundary == null) continue;
				// Thickness is the longer of the two crossing sides; a thin door has thickness 0
				// and skips the gap check.
				double thickness = 0;
				if (boundary.length == 4) {
					thickness = Math.max(boundary[0].distance(boundary[3]), boundary[1].distance(boundary[2]));
					if (!Util.checkRange(minGap, maxGap, thickness, 1e-06)) continue;
				}
				// Keyed by thickness so that the loop below tries thinner doors first.
				bestDoors.put(new Double(thickness), new EgressDoor(name, false, occ, comp2, seg, comp2Seg, param.midt, param.width));
			}
		}
		for (EgressDoor door : bestDoors.values()) {
			if (!doorOverlapsRooms(door)) return door;
		}
		return null;
	}

	/**
	 * Converts the point at edget2 on edge2 into a parameter on edge1, so both parameters give the
	 * door's span along edge1; a NaN means edge2's point has no counterpart.
	 */
	private static EgressDoor findBoundaryDoor(IEgressOccupiable comp1, LineSeg3D edge1, double edget1, IEgressOccupiable comp2, LineSeg3D edge2, double edget2, String name, double maxEdgeAngle) {
		edge1.get(edget1);
		edget2 = StrutUtil.getCorrespondingT(edge2, edge1, edge2.get(edget2));
		if (Double.isNaN(edget2)) return null;
		return findBoundaryDoor(comp1, edge1, edget1, edget2, comp2, edge2, name, maxEdgeAngle);
	}

	/**
	 * Builds a door over edget1 to edget2 along edge1 across to edge2; a room paired with its own
	 * same edge becomes a one-sided exit. Returns null if the edge directions differ by more than
	 * maxEdgeAngle, if the strut cannot be formed, or if the door overlaps a room.
	 */
	private static EgressDoor findBoundaryDoor(IEgressOccupiable comp1, LineSeg3D edge1, double edget1, double edget2, IEgressOccupiable comp2, LineSeg3D edge2, String name, double maxEdgeAngle) {
		if (Util3D.lineAngle(edge1.getDirN(), edge2.getDirN()) > maxEdgeAngle) return null; // edges are not parallel enough
		StrutUtil.StrutParam param = StrutUtil.calcStrutParam(edge1, edge2, edget1, edget2, 0, false);
		if (param == null) return null;
		Point3d pts[] = StrutUtil.calcStrutBoundary(edge1, edge2, param.midt, param.width);
		if (pts == null) return null;
		if (comp1 == comp2 && edgesEqual(edge1, edge2)) comp2 = null;
		EgressDoor ret = new EgressDoor(name, false, comp1, comp2, edge1, edge2, param.midt, param.width);
		return doorOverlapsRooms(ret) ? null : ret;
	}

	private static boolean doorOverlapsRooms(EgressDoor door) {
		if (doorOverlapsRoom(door, door.d_comp1)) return true;
		// The second room is checked only when it differs from the first.
		if (door.d_comp2 != door.d_comp1 && doorOverlapsRoom(door, door.d_comp2)) return true;
		return false;
	}

	/**
	 * Tags every face of a copy of the door's shape with a marker group and merges it into a copy
	 * of the room's geometry; a marked face that also carries another group means the door covers
	 * part of the room.
	 */
	private static boolean doorOverlapsRoom(EgressDoor door, IEgressOccupiable room) {
		if (room == null) return false; // no occ = no intersect
		Model shape = door.getShape();
		// A thin door's shape holds only an edge and no faces, so it never overlaps.
		if (shape.getFaces().isEmpty()) return false;
		shape = (Model) shape.clone();
		int[] val = new int[] { Integer.MAX_VALUE };
		for (Face f : (Collection<Face>) (Collection) shape.getFaces()) f.groups = val;
		Model roomGeom = (Model) room.getGeometry().clone();
		roomGeom.merge(shape);
		for (Face face : (Collection<Face>) (Collection) roomGeom.getFaces()) {
			if (face.partOfGroup(Integer.MAX_VALUE) && face.groups.length > 1) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Collects visible occupiable objects whose search bounds touch a box around p, stretched by
	 * mv along the horizontal perpendicular to seg.
	 */
	private static Collection<IEgressOccupiable> findTouchingRooms(MerlinData md, Point3d p, LineSeg3D seg, double mv, boolean skipInvisible) {
		final Set<IEgressOccupiable> potentialRooms = new LinkedIdentityHashSet<IEgressOccupiable>();
		// horizontal direction perpendicular to the segment
		Vector3d normal = seg.getDirN();
		normal = Util3D.cross(normal, EgressDoor.s_doorPlane.getNormal());
		normal.normalize();
		// With mv 1 each corner sits 1.000001 from p on either side; the box is then padded by
		// 0.001 on every axis, so an extent that is flat along an axis still has thickness.
		normal.scale(mv + 1e-06);
		Point3d p1 = Util3D.sub(p, normal);
		Point3d p2 = Util3D.add(p, normal);
		Rectifier.rectify(p1, p2);
		p1.x -= 0.001;
		p2.x += 0.001;
		p1.y -= 0.001;
		p2.y += 0.001;
		p1.z -= 0.001;
		p2.z += 0.001;
		AABox box = new AABox(p1, p2);

		final Box3d bbox = new Box3d(box);
		final BoxRTreeTest test = new BoxRTreeTest(bbox);
		GeomLocator.GeomFinder finder = new GeomLocator.GeomFinder(test, new GeomLocator.GeomSearchResult() {
			public boolean boundsWereHit(SearchGeom geom) {
				// Invisible sources are dropped here whatever flag the locator gets.
				if (geom.getSource() instanceof IEgressOccupiable && md.isVisible(geom.getSource())) {
					potentialRooms.add((IEgressOccupiable) geom.getSource());
				}
				return true;
			}

			public boolean wasGeomFound() {
				return !potentialRooms.isEmpty();
			}
		});
		md.geomLocation.getLocator().find(finder, skipInvisible);
		return potentialRooms;
	}

	public Point3d[] getBoundary() {
		// Recomputed on every call; only getShape caches.
		return StrutUtil.calcStrutBoundary(d_attachedEdge1, d_attachedEdge2, d_tloc, d_width);
	}

	public Model getShape() {
		if (d_shape == null) d_shape = getShape(getBoundary());
		return d_shape;
	}

	/**
	 * A thin door becomes one edge. A four-point door becomes one quad face, or two triangles
	 * 0-1-2 and 0-2-3 when point 3 lies more than 1e-6 off the plane of the first three, plus its
	 * crossing sides 1-2 and 3-0 as edges.
	 */
	private Model getShape(Point3d[] bnd) {
		Model model = new Model();
		if (bnd.length == 2) {
			model.addEdges(1, Arrays.asList(new LineSeg3D(bnd[0], bnd[1])));
		} else {
			Plane3d plane = new Plane3d(bnd[0], bnd[1], bnd[2]);
			if (plane.distance(bnd[3]) > 1e-06) {
				GeomUtil.addFaceToModel(model, 0, plane, new ConvexPoly(bnd[0], bnd[1], bnd[2]).getWorldBoundary(0));
				ConvexPoly p2 = new ConvexPoly(bnd[0], bnd[2], bnd[3]);
				GeomUtil.addFaceToModel(model, 0, p2.getPlane(), p2.getWorldBoundary(0));
			} else {
				GeomUtil.addFaceToModel(model, 0, plane, new ConvexPoly(bnd).getWorldBoundary(0));
			}
			model.addEdges(1, Arrays.asList(new LineSeg3D(bnd[1], bnd[2]), new LineSeg3D(bnd[3], bnd[0])));
		}
		return model;
	}

	public AABox getBoundingBox() {
		return getShape().getBoundingBox();
	}

	/**
	 * A thin door draws as one line typed exit or thin door; a thick one draws as the face
	 * polygon, an extra triangle 0-2-3 when the quad is not planar, and the two crossing sides
	 * typed as boundary.
	 */
	public Collection<? extends IGeom> getDisplayGeom(GeomMeta meta) {
		Point3d bnd[] = getBoundary();
		if (bnd == null) {
			System.err.println("[EgressDoor.getDisplayGeom()] getBoundary() is null"); //$NON-NLS-1$
			return Collections.emptyList();
		}
		Meta baseMeta = meta.get(isVisible(), getColor());
		Integer type;
		if (bnd.length == 2) {
			PolyLine3d poly = new PolyLine3d(bnd[0], bnd[1]);
			type = isExit() ? EgressMeta.TYPE_EXIT_DOOR : EgressMeta.TYPE_THIN_DOOR;
			poly.setMeta(baseMeta.set(EgressMeta.TYPE, type));
			return Arrays.asList(poly);
		}

		type = isExit() ? EgressMeta.TYPE_EXIT_DOOR : EgressMeta.TYPE_THICK_DOOR;
		Meta doorMeta = baseMeta.set(EgressMeta.TYPE, type);
		List<IGeom> geoms = new ArrayList<IGeom>(4);
		ConvexPoly poly = new ConvexPoly(bnd);
		poly.setMeta(doorMeta);
		geoms.add(poly);
		if (poly.getPlane().distance(bnd[3]) > 1e-06) {
			poly = new ConvexPoly(bnd[0], bnd[2], bnd[3]);
			poly.setMeta(doorMeta);
			geoms.add(poly);
		}

		PolyLine3d line = new PolyLine3d(bnd[1], bnd[2]);
		PolyLine3d line2 = new PolyLine3d(bnd[3], bnd[0]);
		Meta boundaryMeta = baseMeta.set(EgressMeta.TYPE, EgressMeta.TYPE_BOUNDARY);
		line.setMeta(boundaryMeta);
		line2.setMeta(boundaryMeta);
		geoms.add(line);
		geoms.add(line2);
		return geoms;
	}

	// searchSize == ignored
	public Collection<? extends IPlanarGeom> getInfernoGeom(double searchSize) {
		// For a thick door the line runs between the midpoints of the two crossing sides, that is,
		// down the middle between the attached edges.
		Point3d[] boundary = getBoundary();
		if (boundary.length == 4) {
			Point3d p1 = Util3D.getMidPoint(boundary[1], boundary[2]);
			Point3d p2 = Util3D.getMidPoint(boundary[3], boundary[0]);
			boundary = new Point3d[] { p1, p2 };
		}
		Vector3d normal = Util3D.vector(boundary[0], boundary[1]);
		// The plane normal is +z with its component along the line removed: for a horizontal line
		// it points straight up, so the line lies flat in a horizontal plane through it.
		normal = Util3D.cross(normal, Util3D.cross(s_zDir, normal));
		normal.normalize();
		Plane3d plane = new Plane3d(normal, boundary[0]);
		Matrix4d wl = Geometry.getWorldToLocalXform(plane);
		Path2D.Double path = ShapeUtil.toPath(wl, boundary);
		PlanarGeom poly = new PolyLine2d(path);
		poly.setPlane(plane);
		return Arrays.asList(poly);
	}

	/**
	 * For a thick door, returns the part belonging to comp as a room: with two different
	 * components each gets the half on its own side of the midline through the crossing sides'
	 * midpoints, otherwise the whole quad. Null for a thin door or when a face cannot be added.
	 */
	public EgressRoom getExtraGeom(IEgressOccupiable comp) {
		Point3d boundary[] = getBoundary();
		if (boundary.length == 2) return null;
		assert comp == d_comp1 || comp == d_comp2;
		if (d_comp1 != d_comp2) {
			Point3d p1 = Util3D.getMidPoint(boundary[1], boundary[2]);
			Point3d p2 = Util3D.getMidPoint(boundary[3], boundary[0]);
			if (comp == d_comp1) boundary = new Point3d[] { boundary[0], boundary[1], p1, p2 };
			else boundary = new Point3d[] { p2, p1, boundary[2], boundary[3] };
		}
		// A non-planar piece is split into two triangles, as in getShape.
		double cplanedst = new Plane3d(boundary[0], boundary[1], boundary[2]).distance(boundary[3]);
		Model model = new Model();
		if (cplanedst < 1e-06) {
			ConvexPoly pt = new ConvexPoly(boundary);
			if (!GeomUtil.addFaceToModel(model, 0, pt.getPlane(), pt.getWorldBoundary(0))) return null;
		} else {
			ConvexPoly pt = new ConvexPoly(boundary[0], boundary[1], boundary[2]);
			if (!GeomUtil.addFaceToModel(model, 0, pt.getPlane(), pt.getWorldBoundary(0))) return null;
			pt = new ConvexPoly(boundary[0], boundary[2], boundary[3]);
			if (!GeomUtil.addFaceToModel(model, 0, pt.getPlane(), pt.getWorldBoundary(0))) return null;
		}
		model.addEdges(1, Arrays.asList(new LineSeg3D(boundary[0], boundary[3]), new LineSeg3D(boundary[1], boundary[2])));
		return new EgressRoom("", model);
	}

	public Collection<? extends IEgressComp> addBoundary(Point3d p1, Point3d p2, double tol) {
		return Arrays.asList(this);
	}

	public <T> void setProperty(Object prop, T value) {
		// A WIDTH value goes through setWidth and is still passed on to the base class.
		if (prop == WIDTH) setWidth(((Double) value).doubleValue());
		super.setProperty(prop, value);
	}

	public Object getProperty(Object prop) {
		if (prop == MerlinData.VALID) return isValid() ? Boolean.TRUE : Boolean.FALSE;
		if (prop == WIDTH) return new Double(getWidth());
		return super.getProperty(prop);
	}

	public Set<Object> getPropTypes(boolean masters) {
		return PROP_TYPES;
	}

	public Collection<? extends IHandle> generateManipHandles() {
		// Up to six handles: one per side, only the first for a thin door, and two endpoint
		// handles for each side whose component is set, the second side again only when thick.
		List<IHandle> handles = new ArrayList<IHandle>(6);
		boolean thin = isThin();
		handles.add(new RoomHandle(true));
		if (!thin) handles.add(new RoomHandle(false));
		if (d_comp1 != null) {
			handles.add(new EdgeLocHandle(true, true));
			handles.add(new EdgeLocHandle(true, false));
		}
		if (d_comp2 != null && !thin) {
			handles.add(new EdgeLocHandle(false, true));
			handles.add(new EdgeLocHandle(false, false));
		}
		return handles;
	}

	// rethrows any throwable unchanged, without declaring it
	@SuppressWarnings("unchecked")
	private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
		// The cast to the type parameter is unchecked, so any throwable, checked or not, leaves
		// unchanged; callers write throw rethrow(t) so their own control flow stays complete.
		throw (T) thrown;
	}

	/**
	 * Drags one side of the door onto a different room edge while the opposite side stays where it
	 * was when the drag started.
	 */
	private class RoomHandle extends Handle {
		private final boolean d_edge1;

		public RoomHandle(boolean edge1) {
			d_edge1 = edge1;
		}

		public boolean equals(Object obj) {
			if (!(obj instanceof RoomHandle)) return false;
			RoomHandle rhObj = (RoomHandle) obj;
			return super.equals(obj) && d_edge1 == rhObj.d_edge1;
		}

		public Point3d getLocation() {
			Point3d[] bnd = EgressDoor.this.getBoundary();
			// Midpoint of the first side, points 0 and 1, or for the second side of a thick door
			// of points 2 and 3.
			return (d_edge1 || bnd.length == 2) ? Util3D.getMidPoint(bnd[0], bnd[1]) : Util3D.getMidPoint(bnd[2], bnd[3]);
		}

		public boolean modifyHandleLocation(Vector3d start, Point3d end, Point3d next) {
			Point3d[] boundary = d_tempDoor.getBoundary();
			LineSeg3D thisEdge, adjEdge;
			IEgressOccupiable thisComp, adjComp;
			if (d_edge1) {
				thisEdge = d_tempDoor.d_attachedEdge1;
				adjEdge = d_tempDoor.d_attachedEdge2;
				thisComp = d_tempDoor.d_comp1;
				adjComp = d_tempDoor.d_comp2;
			} else {
				thisEdge = d_tempDoor.d_attachedEdge2;
				adjEdge = d_tempDoor.d_attachedEdge1;
				thisComp = d_tempDoor.d_comp2;
				adjComp = d_tempDoor.d_comp1;
			}
			int ii0 = d_edge1 ? 0 : 2; // boundaries are 'in order'
			// The fixed side's points lie two places further round the boundary: 2 and 3 when the
			// first side is dragged, 0 and 1 for the second; for a thin boundary the modulo gives
			// 0 and 1.
			Point3d adjStart = boundary[(ii0 + 2) % boundary.length], adjEnd = boundary[(ii0 + 3) % boundary.length];

			double maxEdgeAngle = DEF_MAX_EDGE_ANGLE.getValue(SI.RADIAN);
			// Invisible geometry is excluded while dragging.
			Collection<DoorLoc> dls = findDoorLocs(EgressDoor.this.getDomain(), next, 1e-06, false, maxEdgeAngle);
			if (dls.isEmpty()) return false;

			// Parameters of the fixed side's points on its own edge, so the new door keeps that
			// span.
			double segt0 = Inter3D.nearestTOnLine(adjEdge.p1, adjEdge.getDir(), adjStart);
			double segt1 = Inter3D.nearestTOnLine(adjEdge.p1, adjEdge.getDir(), adjEnd);
			for (DoorLoc loc : dls) {
				EgressDoor door = findBoundaryDoor(adjComp, adjEdge, segt0, segt1, loc.room, loc.edge, EgressDoor.this.getName(), maxEdgeAngle);
				if (door != null) {
					// The found door has the fixed edge first; reversing it puts the dragged side
					// back in the first slot.
					if (d_edge1) door = reverseDoor(door);
					if (door == null || door.getBoundary() == null) return false;
					// Applied to the live door; the snapshot stays as the drag-start reference.
					imprintFrom(door);
					return true;
				}
			}
			return false;
		}
	}

	/**
	 * Drags one corner of a side along its edge; the opposite corner follows at the snapshot's
	 * width as far as the edge allows.
	 */
	private class EdgeLocHandle extends Handle {
		private final boolean d_edge1, d_point1;

		public EdgeLocHandle(boolean edge1, boolean point1) {
			d_edge1 = edge1;
			d_point1 = point1;
		}

		public boolean equals(Object obj) {
			if (!(obj instanceof EdgeLocHandle)) return false;
			EdgeLocHandle elhObj = (EdgeLocHandle) obj;
			return super.equals(obj) && d_edge1 == elhObj.d_edge1 && d_point1 == elhObj.d_point1;
		}

		public Point3d getLocation() {
			Point3d[] bnd = EgressDoor.this.getBoundary();
			// Corners 0 and 1 for the first side, 2 and 3 for the second; a thin door always uses
			// 0 and 1.
			return (d_edge1 || bnd.length == 2) ? (d_point1 ? bnd[0] : bnd[1]) : (d_point1 ? bnd[2] : bnd[3]);
		}

		public boolean modifyHandleLocation(Vector3d start, Point3d end, Point3d next) {
			LineSeg3D thisEdge, adjEdge;
			if (d_edge1) {
				thisEdge = d_tempDoor.d_attachedEdge1;
				adjEdge = d_tempDoor.d_attachedEdge2;
			} else {
				thisEdge = d_tempDoor.d_attachedEdge2;
				adjEdge = d_tempDoor.d_attachedEdge1;
			}

			Point3d p = new Point3d(next);
			// p receives the point on the edge's line nearest the drag ray given by end and start;
			// if that projection fails, the move is cancelled.
			if (!Inter3D.lineLineProximity(p, null, thisEdge.p1, thisEdge.getDir(), end, start)) return false;

			// thin door: both sides lie on the same segment
			if (d_tempDoor.getBoundary().length == 2) {
				double low = 0, high = 1;
				// The edge is widened to cover the other attachment's endpoints too, so low ends
				// at most 0 and high at least 1.
				double[] ts = new double[] { Util3D.tOnLineSeg(thisEdge.p1, thisEdge.p2, adjEdge.p1), Util3D.tOnLineSeg(thisEdge.p1, thisEdge.p2, adjEdge.p2) };
				for (double t : ts) {
					if (t > high) high = t;
					else if (t < low) low = t;
				}
				LineSeg3D newEdge = new LineSeg3D(thisEdge.get(low), thisEdge.get(high));
				double sTloc = Inter3D.nearestTOnLine(newEdge.p1, newEdge.getDir(), p);
				// Width 0.9 on a 3-long edge with the corner at 0.2 gives 0.5 when dragging the
				// first corner and -0.1 for the second.
				double eTloc = sTloc + (d_point1 ? d_tempDoor.d_width / newEdge.length() : -d_tempDoor.d_width / newEdge.length());
				double[] bnds = Geometry.getEdgeSegment(newEdge, sTloc, eTloc, 0, 1, 0, true);
				if (bnds == null) return false;
				StrutUtil.StrutParam param = StrutUtil.toStrutParam(newEdge, bnds);
				if (param == null) return false;
				// Connections are left empty here; finish takes them from the snapshot.
				EgressDoor door = new EgressDoor(EgressDoor.this.getName(), d_tempDoor.d_forceAsExit, null, null, newEdge, newEdge, param.midt, param.width);
				if (door.getBoundary() == null) return false;
				imprintFrom(door);
				return true;
			}

			double t1 = Util3D.tOnLine(thisEdge.p1, thisEdge.getDir(), p);
			// d_point1 --> is that point the starting point in the boundary
			// i.e. boundary[0] == thisEdge.get(t1) if d_point1 is true 
			double t2 = t1 + (d_point1 ? -d_tempDoor.d_width / thisEdge.length() : d_tempDoor.d_width / thisEdge.length());
			// A null result means the span cannot be placed on the edge, so the move is cancelled.
			double[] bnds = Geometry.getEdgeSegment(thisEdge, t1, t2, 0, 1, 0, true);
			if (bnds == null) return false;

			// The other edge's line is cut by planes perpendicular to this edge just beyond its
			// ends, giving seg2, which points the opposite way to this edge; if the other edge
			// runs parallel to those planes there is no cut and the move is cancelled.
			Point3d start2 = thisEdge.get(-1e-06);
			Point3d end2 = thisEdge.get(1.000001);
			Vector3d dir = thisEdge.getDirN();
			Plane3d plane1 = new Plane3d(dir, start2);
			Plane3d plane2 = new Plane3d(dir, end2);
			dir = adjEdge.getDirN();
			start2 = Inter3D.linePlaneIntersection(adjEdge.p1, dir, plane1, 1e-06);
			end2 = Inter3D.linePlaneIntersection(adjEdge.p1, dir, plane2, 1e-06);
			if (start2 == null || end2 == null) return false;
			LineSeg3D seg2 = new LineSeg3D(end2, start2);
			StrutUtil.StrutParam param = StrutUtil.calcStrutParam(thisEdge, seg2, t1, t2, 0, true);
			if (param == null) return false;
			EgressDoor tmpDoor = new EgressDoor(EgressDoor.this.getName(), d_tempDoor.d_forceAsExit, null, null, thisEdge, seg2, param.midt, param.width);
			// For the second side the new door has this edge first, so it is reversed to restore
			// the slot order.
			if (!d_edge1) tmpDoor = reverseDoor(tmpDoor);
			if (tmpDoor == null || tmpDoor.getBoundary() == null) return false;
			imprintFrom(tmpDoor);
			thisEdge.get(StrutUtil.getCorrespondingT(seg2, thisEdge, seg2.get(StrutUtil.getCorrespondingT(thisEdge, seg2, thisEdge.get(0.5)))));
			return true;
		}
	}

	/**
	 * Shared handle state: d_tempDoor holds the door as it was when the drag started, and every
	 * move is rebuilt from it, so moves do not accumulate.
	 */
	private abstract class Handle extends AHandle {
		protected EgressDoor d_tempDoor;

		public IManipulatable getAttachedObj() {
			return EgressDoor.this;
		}

		public void start() {
			// The snapshot comes from getRestoreObj, and the components are copied onto it from
			// the live door.
			d_tempDoor = (EgressDoor) EgressDoor.this.getRestoreObj();
			d_tempDoor.d_comp1 = EgressDoor.this.d_comp1;
			d_tempDoor.d_comp2 = EgressDoor.this.d_comp2;
		}

		public void finish(boolean commit) {
			// A cancelled drag restores the drag-start geometry; either way the components are
			// taken from the snapshot and the topology is marked dirty.
			if (!commit) EgressDoor.this.imprintFrom(d_tempDoor);
			EgressDoor.this.d_comp1 = d_tempDoor.d_comp1;
			EgressDoor.this.d_comp2 = d_tempDoor.d_comp2;
			markTopoDirty();
			d_tempDoor = null;
		}

		/**
		 * Needs an active drag, since the exit flag is read from d_tempDoor.
		 */
		protected EgressDoor reverseDoor(EgressDoor door) {
			Point3d[] bnd = door.getBoundary();
			if (bnd == null) return null;
			if (bnd.length == 2) return door;

			// rebuild the door from the second edge's side, keeping that side's two boundary points
			double sTLoc = Util3D.tOnLineSeg(door.d_attachedEdge2.p1, door.d_attachedEdge2.p2, bnd[2]);
			double eTLoc = Util3D.tOnLineSeg(door.d_attachedEdge2.p1, door.d_attachedEdge2.p2, bnd[3]);
			// Points 2 and 3 at t 0.2 and 0.5 on a 4-long second edge give midT 0.35 and width
			// 1.2.
			double midT = (sTLoc + eTLoc) * 0.5;
			double width = Math.abs(eTLoc - sTLoc) * door.d_attachedEdge2.length();
			return new EgressDoor(EgressDoor.this.getName(), d_tempDoor.d_forceAsExit, null, null, door.d_attachedEdge2, door.d_attachedEdge1, midT, width);
		}
	}

	/**
	 * internal is true only for doors from findInternalDoor, whose two sides both lie in one room.
	 */
	public static class SearchResult {
		public final boolean internal;
		public final EgressDoor door;

		public SearchResult(boolean internal, EgressDoor door) {
			this.internal = internal;
			this.door = door;
		}
	}

	/**
	 * A candidate door position: a room, one of its boundary edges, and the parameter of the point
	 * on that edge nearest the search point.
	 */
	private static class DoorLoc {
		public final IEgressOccupiable room;
		public final LineSeg3D edge;
		public final double edget;

		public DoorLoc(IEgressOccupiable room, LineSeg3D edge, double edget) {
			this.room = room;
			this.edge = edge;
			this.edget = edget;
		}
	}

	/**
	 * Sort key for candidate locations: distance from the search point, then edge length, then
	 * edge direction.
	 */
	private static class DoorDist implements Comparable<DoorDist> {
		private final double d_dist;
		private final LineSeg3D d_edge;
		private final boolean d_dirPos;

		public DoorDist(double dist, LineSeg3D e) {
			d_dist = dist;
			d_edge = e;
			// The direction's sign comes from its first nonzero component among x, y and z.
			Vector3d vLdir = d_edge.getDir();
			double dot = vLdir.dot(s_xDir);
			if (dot == 0) {
				dot = vLdir.dot(s_yDir);
				if (dot == 0) dot = vLdir.dot(s_zDir);
			}
			d_dirPos = dot > 0;
		}

		// equal distances: longer edges first, then by edge direction; never returns 0 in that case
		public int compareTo(DoorDist dd) {
			int compare = theUtil.compare(d_dist, dd.d_dist, 1e-06);
			if (theUtil.eq(d_dist, dd.d_dist, 1e-06)) {
				// Longer edges come first: squared lengths 9 and 4 put the 3-long edge before the
				// 2-long one.
				compare = Double.compare(dd.d_edge.lengthSq(), d_edge.lengthSq());
				// At equal length a positively pointing edge sorts first, and the result is never
				// 0, so two distinct keys never tie.
				if (compare == 0) compare = d_dirPos ? -1 : 1;
			}
			return compare;
		}
	}
}
