/*
 * Represents an egress door as a strut between two attached room edges: d_tloc places the door's
 * middle along the edges, d_width gives its length along them, and StrutUtil.calcStrutBoundary
 * turns these into a two-point (thin) or four-point (thick) boundary. The shape, display, search
 * and room-split geometry are all built from that boundary. The one or two connected rooms sit in
 * transient fields and are found by static searches: getPotentialDoorLocs collects candidate room
 * edges near a point, findBoundaryDoor pairs them with edges of rooms across from them, and
 * doorOverlapsRooms rejects doors whose shape overlaps a connected room. updateTopo reruns such a
 * search from the current boundary and copies the result in through imprintFrom, which restores
 * and handle drags also use. Handles copy the door's restore object at start, compute each drag
 * from that copy and write the outcome back into this door.
 */
package merlin.legacy.v8;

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

import merlin.data.AEgressComp;
import merlin.data.EgressCompSearch;
import merlin.data.EgressMeta;
import merlin.data.IEgressComp;
import merlin.data.IEgressConnector;
import merlin.data.IEgressObj;
import merlin.data.IEgressOccupiable;
import merlin.data.IMerlinObj;
import merlin.data.MerlinData;
import merlin.data.geom.ConvexPoly;
import merlin.data.geom.GeomMeta;
import merlin.data.geom.IGeom;
import merlin.data.geom.IPlanarGeom;
import merlin.data.geom.PlanarGeom;
import merlin.data.geom.PolyLine2d;
import merlin.data.geom.PolyLine3d;
import merlin.geom.GeomLocator;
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

public class EgressDoor
        extends AEgressComp
        implements IEgressConnector, Serializable, IManipulatable {

    static final long serialVersionUID = 1L;

    /**
     * Property key for the door width; setProperty matches it by identity (==), so callers must
     * pass this exact object rather than an equal string.
     */
    public static final Object WIDTH = "EgressDoor.WIDTH";
    /**
     * Base property types plus VALID and WIDTH; getPropTypes returns this same set whatever its
     * fast flag is.
     */
    public static final Set<Object> PROP_TYPES =
            Sets.appendHS(AEgressComp.PROP_TYPES,
                          new Object[] {MerlinData.VALID, WIDTH});

    /**
     * Limit used in two ways: how far a room edge may tilt out of the horizontal door plane and
     * still hold a door, and how far two paired edges may diverge in direction. Callers convert it
     * to radians before use.
     */
    public static final UnitDouble DEF_MAX_EDGE_ANGLE =
            new UnitDouble(12, NonSI.DEGREE_ANGLE);


    /**
     * Kept through imprintFrom and copied into doors built by handle drags; setForceAsExit reacts
     * to changes in it.
     */
    private boolean d_forceAsExit;
    /**
     * Side 1 of the door lies on d_attachedEdge1 (room d_comp1) and side 2 on d_attachedEdge2
     * (room d_comp2); the two may be the same object, which readObject checks by identity.
     */
    private LineSeg3D d_attachedEdge1, d_attachedEdge2;
    /* location of the door's middle along the attached edges */
    private double d_tloc;
    /**
     * Absolute length of the door along the edges, not a fraction; postXform divides it by edge
     * 1's length to rescale it.
     */
    private double d_width;
    /**
     * Shape cached by getShape; null means it must be rebuilt. It is cleared by
     * invalidateShapeCache, which postXform, imprintFrom and readObject call, and by clone.
     */
    private transient Model d_shape;
    /**
     * Connected rooms; either may be null, and both may be the same room for a door found inside
     * one room. Being transient, a deserialized door starts with no rooms.
     */
    private transient IEgressOccupiable d_comp1, d_comp2;


    /**
     * Horizontal plane z = 0 whose normal (0,0,1) drives the edge-tilt filter and the side-of-edge
     * tests in the searches.
     */
    private static final Plane3d s_doorPlane = new Plane3d(0,0,1,0);
    private static final Matrix4d s_doorPlaneWLXform = Geometry.getWorldToLocalXform(s_doorPlane);
    private static final Matrix4d s_doorPlaneLWXform = Geometry.getLocalToWorldXform(s_doorPlane);
    /**
     * Unit axes used by DoorDist to pick an edge's direction sign, by postXform to detect a
     * flipped door, and by getInfernoGeom to build a plane through the door line.
     */
    private static final Vector3d s_xDir = new Vector3d(1, 0, 0);
    private static final Vector3d s_yDir = new Vector3d(0, 1, 0);
    private static final Vector3d s_zDir = new Vector3d(0, 0, 1);


    /**
     * Stores every argument as given, with no checks: rooms may be null and the edges may be one
     * shared object. tloc is a parameter along the edges and w a length.
     */
    public EgressDoor (String name,
                       boolean forceAsExit,
                       IEgressOccupiable e1,
                       IEgressOccupiable e2,
                       LineSeg3D att1,
                       LineSeg3D att2,
                       double tloc,
                       double w)  {
        super(name);
        d_forceAsExit = forceAsExit;
        d_comp1 = e1;
        d_comp2 = e2;
        d_attachedEdge1 = att1;
        d_attachedEdge2 = att2;
        d_tloc = tloc;
        d_width = w;
    }

    public void restoreFrom (Object old) {
        // The base restore, imprintFrom's changedEvt and the topology dirty mark all happen
        // between pauseUpdates and resumeUpdates, so they run as one bracketed update.
        pauseUpdates();
        super.restoreFrom(old);
        imprintFrom((EgressDoor) old);
        markTopoDirty();
        resumeUpdates();
    }


    public merlin.data.EgressDoor fromLegacy() {
        assert false;
        return null;
    }

    public void writeTopology (ObjectOutputStream out) throws IOException {
    }

    public void readTopology (ObjectInputStream in)
            throws IOException, ClassNotFoundException {
    }

    public void makeGeomValid() {
        // Makes both sides refer to the same edge object, which readObject and other code treat as
        // a door lying on a single edge.
        d_attachedEdge2 = d_attachedEdge1;
    }

    // Return an array of two edges that this door is attached to
    // One for each room (the edges may be identical)
    public LineSeg3D[] getEdges() {
        return new LineSeg3D[] { d_attachedEdge1, d_attachedEdge2 };
    }

    @Override
    public Collection<? extends IParametric3D> getSharedEdges(
            IEgressOccupiable c) {
        // A room that isn't connected to this door shares no edges with it.
        if (c != d_comp1 && c != d_comp2) {
            return Collections.emptyList();
        }
        Point3d[] boundary = getBoundary();
        // A thin door has only one line, so it is reported for either connected room.
        if (boundary.length == 2) {
            LineSeg3D edge =
                    new LineSeg3D(boundary[0], boundary[1]);
            return Arrays.asList(edge);
        }

        // For a thick door, side [0,1] belongs to d_comp1 and side [2,3] to d_comp2; when both
        // fields name the same room, that room gets both sides.
        List<LineSeg3D> edges = new ArrayList<LineSeg3D>(2);
        if (c == d_comp1) {
            edges.add(new LineSeg3D(boundary[0], boundary[1]));
        }
        if (c == d_comp2) {
            edges.add(new LineSeg3D(boundary[2], boundary[3]));
        }

        return edges;
    }

    public Matrix4d getLocalToWorldXform () {
        // Edges are stored in world coordinates, so local and world frames coincide and postXform
        // transforms the edges directly.
        return IDENTITY_XFORM;
    }

    public Matrix4d getWorldToLocalXform () {
        return IDENTITY_XFORM;
    }


    /**
     * Transforms both edges and keeps the width at the same fraction of edge 1. Example: width 1
     * on an edge of length 4 is 0.25; if the transform stretches that edge to length 8, the new
     * width becomes 0.25 * 8 = 2.
     */
    public void postXform (Matrix4d pst) {
        // width as a fraction of the edge length
        double oldWidthPercentage = d_width / d_attachedEdge1.length();

        LineSeg3D att1 =
                new LineSeg3D(Util3D.xform(pst, d_attachedEdge1.p1),
                              Util3D.xform(pst, d_attachedEdge1.p2));
        LineSeg3D att2 =
                new LineSeg3D(Util3D.xform(pst, d_attachedEdge2.p1),
                              Util3D.xform(pst, d_attachedEdge2.p2));
        // width along the transformed edge
        double width = oldWidthPercentage * att1.length();
        // The boundary is built from the transformed edges with the old tloc, only to learn which
        // way the door now faces; thin doors (two points) skip the orientation check.
        Point3d[] bounds = StrutUtil.calcStrutBoundary(att1, att2, d_tloc, width);
        if (bounds.length > 2) {
            Vector3d doorDir = Util3D.vector(bounds[0], bounds[1]);
            Vector3d lookDir = Util3D.vector(bounds[0], bounds[2]);
            // The cross product of the door's run (bounds[0] to bounds[1]) with its depth
            // (bounds[0] to bounds[2]) gives the face normal; a normal pointing below the door
            // plane means a mirroring transform reversed the winding.
            Vector3d normal = Util3D.cross(doorDir, lookDir);

            normal.normalize();
            // if the transform flipped the door's orientation, swap the
            // edge endpoints and mirror tloc
            if (theUtil.lt0(normal.dot(s_zDir), 1e-6)) {
                // Reversing both edges and mirroring tloc, for example 0.3 to 0.7, places the
                // door's middle at the same world point while restoring an upward-facing boundary.
                att1 = new LineSeg3D(att1.p2, att1.p1);
                att2 = new LineSeg3D(att2.p2, att2.p1);
                d_tloc = 1.0 - d_tloc;
            }

        }

        d_attachedEdge1 = att1;
        d_attachedEdge2 = att2;
        d_width = width;
        // The shape cache must be dropped because the edges and width changed; the topology dirty
        // mark and change event then share one paused update.
        pauseUpdates();
        invalidateShapeCache();
        markTopoDirty();
        changedEvt();
        resumeUpdates();
    }

    public double getFloorLoc() {
        // The door's floor height is read from the first point of edge 1; setFloorLoc keeps all
        // four edge points at one z.
        return d_attachedEdge1.p1.z;
    }

    public void setFloorLoc (double z) {
        // Edge points are changed in place, so when both sides share one edge object, the second
        // pair of writes repeats the first. The shape cache is not cleared here.
        d_attachedEdge1.p1.z = z;
        d_attachedEdge1.p2.z = z;
        d_attachedEdge2.p1.z = z;
        d_attachedEdge2.p2.z = z;
        markTopoDirty();
        changedEvt();
    }

    protected void addToDomain (final MerlinData domain,
                                final IMerlinObj location) {
        // The door joins the domain through the base class first, so it is already in the domain
        // when it joins the topology; removeFromDomain undoes the steps in the opposite order.
        super.addToDomain(domain, location);
        domain.topology.add(this);
    }


    protected void removeFromDomain (final MerlinData domain,
                                     final IMerlinObj location) {
        // Leaves the topology before leaving the domain, mirroring addToDomain.
        domain.topology.remove(this);
        super.removeFromDomain(domain, location);
    }

    public void connectTo(IEgressObj newComp) {
        // Nothing to do here
    }

    /**
     * unlinks this door from oldComp
     */
    public void disconnectFrom(IEgressObj oldComp) {
        // Only room-type components can be linked, so other objects are ignored without a change
        // event. A room held in both slots, as with an internal door, is cleared from both.
        if (oldComp instanceof IEgressOccupiable) {
            IEgressOccupiable occComp = (IEgressOccupiable) oldComp;
            if (occComp == d_comp1) {
                d_comp1 = null;
            }
            if (occComp == d_comp2) {
                d_comp2 = null;
            }
            changedEvt();
        }
    }


    /**
     * Equality covers the base fields, both edges, and exact tloc and width; the connected rooms
     * and the force-as-exit flag are not compared.
     */
    public boolean equals (Object obj) {
        if (obj == this) {
            return true;
        } else if (!(obj instanceof EgressDoor)) {
            return false;
        }
        EgressDoor other = (EgressDoor) obj;
        return super.equals(obj) &&
                d_attachedEdge1.equals(other.d_attachedEdge1) &&
                d_attachedEdge2.equals(other.d_attachedEdge2) &&
                d_tloc == other.d_tloc &&
                d_width == other.d_width;
    }

    /**
     * Copies every door setting from the donor, including its room links. The edges are cloned so
     * this door gets its own LineSeg3D instances; a donor whose sides share one edge object
     * therefore yields two separate objects here. The topology is not marked dirty, so callers
     * that need it do that themselves.
     */
    private void imprintFrom (EgressDoor donor) {
        d_forceAsExit = donor.d_forceAsExit;

        d_comp1 = donor.d_comp1;
        d_comp2 = donor.d_comp2;

        d_attachedEdge1 = (LineSeg3D) donor.d_attachedEdge1.clone();
        d_attachedEdge2 = (LineSeg3D) donor.d_attachedEdge2.clone();

        d_tloc = donor.d_tloc;
        d_width = donor.d_width;
        invalidateShapeCache();
        changedEvt();
    }

    /**
     * The copy carries its own cloned edges but no room links and no cached shape, so it starts
     * unconnected and rebuilds its shape on demand.
     */
    public Object clone() {
        try {
            EgressDoor obj = (EgressDoor) super.clone();
            obj.d_attachedEdge1 = (LineSeg3D) d_attachedEdge1.clone();
            obj.d_attachedEdge2 = (LineSeg3D) d_attachedEdge2.clone();

            obj.d_comp2 = null;
            obj.d_comp1 = null;
            obj.d_shape = null;
            return obj;
        }
        catch (Throwable t) {
            // sneakyRethrow always throws, so this throw statement only satisfies the compiler;
            // checked exceptions from super.clone pass out unwrapped.
            throw sneakyRethrow(t);
        }
    }

    private void markTopoDirty () {
        // A door outside any domain has no topology to notify, so it is skipped.
        if (getDomain() != null) {
            getDomain().topology.markDirty(this);
        }
    }


    /////////////////////////////////////

    private EgressDoor findDoor (final Point3d[] bounds) {
        // Searches the domain for a door matching this door's current boundary and returns it with
        // fresh room links, or null. Thick doors first try to pair room edges at bounds[1] and
        // bounds[2]; if that fails, both doors try the point-pair search along their boundary
        // sides.
        EgressDoor door = null;

        List<Point3d[]> doorBounds = new ArrayList<Point3d[]>();

        if (bounds.length > 2) {
            // Both ends of a thick door's depth side are matched against room edges that pass
            // within 1e-6 of them.
            final double maxAngle = DEF_MAX_EDGE_ANGLE.getValue(SI.RADIAN);
            // thick door
            final Collection<DoorLoc> locs1 =
                    findDoorLocs(getDomain(), bounds[1], 1e-6, true, maxAngle);
            final Collection<DoorLoc> locs2 =
                    findDoorLocs(getDomain(), bounds[2], 1e-6, true, maxAngle);
            if (!locs1.isEmpty() && !locs2.isEmpty()) {
                for (DoorLoc loc1 : locs1) {
                    LineSeg3D e1 = loc1.edge;
                    final double t1 = loc1.edget;
                    // The door runs from t1 along e1 for this door's width, converted to a
                    // parameter. Example: width 1 on an edge of length 5 spans t1 to t1 + 0.2.
                    final double t2 = t1 + d_width / e1.length();
                    for (DoorLoc loc2 : locs2) {
                        door = findBoundaryDoor(loc1.room, e1, t1, t2,
                                                loc2.room, loc2.edge, getName(), maxAngle);
                        if (door != null) {
                            break;
                        }
                    }
                    if (door != null) {
                        break;
                    }
                }
            }
            if (door == null) {
                // Fallback pairs each side's end points in reverse order, side 1 as (bounds[1],
                // bounds[0]) and side 2 as (bounds[3], bounds[2]), and the first side that yields
                // a door wins.
                doorBounds.add(new Point3d[] { bounds[1], bounds[0] });
                doorBounds.add(new Point3d[] { bounds[3], bounds[2] });
            }
        } else {
            // thin door
            doorBounds.add(new Point3d[] { bounds[1], bounds[0] });
        }
        if (door == null) {
            final double maxAngle = DEF_MAX_EDGE_ANGLE.getValue(SI.RADIAN);
            for (Point3d[] b : doorBounds) {
                SearchResult result =
                        findDoor(getDomain(),
                                 b[0], b[1], getName(),
                                 d_forceAsExit, maxAngle, 1e-6, true);
                // Only doors on room edges are accepted here; a door found inside a single room is
                // skipped.
                if (result != null && !result.internal) {
                    door = result.door;
                    break;
                }
            }
        }
        return door;
    }


    public void updateTopo() {
        // Re-runs the room search and adopts its result. When nothing matches, a copy with the
        // same geometry but no rooms is imprinted instead, which unlinks the door from all rooms.
        EgressDoor door = findDoor(getBoundary());
        if (door != null) {
            imprintFrom(door);
        } else {
            imprintFrom(new EgressDoor(getName(), d_forceAsExit, null, null,
                                       d_attachedEdge1, d_attachedEdge2, d_tloc,
                                       d_width));
        }
    }

    public boolean hasOpenSpots(Class<? extends IEgressObj> cls) {
        // Any empty room slot counts as an open spot, whatever class is asked about.
        return (d_comp1 == null || d_comp2 == null);
    }

    public Class<? extends IEgressObj>[] getTopoTypes() {
        // Doors link only to room-type components.
        return new Class[] {IEgressOccupiable.class};
    }

    public Collection<? extends IEgressObj> getConnections() {
        // Lists only the non-null rooms; a room held in both slots is listed twice.
        if (d_comp1 != null && d_comp2 != null) {
            return Arrays.asList(new IEgressOccupiable[] {d_comp1, d_comp2});
        } else if (d_comp1 != null) {
            return Arrays.asList(new IEgressOccupiable[] {d_comp1});
        } else if (d_comp2 != null) {
            return Arrays.asList(new IEgressOccupiable[] {d_comp2});
        } else {
            return Collections.emptyList();
        }
    }

    public AABox getTopoSearchBox() {
        // The search box is the bounding box of the cached shape, so it follows the current
        // boundary.
        return getShape().getBoundingBox();
    }


    public IEgressOccupiable[] getConnectedComps() {
        // Unlike getConnections, both slots are returned even when null, keeping side order: index
        // 0 is side 1, index 1 is side 2.
        return new IEgressOccupiable[] {d_comp1, d_comp2};
    }


    public boolean isValid() {
        // Because isExit is true whenever a slot is null, the final branch returns true, so a door
        // is valid exactly when at least one room is connected.
        if (d_comp1 != null && d_comp2 != null) {
            return true;
        } else if (d_comp1 == null && d_comp2 == null) {
            return false;
        }
        return isExit();
    }


    public static boolean edgesEqual (LineSeg3D e1, LineSeg3D e2) {
        // Compares endpoints in order, so the same segment stored in the opposite direction is not
        // equal.
        return e1.p1.equals(e2.p1) && e1.p2.equals(e2.p2);
    }


    public boolean isExit () {
        // A door with a missing room on either side, or on both, counts as an exit.
        return d_comp2 == null || d_comp1 == null;
    }

    public boolean isThin() {
        // Thin doors have a two-point boundary; thick doors have four points.
        return getBoundary().length == 2;
    }

    public void setForceAsExit (boolean f) {
        // Setting the same value does nothing and raises no event.
        if (f == d_forceAsExit) {
            return;
        }
        d_forceAsExit = f;
        // When the door joins two rooms, the second side is collapsed onto the first edge and
        // room, leaving a one-edge door that the next topology update can search again.
        if (d_comp1 != null && d_comp2 != null) {
            d_attachedEdge2 = d_attachedEdge1;
            d_comp2 = d_comp1;
        }
        markTopoDirty();
        changedEvt();
    }

    public void getConnectors(Set<IEgressConnector> walls) {
        // Collects this door itself as the connector.
        walls.add(this);
    }

    /////////////////////////////////////
    // width

    public UnitDouble getUDWidth() { return new UnitDouble(getWidth(), SI.METER); }
    public double getWidth () {  return d_width; }
    /**
     * Rejects an unchanged width and anything not above zero; !(d > 0) also rejects NaN.
     */
    public void setWidth (double d) {
        if (d_width == d || !(d > 0)) {
            return;
        }
        // Centres the requested width on tloc. Example: edge length 10, tloc 0.5 and d = 2 give a
        // span of 0.2, so tmin = 0.4 and tmax = 0.6.
        double len1 = d / d_attachedEdge1.length();
        double tmin = d_tloc - len1 * 0.5f;
        double tmax = d_tloc + len1 * 0.5f;

        // StrutUtil may fit the span to the edges, so the stored width and middle come from the
        // fitted result and can differ from the request. If no fit exists, nothing changes.
        StrutUtil.StrutParam sparam =
                StrutUtil.calcStrutParam(d_attachedEdge1, d_attachedEdge2, tmin, tmax, 0, true);
        if (sparam != null) {
            // Force the computation of if the door is valid
            Point3d[] bounds =
                    StrutUtil.calcStrutBoundary(d_attachedEdge1, d_attachedEdge2,
                                                sparam.midt, sparam.width);
            // The width and location are stored only if a boundary can still be built from the
            // fitted values; the shape cache is not cleared here.
            if (bounds != null) {
                d_width = sparam.width;
                d_tloc = sparam.midt;
                markTopoDirty();
                changedEvt();
            }
        }
    }


    @SuppressWarnings({"ObjectEquality"})
    private void readObject (ObjectInputStream s)
            throws IOException, ClassNotFoundException {
        // Restores the non-transient fields, then drops any cached shape; the transient room links
        // stay null.
        s.defaultReadObject();
        invalidateShapeCache();

        // older file versions store the edges in the opposite direction
        boolean fin = true;
        // Only a MerlinOIS stream reports a version, so other streams never trigger the
        // conversion.
        fin = fin && (s instanceof MerlinOIS) && (((MerlinOIS) s).getVersion() < MerlinIO.VER_0005);
        if (fin) {
            // Identity comparison: separate edge objects are reversed separately, while a single
            // shared edge is reversed once and stays shared. Reversing the edges means tloc is
            // mirrored to keep the door's middle at the same point, for example 0.25 to 0.75.
            if (d_attachedEdge1 != d_attachedEdge2) {
                d_attachedEdge1 = d_attachedEdge1.reverse();
                d_attachedEdge2 = d_attachedEdge2.reverse();
            } else {
                d_attachedEdge1 = d_attachedEdge1.reverse();
                d_attachedEdge2 = d_attachedEdge1;
            }
            d_tloc = 1.0 - d_tloc;
        }
    }

    private void invalidateShapeCache() {
        d_shape = null;
    }

    /////////////////////////////////////////
    // geometry


    public boolean isWalkable(Point3d p) {
        // A door has no walkable area; it is not treated as floor.
        return false;
    }

    public void getSearchGeom(SearchGeomCollector results, long flags) {
        // The door serves as its own geometry source.
        getSearchGeom(this, results, flags);
    }


    public void getSearchGeom(IGeomSource source,
                              SearchGeomCollector results, long flags) {
        // The source argument is not used; the record always refers to this door and its cached
        // shape.
        Model m = getShape();
        results.add(new EgressCompSearch(this, m, false));
    }


    //////////////////////////////////////
    //
    // utility functions


    private static Collection<DoorLoc> findDoorLocs (MerlinData md,
                                                     Point3d p,
                                                     double thresh,
                                                     boolean ignoreVisibility,
                                                     double maxAngle) {
        // Returns the candidate edges of every room whose geometry lies within thresh of p,
        // ordered nearest first by DoorDist. If the locator finds nothing, the result is empty.
        PointGeomFinder pgf = new PointGeomFinder(p, thresh, IEgressOccupiable.class);
        if (!md.geomLocation.getLocator().find(pgf, ignoreVisibility)) {
            return Collections.emptyList();
        }
        return getPotentialDoorLocs(pgf.getResults().keySet(), p, thresh, maxAngle).values();
    }


    /**
     * finds a door whose ends lie on room edges at the two passed in points
     *
     * DOES NOT RETURN INTERNAL DOOR LINES!
     */
    @SuppressWarnings({"unchecked"})
    public static SearchResult findDoor (MerlinData egressComplex,
            Point3d p1,
            Point3d p2,
            String name,
            boolean forceAsExit,
            double maxEdgeAngle,
            double minDoorPointSep,
            boolean ignoreVisibility) {
        //
        double thresh = minDoorPointSep;
        // Fixed tolerance for treating two room edges as lying on one line when pairs are ranked.
        double angleThresh = 1e-6;

        //
        // obtain overlapped rooms for both points
        //
        Collection<DoorLoc> locs1 =
                findDoorLocs(egressComplex, p1, thresh,
                             ignoreVisibility, maxEdgeAngle);
        // Both points must touch some room edge; otherwise no door can span them.
        if (locs1.isEmpty()) {
            return null;
        }
        Collection<DoorLoc> locs2 =
                findDoorLocs(egressComplex, p2, thresh,
                             ignoreVisibility, maxEdgeAngle);
        if (locs2.isEmpty()) {
            return null;
        }
        //
        // pairs of edges that pass through both points and are aligned come first
        //
        List<Pair<DoorLoc, DoorLoc>> lps =
                new ArrayList<Pair<DoorLoc, DoorLoc>>(locs1.size() * locs2.size());
        // Pairs come first when both points lie on their edges, within a squared distance of 1e-12
        // (a distance of 1e-6), and the two edges are aligned; these are the best candidates.
        for (DoorLoc loc1 : locs1) {
            if (Inter3D.nearestPointOnLineSeg(loc1.edge.p1, loc1.edge.p2, p1).distanceSquared(p1)
                    <= 1e-12) {
                for (DoorLoc loc2 : locs2) {
                    if (Inter3D.nearestPointOnLineSeg(loc2.edge.p1, loc2.edge.p2, p2).distanceSquared(p2)
                            <= 1e-12) {
                        if (Util3D.areAligned(loc1.edge.p1, loc1.edge.getDir(),
                                              loc2.edge.p1, loc2.edge.getDir(), angleThresh)) {
                            lps.add(new Pair(loc1, loc2));
                        }
                    }
                }
            }
        }
        // add rooms without aligned edges on end
        for (DoorLoc loc1 : locs1) {
            // Every remaining pair is appended after the aligned ones, so all combinations are
            // tried, with aligned pairs first.
            for (DoorLoc loc2 : locs2) {
                Pair lp = new Pair(loc1, loc2);
                if (!lps.contains(lp)) {
                    lps.add(lp);
                }
            }
        }


        //
        // test splits for good doors
        //
        SearchResult first = null;
        // Every pair is tested in ranked order. The first exit door found is kept as a fallback, a
        // thin non-exit door is returned at once, and a thick non-exit door is returned only if no
        // exit door has been seen. Example: exit A, then thick interior B, then thin interior C
        // gives C; without C, the result is A.
        for (Pair<DoorLoc, DoorLoc> lp : lps) {
            DoorLoc loc1 = lp.v1;
            DoorLoc loc2 = lp.v2;
            EgressDoor door =
                    findBoundaryDoor(loc1.room, loc1.edge, loc1.edget, loc2.room,
                                     loc2.edge, loc2.edget, name, maxEdgeAngle);
            if (door != null) {
                SearchResult result = new SearchResult(false, door);

                if (door.isExit() && first == null) {
                    first = result;
                } else if (!door.isExit() && (door.isThin() || first == null)) {
                    return result;
                }
            }
        }
        return first;
    }


    @SuppressWarnings({"unchecked"})
    public static SearchResult findDoor (MerlinData md,
                                         Point3d point,
                                         String name,
                                         boolean forceAsExit,
                                         double doorMinZSep,
                                         double doorWidth,
                                         double minDoorFullLen,
                                         double maxDoorFullLen,
                                         double maxEdgeAngle,
                                         boolean ignoreVisibility) {
        //
        double thresh = maxDoorFullLen * 0.5f + 1e-6;
        // The search radius is half the largest door length plus 1e-6, so edges up to half a door
        // away are considered.
        PointGeomFinder pgf = new PointGeomFinder(point, thresh, IEgressOccupiable.class);
        if (!md.geomLocation.getLocator().find(pgf, ignoreVisibility)) {
            return null;
        }
        // get egress door's edges
        TreeMap<DoorDist, DoorLoc> po =
                getPotentialDoorLocs(pgf.getResults().keySet(), point, thresh, maxEdgeAngle);

        // first try edges the point lies on
        for (Map.Entry<DoorDist, DoorLoc> e : po.entrySet()) {
            // Entries are sorted by distance, so the first entry farther than 1e-6 ends the
            // on-edge pass.
            if (e.getKey().d_dist > 1e-6) {
                break;
            } else {
                DoorLoc loc = e.getValue();
                SearchResult result =
                        findDoor(md, loc.room, loc.edge, loc.edget, name,
                                 forceAsExit, doorMinZSep, doorWidth,
                                 minDoorFullLen, maxDoorFullLen, maxEdgeAngle, ignoreVisibility);
                if (result != null) {
                    return result;
                }
            }
        }

        // then try a door inside one of the rooms
        for (IEgressOccupiable room : (Set<IEgressOccupiable>) pgf.getResults().keySet()) {
            // No on-edge door worked, so each nearby room is tried for a door between two of its
            // own parallel edges; such results are marked as internal.
            EgressDoor d = findInternalDoor(name, room, point, doorMinZSep,
                                            doorWidth, minDoorFullLen, maxDoorFullLen);
            if (d != null) {
                return new SearchResult(true, d); // special
            }
        }

        // last resort: the remaining edges within range of the point
        for (Map.Entry<DoorDist, DoorLoc> e : po.entrySet()) {
            // The last pass covers the farther edges the first pass skipped, nearest first.
            if (e.getKey().d_dist <= 1e-6) {
                continue;
            } else {
                DoorLoc loc = e.getValue();
                SearchResult result =
                        findDoor(md, loc.room, loc.edge, loc.edget, name,
                                 forceAsExit, doorMinZSep, doorWidth,
                                 minDoorFullLen, maxDoorFullLen, maxEdgeAngle, ignoreVisibility);
                if (result != null) {
                    return result;
                }
            }
        }

        return null;
    }


    // computes egress door from a point and full door length
    public static SearchResult findDoor (MerlinData md,
                                         IEgressOccupiable room,
                                         LineSeg3D edge,
                                         double edget,
                                         String name,
                                         boolean forceAsExit,
                                         double doorMinZSep,
                                         double doorWidth,
                                         double minDoorFullLen,
                                         double maxDoorFullLen,
                                         double maxEdgeAngle,
                                         boolean ignoreVisibility) {
        //
        boolean fullDoor = minDoorFullLen == 0;

        // A minimum full door length of zero marks a request for a full door, which may fall back
        // to an exit door on this edge alone.
        EgressDoor ret = null;
        // A forced exit skips the search for a room across the edge.
        if (!forceAsExit) {
            ret = findBoundaryDoor(md, name, room, edge, edget,
                                   doorMinZSep, doorWidth, minDoorFullLen,
                                   maxDoorFullLen, maxEdgeAngle, ignoreVisibility);
        }

        if (ret == null && fullDoor) {
            // The span starts at edget and runs for doorWidth along the edge. Example: width 1 on
            // an edge of length 5 spans edget to edget + 0.2.
            double w = doorWidth / edge.length();
            double tmin = edget;
            double tmax = edget + w;
            double[] edgeSegT = Geometry.getEdgeSegment(edge, tmin, tmax,
                                                        0, 1, doorMinZSep, true);

            StrutUtil.StrutParam sparam = StrutUtil.toStrutParam(edge, edgeSegT);
            // Create the new door
            if (sparam != null) {
                // The fallback door sits on one edge for both sides and has no second room, so it
                // is an exit.
                ret = new EgressDoor(name, forceAsExit, room, null, edge, edge,
                                     sparam.midt, sparam.width);
            }
        }

        return ret != null ? new SearchResult(false, ret) : null;
    }

    /**
     * returns the nearest potential door edge of the room and the
     * location on it, or null if there is none
     */

    public static Object[] getPotentialDoorLoc (IEgressOccupiable room,
                                                Point3d p,
                                                double thresh,
                                                double maxAngle) {
        // Only this room's edges are searched; the first value in the DoorDist order is the
        // nearest edge.
        Collection<DoorLoc> locs =
                getPotentialDoorLocs(Arrays.asList(new IEgressOccupiable[] {room}), p, thresh, maxAngle).values();
        // Returns the edge and its parameter, as a Double, in a two-element array.
        return locs.isEmpty() ? null :
                new Object[] {locs.iterator().next().edge, locs.iterator().next().edget};
    }

    /**
     * Returns a map whose comparator never reports equality, so entries with equal keys are all
     * kept. Each later duplicate sorts ahead of earlier ones, and lookups by key can't find
     * entries, so the map is only useful for ordered iteration.
     */
    private static <T> TreeMap<Double, T> newUniqueAllowedMap() {
        return new TreeMap<Double, T>(new Comparator<Double>() {
            public int compare(Double o1, Double o2) {
                int compare = Double.compare(o1, o2);
                // never report equality so equal keys are all kept
                return compare == 0 ? -1 : compare;
            }
        });
    }

    /**
     * Gathers, for every non-degenerate, near-horizontal boundary edge of the given rooms, the
     * point on the edge nearest p; an edge is kept only if that point lies closer than thresh. The
     * map is ordered by DoorDist: nearest first, then longer edges, then direction.
     */
    public static TreeMap<DoorDist, DoorLoc>
    getPotentialDoorLocs (Collection<? extends IEgressOccupiable> rooms,
                          Point3d p,
                          double thresh,
                          double maxAngle) {
        TreeMap<DoorDist, DoorLoc> po = new TreeMap<DoorDist, DoorLoc>();
        //
        // gather candidate edges
        //
        for (IEgressOccupiable room : rooms) {
            for (LineSeg3D edge : room.getBoundary()) {
                // Zero-length edges have no direction and can't hold a door.
                if (edge.p1.epsilonEquals(edge.p2, 1e-6)) {
                    continue;
                }
                Vector3d dir = edge.getDir();
                // Edges tilted from the horizontal door plane by more than maxAngle are skipped,
                // so steep or vertical edges never hold doors.
                if (theUtil.gt(Util3D.angleWithPlane(s_doorPlane, dir, 1e-6), maxAngle, 1e-6)) {
                    continue;
                }
                // Parameter of p's projection on the edge's line; clampTIfValid yields NaN when it
                // can't be brought into [0,1] within 1e-6, and that edge is then skipped.
                double edget =
                        Util.clampTIfValid(Inter3D.nearestTOnLine(edge.p1, dir, p),
                                           0, 1, 1e-6);
                if (Double.isNaN(edget)) {
                    continue;
                }
                Point3d ep = Util3D.linePoint(edge.p1, dir, edget);
                double dist = ep.distance(p);
                // The comparison is strict, so an edge exactly thresh away is left out.
                if (dist < thresh) {
                    po.put(new DoorDist(dist, edge), new DoorLoc(room, edge, edget));
                }
            }
        }
        return po;
    }


    /**
     * Looks for a door inside one room, spanning two of its parallel boundary edges that lie close
     * together around the point. The first pair that passes every test gives a door whose sides
     * are the two cross lines between the edges, with both room slots set to the room.
     */
    public static EgressDoor findInternalDoor (String name,
                                               IEgressOccupiable room,
                                               Point3d point,
                                               double doorMinPointSep,
                                               double doorWidth,
                                               double minDoorLen,
                                               double maxDoorLen) {
        //
        double thresh = maxDoorLen * maxDoorLen + doorWidth * doorWidth;
        // thresh compares squared distances: maxDoorLen squared plus doorWidth squared. Example: 3
        // and 1 give 10, so edges up to about 3.16 from the point count. A point outside the
        // room's walkable area ends the search.
        if (!room.isWalkable(point)) {
            return null;
        }

        List<LineSeg3D> edges =
                new ArrayList<LineSeg3D>(new FilteredCollection(room.getBoundary(),
                                                                LineSeg3D.class));
        // Each unordered pair of boundary edges is visited once, so only one ordering of each pair
        // is tested.
        for (int index = 0; index < edges.size(); index++) {
            LineSeg3D e1 = edges.get(index);
            double msq = Inter3D.nearestPointOnLineSeg(e1.p1,
                                                       e1.p2, point).distanceSquared(point);
            if (!theUtil.gt(msq, thresh, 1e-6)) {
                Vector3d e1d = e1.getDir();
                Vector3d e1dN = Util3D.normalize(e1d);
                for (int i2 = index + 1; i2 < edges.size(); i2++) {
                    LineSeg3D e2 = edges.get(i2);
                    msq = Inter3D.nearestPointOnLineSeg(e2.p1, e2.p2,
                                                        point).distanceSquared(point);
                    if (theUtil.gt(msq, thresh, 1e-6)) {
                        continue;
                    }
                    if (!Util3D.areParallel(e1d, e2.getDir(), 1e-6)) {
                        continue;
                    }
                    // The cross product of the vector between the edges' start points with e1's
                    // unit direction must point along the door plane's normal, so e2 must lie on
                    // one particular side of e1.
                    Vector3d planarTo = Util3D.vectorN(e2.p1, e1.p1);
                    planarTo.cross(planarTo, e1dN);
                    if (!Util3D.pointSameDir(planarTo, s_doorPlane.getNormal(),
                                             1e-6)) {
                        continue;
                    }
                    // make sure that they're within door width of eachother
                    double d = Inter3D.nearestPointOnLine(e1.p1,
                                                          e1d, e2.p1).distance(e2.p1);
                    // The gap between the edges, measured from e2's first point to e1's line, must
                    // lie between the minimum point separation and the door width.
                    if (!Util.checkRange(doorMinPointSep, doorWidth, d,
                                         1e-6)) {
                        continue;
                    }
                    // Projects e2's endpoints onto e1 and sorts the two parameters; the pair is
                    // dropped unless this range overlaps e1's (0,1) range by more than 1e-6.
                    double t1 = Inter3D.nearestTOnLineSeg(e1.p1, e1.p2, e2.p1);
                    double t2 = Inter3D.nearestTOnLineSeg(e1.p1, e1.p2, e2.p2);
                    double[] ts = Util.rectify(new double[] {t1, t2});
                    if (theUtil.ge(ts[0], 1, 1e-6) || theUtil.le0(ts[1], 1e-6)) {
                        continue;
                    }
                    // b1 and b2 bound the overlap on e1, and ct1 and ct2 are the matching nearest
                    // points on e2; the four form the candidate door area.
                    Point3d b1 = e1.get(ts[0]);
                    Point3d b2 = e1.get(ts[1]);
                    Point3d ct1 = Inter3D.nearestPointOnLineSeg(e2.p1, e2.p2, b1);
                    Point3d ct2 = Inter3D.nearestPointOnLineSeg(e2.p1, e2.p2, b2);
                    // The overlap length b1 to b2 must lie within the door length range, the point
                    // must fall inside the quad b1, ct1, ct2, b2, and neither cross line may cut
                    // another boundary edge.
                    if (Util.checkRange(minDoorLen, maxDoorLen, b1.distance(b2),
                                        1e-6)) {
                        //
                        // determine if door makes sense in context of all edges
                        //
                        if (!Inter3D.pointInPoly(1e-6, point,
                                                 new Point3d[] {b1, ct1, ct2, b2})) {
                            continue;
                        }
                        if (linesIntersectBoundary(room, b1, ct1, b2, ct2, e1, e2)) {
                            continue;
                        }
                        //
                        LineSeg3D a1 = new LineSeg3D(b1, ct1);
                        LineSeg3D a2 = new LineSeg3D(b2, ct2);
                        Point3d mp = Util3D.getMidPoint(b1, ct1);
                        // The cross lines become the attached edges, with the door in their middle
                        // (tloc 0.5) and the gap between the edges as its width.
                        return new EgressDoor(name, false, room, room, a1, a2,
                                              0.5f, b1.distance(ct1));
                    }
                }
            }
        }
        return null;
    }

    /**
     * Reports whether either cross line, b1 to ct1 or b2 to ct2, passes through some room boundary
     * edge.
     */
    private static boolean linesIntersectBoundary (IEgressOccupiable room,
                                                   Point3d b1,
                                                   Point3d ct1,
                                                   Point3d b2,
                                                   Point3d ct2,
                                                   LineSeg3D... excludedEdges) {
        for (LineSeg3D e : room.getBoundary()) {
            for (LineSeg3D ee : excludedEdges) {
                if (e.equals(ee)) {
                    continue;
                }
            }
            // A crossing counts only if both returned parameters lie strictly inside (0,1) by more
            // than 1e-6, so lines that merely meet an edge at an endpoint are allowed.
            double[] ret =
                    Inter3D.lineSegLineSegIntersection(e.p1, e.p2, b1, ct1,
                                                       1e-6);
            if (ret != null && !theUtil.eq0(ret[0], 1e-6) &&
                    !theUtil.eq(ret[0], 1, 1e-6) &&
                    ret[1] > 1e-6 && ret[1] < 0.999999) {
                return true;
            }
            ret = Inter3D.lineSegLineSegIntersection(e.p1, e.p2, b2, ct2,
                                                     1e-6);
            if (ret != null && !theUtil.eq0(ret[0], 1e-6) &&
                    !theUtil.eq(ret[0], 1, 1e-6) &&
                    ret[1] > 1e-6 && ret[1] < 0.999999) {
                return true;
            }
        }
        return false;
    }



    /**
     * Builds candidate doors from a room edge at edget across to edges of nearby rooms (the same
     * room included), then returns the shortest one that overlaps neither connected room, or null.
     */
    public static EgressDoor findBoundaryDoor
            (MerlinData egressComplex, String name, IEgressOccupiable room,
             LineSeg3D roomEdge, double edget,
             double doorMinPointSep, double doorWidth,
             double minDoorFullLen, double maxDoorFullLen,
             double maxEdgeAngle, boolean visibleOnly) {

        // Without a domain there are no rooms to search.
        if (egressComplex == null) {
            return null;
        }

        // edge direction
        final Vector3d dir = roomEdge.getDirN();

        // The reach box is centred on the point at edget on the room edge.
        final Point3d p = Util3D.linesegPoint(roomEdge.p1, roomEdge.p2, edget);
        // rooms within reach across the edge
        final Collection<IEgressOccupiable> rooms =
                findTouchingRooms(egressComplex, p, roomEdge,
                                  maxDoorFullLen, visibleOnly);

        // candidate doors ordered by length
        final TreeMap<Double, EgressDoor> m = newUniqueAllowedMap();

        for (IEgressOccupiable room2 : rooms) {
            for (LineSeg3D edge2 : room2.getBoundary()) {
                // Any edge qualifies except the very edge being started from.
                if (room != room2 || !edgesEqual(roomEdge, edge2)) {
                    if (Util3D.lineAngle(dir, edge2.getDirN()) > maxEdgeAngle) {
                        continue;
                    }
                    // An edge qualifies if its start point lies on the room edge's line (zero
                    // cross product), or if it lies off the normal side and doesn't run the same
                    // way as the room edge.
                    Vector3d testPlanar23 = Util3D.vectorN(edge2.p1, roomEdge.p1);
                    testPlanar23.cross(testPlanar23, dir);
                    if (Util3D.isVecZero(testPlanar23) ||
                            !Util3D.pointSameDir(testPlanar23,
                                                 s_doorPlane.getNormal(),
                                                 1e-6) &&
                                    !Util3D.pointSameDir(dir, edge2.getDir(), 1e-6)) {
                        //
                        double len = doorWidth / roomEdge.length();
                        // The request spans doorWidth along the room edge from edget; StrutUtil
                        // fits it between the two edges and honours doorMinPointSep, or gives
                        // null.
                        StrutUtil.StrutParam sparam =
                                StrutUtil.calcStrutParam(roomEdge, edge2, edget, edget + len,
                                                         doorMinPointSep, true);
                        if (sparam == null) {
                            continue;
                        }
                        Point3d[] bound =
                                StrutUtil.calcStrutBoundary(roomEdge, edge2,
                                                            sparam.midt, sparam.width);
                        // if no boundary can be built, it isnt a valid door
                        if (bound == null) {
                            continue;
                        }
                        // Thin doors get length 0 and skip the length check; thick doors use the
                        // longer of their two cross sides, which must fall within the min and max
                        // full length.
                        double ml = 0;
                        if (bound.length == 4) {
                            double ml1 = bound[0].distance(bound[3]);
                            double ml2 = bound[1].distance(bound[2]);
                            boolean fail = !Util.checkRange(minDoorFullLen,
                                                            maxDoorFullLen, ml = Math.max(ml1, ml2), 1e-6);
                            if (fail) {
                                // reject door on length criteria
                                continue;
                            }
                        }
                        // Keyed by length so iteration tries the shortest door first; the
                        // unique-allowed map keeps doors of equal length, such as several thin
                        // doors at 0.
                        m.put(ml, new EgressDoor(name, false, room, room2,
                                                 roomEdge, edge2, sparam.midt,
                                                 sparam.width));
                    }
                }
            }
        }
        // The shortest candidate that overlaps no connected room wins.
        for (EgressDoor d : m.values()) {
            if (!doorOverlapsRooms(d)) {
                return d;
            }
        }
        return null;
    }


    private static EgressDoor findBoundaryDoor (IEgressOccupiable room,
                                                LineSeg3D roomEdge, double edget,
                                                IEgressOccupiable room2,
                                                LineSeg3D room2Edge, double room2EdgeT,
                                                String name, double maxEdgeAngle) {
        // Converts the point at room2EdgeT on room2Edge into a parameter on roomEdge, so both ends
        // of the door are expressed on the first edge.
        Point3d p0 = roomEdge.get(edget);
        double edget2 = StrutUtil.getCorrespondingT(room2Edge, roomEdge,
                                                    room2Edge.get(room2EdgeT));
        // NaN means the point has no matching location on roomEdge.
        if (Double.isNaN(edget2)) {
            return null;
        }
        return findBoundaryDoor(room, roomEdge, edget, edget2, room2,
                                room2Edge, name, maxEdgeAngle);
    }



    /**
     * Builds a door from edge1 between parameters edget1 and edget2, placed against edge2, or
     * returns null if the edges diverge too much, can't hold a strut, or the door would overlap a
     * connected room.
     */
    private static EgressDoor findBoundaryDoor (IEgressOccupiable room1,
                                                LineSeg3D edge1,
                                                double edget1,
                                                double edget2,
                                                IEgressOccupiable room2,
                                                LineSeg3D edge2,
                                                String name, double maxEdgeAngle) {

        // fast exclusions
        if (Util3D.lineAngle(edge1.getDirN(), edge2.getDirN()) > maxEdgeAngle) {
            return null;
        }

        // determine if these points can fit
        StrutUtil.StrutParam sparam =
                StrutUtil.calcStrutParam(edge1, edge2, edget1, edget2, 0, false);

        // No fit between the edges means no door.
        if (sparam == null) {
            return null;
        }
        Point3d[] bound = StrutUtil.calcStrutBoundary(edge1, edge2, sparam.midt,
                                                      sparam.width);
        if (bound == null) {
            return null;
        }
        // A door whose two sides are the same edge of the same room has no second room, which
        // makes it an exit.
        if (room1 == room2 && edgesEqual(edge1, edge2)) {
            room2 = null;
        }

        // Rooms are set before the overlap test because doorOverlapsRooms checks against these
        // rooms.
        EgressDoor ed = new EgressDoor(name, false, room1, room2, edge1, edge2,
                                       sparam.midt,
                                       sparam.width);

        // find rooms that door overlaps
        return doorOverlapsRooms(ed) ? null : ed;
    }


    /**
     * Side 1's room is tested first; side 2's room is tested only if it is a different room, which
     * avoids testing one room twice.
     */
    private static boolean doorOverlapsRooms (EgressDoor door) {
        if (doorOverlapsRoom(door, door.d_comp1)) {
            return true; // cancel, door overlaps a room
        }
        if (door.d_comp2 != door.d_comp1 &&
                doorOverlapsRoom(door, door.d_comp2)) {
            return true; // cancel, door overlaps a room
        }
        return false;
    }

    @SuppressWarnings({"unchecked"})
    private static boolean doorOverlapsRoom (EgressDoor door, IEgressOccupiable room) {
        if (room == null) {
            return false;
        }
        // A door shape without faces (a thin door, which has only an edge) can't overlap a room's
        // area.
        Model m = door.getShape();
        if (m.getFaces().isEmpty()) {
            return false;
        }
        // Clones are used so tagging faces and merging doesn't change the cached shape or the
        // room's geometry.
        m = (Model) m.clone();
        // One shared group array tags every door face with Integer.MAX_VALUE so door faces can be
        // told apart after the merge.
        int[] group = {Integer.MAX_VALUE};
        //
        for (Face f : (Collection<Face>) (Collection) m.getFaces()) {
            f.groups = group;
        }
        // union, test
        Model rm = (Model) room.getGeometry().clone();
        // After the union, any face that still carries the door tag together with another group
        // lies both in the door and in the room, which counts as an overlap.
        rm.merge(m);
        //
        for (Face f : (Collection<Face>) (Collection) rm.getFaces()) {
            if (f.partOfGroup(Integer.MAX_VALUE)) {
                if (f.groups.length > 1) {
                    return true; // cancel, door overlaps a room
                }
            }
        }
        return false;
    }





    /**
     * Finds rooms whose geometry falls in a thin box centred on the point that reaches
     * maxDoorFullLen to both sides across the edge, in the horizontal plane.
     */
    @SuppressWarnings({"unchecked"})
    private static Collection<IEgressOccupiable> findTouchingRooms
            (final MerlinData md, final Point3d point, LineSeg3D edge,
             double maxDoorFullLen, boolean ignoreVisibility) {
        // collect rooms in a box reaching perpendicular to the edge on both sides of the point
        final Set<IEgressOccupiable> possibleRooms =
                new LinkedIdentityHashSet();
        // Crossing the edge's direction with the door plane's normal gives the horizontal
        // direction across the edge. Example: an edge along x gives (1,0,0) × (0,0,1) = (0,-1,0).
        final Vector3d p12Cross = edge.getDirN();
        final Vector3d crossing = Util3D.cross(p12Cross, s_doorPlane.getNormal());
        crossing.normalize();
        Vector3d range = Util3D.scale(crossing,
                                      maxDoorFullLen + 1e-6);
        // Example: point (0,0,0) with reach 2 along (0,-1,0) gives corners (0,2,0) and (0,-2,0).
        Point3d bl121 = Util3D.sub(point, range);
        Point3d tr121 = Util3D.add(point, range);
        // Corners are reordered into minimum and maximum, so the example becomes (0,-2,0) to
        // (0,2,0).
        Rectifier.rectify(bl121, tr121);
        // Padding each axis by 1e-3 gives the box thickness along the edge and in height;
        // otherwise it would be flat in those directions. The example ends as
        // (-0.001,-2.001,-0.001) to (0.001,2.001,0.001).
        bl121.x -= 1e-3;
        tr121.x += 1e-3;
        bl121.y -= 1e-3;
        tr121.y += 1e-3;
        bl121.z -= 1e-3;
        tr121.z += 1e-3;

        // construct search geometry around box bounded by points
        AABox aabb = new AABox(bl121, tr121);
        BoxRTreeTest srt = new BoxRTreeTest(new Box3d(aabb));

        // test all
        md.geomLocation.getLocator().find
                (new GeomLocator.GeomFinder
                        (srt,
                         new GeomLocator.GeomSearchResult() {

                             public boolean boundsWereHit (SearchGeom previous) {
                                 // Only room-type sources that the domain reports as visible are
                                 // collected, whatever the ignoreVisibility flag is. Returning
                                 // true keeps the search going so every room in the box is
                                 // gathered.
                                 if (previous.getSource() instanceof
                                         IEgressOccupiable &&
                                         md.isVisible(previous.getSource())) {
                                     possibleRooms.add((IEgressOccupiable)
                                             previous.getSource());
                                 }
                                 return true;
                             }

                             public boolean wasGeomFound() {
                                 // The search counts as successful when at least one room was
                                 // collected.
                                 return !possibleRooms.isEmpty();
                             }
                         }),
                 ignoreVisibility);
        return possibleRooms;
    }

    public Point3d[] getBoundary() {
        // Recomputed on every call from the edges, tloc and width; it has two points for a thin
        // door and four for a thick one, and callers guard against null.
        return StrutUtil.calcStrutBoundary(d_attachedEdge1, d_attachedEdge2,
                                           d_tloc, d_width);
    }

    public Model getShape() {
        // Built once and reused until invalidateShapeCache clears it.
        if (d_shape == null) {
            d_shape = getShape(getBoundary());
        }
        return d_shape;
    }

    private Model getShape(Point3d[] bounds) {
        //
        Model m = new Model();
        // A thin door is a single edge in group 1 with no faces, which is why doorOverlapsRoom
        // treats it as never overlapping.
        if (bounds.length == 2) {
            m.addEdges(1, Arrays.asList(
                    new LineSeg3D(bounds[0], bounds[1])));
        } else {
            Plane3d base = new Plane3d(new Point3d[] {bounds[0], bounds[1], bounds[2]});
            // If the fourth point lies more than 1e-6 off the plane of the first three, the quad
            // is split into triangles (0,1,2) and (0,2,3).
            if (base.distance(bounds[3]) > 1e-6) {
                // non-planar: two triangles
                m.addFace(0, base,
                          new ConvexPoly(bounds[0], bounds[1],
                                         bounds[2]).getWorldBoundary(0));
                ConvexPoly top = new ConvexPoly(bounds[0], bounds[2], bounds[3]);
                m.addFace(0, top.getPlane(), top.getWorldBoundary(0));
            } else {
                // planar: single face
                ConvexPoly bottom = new ConvexPoly(bounds);
                m.addFace(0, base, bottom.getWorldBoundary(0));
            }

            // The two cross sides, 1 to 2 and 3 to 0, are added as group-1 edges; sides 0 to 1 and
            // 2 to 3 lie on the attached room edges.
            m.addEdges(1,
                       Arrays.asList(new LineSeg3D(bounds[1], bounds[2]),
                                     new LineSeg3D(bounds[3], bounds[0])));

        }
        return m;
    }

    public AABox getBoundingBox() {
        // Like the search box, this comes from the cached shape.
        return getShape().getBoundingBox();
    }


    public Collection<? extends IGeom> getDisplayGeom(GeomMeta metaProto) {
        final Point3d[] bounds = getBoundary();
        // A missing boundary is reported on standard error and nothing is drawn.
        if (bounds == null) {
            System.err.println("[EgressDoor.getDisplayGeom()] getBoundary() is null");
            return Collections.emptyList();
        }
        Meta meta = metaProto.get(isVisible(), getColor());
        // Exit status takes priority over thin or thick in the display type.
        if (bounds.length == 2) {
            Integer type = isExit() ? EgressMeta.TYPE_EXIT_DOOR : EgressMeta.TYPE_THIN_DOOR;
            PolyLine3d polyline3d = new PolyLine3d(bounds[0], bounds[1]);
            polyline3d.setMeta(meta.set(EgressMeta.TYPE, type));
            return Arrays.asList(polyline3d);
        } else {
            Integer type = isExit() ? EgressMeta.TYPE_EXIT_DOOR : EgressMeta.TYPE_THICK_DOOR;
            Meta doorMeta = meta.set(EgressMeta.TYPE, type);

            List<IGeom> geoms = new ArrayList<IGeom>(4);

            // bottom
            ConvexPoly bottom = new ConvexPoly(bounds);
            // The bottom polygon always uses all four points; when the fourth point lies above or
            // below that polygon's plane, a second triangle (0,2,3) is drawn as the top.
            bottom.setMeta(doorMeta);
            geoms.add(bottom);

            // top
            double len = bottom.getPlane().distance(bounds[3]);
            if (len > 1e-6) {
                ConvexPoly top = new ConvexPoly(bounds[0], bounds[2], bounds[3]);
                top.setMeta(doorMeta);
                geoms.add(top);
            }

            // The cross sides are drawn as separate polylines tagged as boundaries.
            PolyLine3d pl1 = new PolyLine3d(bounds[1], bounds[2]);
            PolyLine3d pl2 = new PolyLine3d(bounds[3], bounds[0]);
            Meta boundaryRP = meta.set(EgressMeta.TYPE,
                                       EgressMeta.TYPE_BOUNDARY);
            pl1.setMeta(boundaryRP);
            pl2.setMeta(boundaryRP);
            geoms.add(pl1);
            geoms.add(pl2);


            return geoms;
        }
    }


    /**
     * Gives the door as one 2D polyline in a plane through its centre line; the argument is not
     * used.
     */
    public Collection<? extends IPlanarGeom> getInfernoGeom(double sextempMaxXform) {
        //
        Point3d[] b = getBoundary();
        // A thick door collapses to the line between the midpoints of its two cross sides.
        if (b.length == 4) {
            b = new Point3d[] {Util3D.getMidPoint(b[1], b[2]),
                               Util3D.getMidPoint(b[3], b[0])};

        }

        Vector3d baseDir = Util3D.vector(b[0], b[1]);

        // baseDir × (z × baseDir) gives a normal for the plane that holds the door line and the
        // horizontal direction across it. Example: baseDir (1,0,0) gives z × baseDir = (0,1,0),
        // then (1,0,0) × (0,1,0) = (0,0,1), a horizontal plane.
        Vector3d nrm = Util3D.cross(baseDir, Util3D.cross(s_zDir,
                                                          baseDir));
        nrm.normalize();
        Plane3d p = new Plane3d(nrm, b[0]);
        Path2D.Double path = ShapeUtil.toPath(Geometry.getWorldToLocalXform(p), b);

        PlanarGeom planarGeom = new PolyLine2d(path);
        planarGeom.setPlane(p);
        return Arrays.asList(planarGeom);
    }

    /**
     * Gives the floor area of a thick door that counts toward the given room, as a new unnamed
     * room model, or null for a thin door or when a face can't be added.
     */
    public merlin.data.EgressRoom getExtraGeom
            (IEgressOccupiable wall) {

        Point3d[] bounds = getBoundary();
        if (bounds.length == 2) {
            return null;
        }
        assert wall == d_comp1 || wall == d_comp2;
        // A door between two different rooms is split along the line joining the midpoints of its
        // cross sides, and each room gets the half on its own side; a single-room door gives the
        // whole area.
        if (d_comp1 != d_comp2) {
            //
            // split the door at its middle, keep the half on this room's side
            //
            Point3d b1 = Util3D.getMidPoint(bounds[1], bounds[2]);
            Point3d b2 = Util3D.getMidPoint(bounds[3], bounds[0]);
            if (wall == d_comp1) {
                // Side 1's half keeps bounds[0] and bounds[1] and ends at the midpoints; side 2's
                // half starts from the midpoints and keeps bounds[2] and bounds[3].
                bounds = new Point3d[] {bounds[0], bounds[1], b1, b2};
            } else {
                bounds = new Point3d[] {b2, b1, bounds[2], bounds[3]};
            }
        }
        // defer to ConvexPoly geometry creation
        double len = new Plane3d(new Point3d[] {bounds[0], bounds[1], bounds[2]}).distance(bounds[3]);
        // Same planar test as getShape: within 1e-6 the area is one face, otherwise two triangles.
        Model dgm = new Model();
        if (len < 1e-6) {
            ConvexPoly bp = new ConvexPoly(bounds);
            if (!dgm.addFace(0, bp.getPlane(), bp.getWorldBoundary(0))) {
                return null;
            }
        } else {
            ConvexPoly bp = new ConvexPoly(bounds[0], bounds[1], bounds[2]);
            if (!dgm.addFace(0, bp.getPlane(), bp.getWorldBoundary(0))) {
                return null;
            }
            bp = new ConvexPoly(bounds[0], bounds[2], bounds[3]);
            if (!dgm.addFace(0, bp.getPlane(), bp.getWorldBoundary(0))) {
                return null;
            }
        }

        // The cross sides of the chosen area are added as group-1 edges.
        dgm.addEdges(1,
                     Arrays.asList(new LineSeg3D(bounds[0], bounds[3]),
                                   new LineSeg3D(bounds[1], bounds[2])));

        return new merlin.data.EgressRoom("", dgm);

    }

    public Collection<? extends IEgressComp> addBoundary(Point3d p1, Point3d p2,
                                                         double handleRadius) {
        // Adding a boundary has no effect on a door; the door itself is returned.
        return Arrays.asList(new EgressDoor[] {this});
    }

    public <T> void setProperty (Object prop, T val) {
        // WIDTH goes through setWidth, with its checks and fitting, and is then still passed on to
        // the base class.
        if (prop == WIDTH) {
            setWidth((Double) val);
        }
        super.setProperty(prop, val);
    }

    public Object getProperty (Object prop) {
        // VALID is computed on each call rather than stored.
        if (prop == MerlinData.VALID) {
            return isValid();
        } else if (prop == WIDTH) {
            return getWidth();
        } else {
            return super.getProperty(prop);
        }
    }

    public Set<Object> getPropTypes (boolean fast) {
        return PROP_TYPES;
    }


    /**
     * One room handle per side, with the second only for thick doors, and two end-point handles
     * for each connected side, again with side 2 only for thick doors: at most six.
     */
    public Collection<? extends IHandle> generateManipHandles() {

        List<IHandle> ret = new ArrayList<IHandle>(6);
        boolean thin = isThin();
        // room 1 handle
        ret.add(new RoomHandle(true));
        // room 2 handle
        if (!thin) {
            ret.add(new RoomHandle(false));
        }
        // edge 1 tloc handles
        if (d_comp1 != null) {
            ret.add(new EdgeLocHandle(true, true));
            ret.add(new EdgeLocHandle(true, false));
        }
        // edge 2 tloc handles
        if (d_comp2 != null && !thin) {
            ret.add(new EdgeLocHandle(false, true));
            ret.add(new EdgeLocHandle(false, false));
        }
        return ret;
    }

    /**
     * The unchecked cast to a type parameter lets any Throwable, checked ones included, escape
     * without being declared; the method never returns normally.
     */
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyRethrow (Throwable thrown) throws T {
        throw (T) thrown;
    }

    /* moves one side of the door onto another room edge */
    private class RoomHandle extends Handle {

        /**
         * True when this handle moves side 1, false for side 2.
         */
        private final boolean d_edge1;

        public RoomHandle(boolean edge1) {
            d_edge1 = edge1;
        }

        public boolean equals (Object obj) {
            if (!(obj instanceof RoomHandle)) {
                return false;
            }
            RoomHandle other = (RoomHandle) obj;
            return super.equals(obj) && d_edge1 == other.d_edge1;
        }

        public Point3d getLocation() {
            // The handle sits at the middle of its side; a thin door has only one side, so both
            // handles resolve to it.
            Point3d[] b = EgressDoor.this.getBoundary();
            // edge 1, or a thin door
            if (d_edge1 || b.length == 2) {
                return Util3D.getMidPoint(b[0], b[1]);
            } else {
                assert b.length >= 4;
                return Util3D.getMidPoint(b[2], b[3]);
            }
        }

        /**
         * Each drag step is computed from d_tempDoor, the state at start, not from the door as
         * changed by earlier steps; the result is written into this door.
         */
        public boolean modifyHandleLocation(final Vector3d dragDir,
                                            final Point3d pointOnLine,
                                            final Point3d newHandleLoc) {

            // the opposite side of the door stays put while this side
            // moves to the room edge under the new handle location
            Point3d[] dbounds = d_tempDoor.getBoundary();
            LineSeg3D edge1;
            LineSeg3D edge2;
            IEgressOccupiable r1;
            IEgressOccupiable r2;
            if (d_edge1) {
                edge1 = d_tempDoor.d_attachedEdge1;
                edge2 = d_tempDoor.d_attachedEdge2;
                r1 = d_tempDoor.d_comp1;
                r2 = d_tempDoor.d_comp2;
            } else {
                edge1 = d_tempDoor.d_attachedEdge2;
                edge2 = d_tempDoor.d_attachedEdge1;
                r1 = d_tempDoor.d_comp2;
                r2 = d_tempDoor.d_comp1;
            }
            // Indices of the fixed side. Dragging side 1 keeps bounds[2] and bounds[3], and
            // dragging side 2 keeps bounds[0] and bounds[1] (4 % 4 and 5 % 4). On a thin door, % 2
            // maps both cases to bounds[0] and bounds[1].
            int offset = d_edge1 ? 0 : 2;
            Point3d stick = dbounds[(offset + 2) % dbounds.length];
            Point3d end = dbounds[(offset + 3) % dbounds.length];

            // get surrounding room edges
            double angle = DEF_MAX_EDGE_ANGLE.getValue(SI.RADIAN);
            // Candidate room edges near the new handle location; the visibility flag is passed as
            // false here, unlike the other door searches in this class.
            Collection<DoorLoc> locs =
                    findDoorLocs(EgressDoor.this.getDomain(), newHandleLoc,
                                 1e-6, false, angle);

            // compare proximate edges
            EgressDoor newDoor = null;
            if (!locs.isEmpty()) {
                for (DoorLoc loc : locs) {
                    // get door T values on the fixed edge
                    double t1 = Inter3D.nearestTOnLine(edge2.p1, edge2.getDir(), stick);
                    // The fixed side's end points become parameters on its edge, and the search
                    // builds a door from that edge toward each candidate edge, keeping the first
                    // that succeeds.
                    double t2 = Inter3D.nearestTOnLine(edge2.p1, edge2.getDir(), end);
                    //
                    newDoor = findBoundaryDoor(r2, edge2, t1, t2, loc.room, loc.edge,
                                               EgressDoor.this.getName(), angle);
                    if (newDoor != null) {
                        break;
                    }
                }
            }
            if (newDoor == null) {
                return false;
            }
            // The search puts the fixed edge on side 1; when side 1 is the one being dragged, the
            // door is reversed so side 1 stays side 1.
            if (d_edge1) {
                newDoor = reverseDoor(newDoor);
            }
            if (newDoor == null || newDoor.getBoundary() == null) {
                return false;
            }
            // accept change
            EgressDoor.this.imprintFrom(newDoor);
            return true;
        }
    }

    /**
     * Moves one end point of one side along its edge while keeping the door's width; a thin door
     * is rebuilt on an extended edge, and a thick door is rebuilt against the other edge trimmed
     * to this one's extent.
     */
    private class EdgeLocHandle extends Handle {
        private final boolean d_edge1;
        private final boolean d_point1;

        public EdgeLocHandle(final boolean edge1,
                             final boolean point1) {
            d_edge1 = edge1;
            d_point1 = point1;
        }

        public boolean equals (Object obj) {
            if (!(obj instanceof EdgeLocHandle)) {
                return false;
            }
            EdgeLocHandle other = (EdgeLocHandle) obj;
            return super.equals(obj) && d_edge1 == other.d_edge1 &&
                    d_point1 == other.d_point1;
        }

        public Point3d getLocation() {
            // Point 1 of a side is its first boundary point and point 2 its second; a thin door
            // has only bounds[0] and bounds[1].
            Point3d[] b = EgressDoor.this.getBoundary();
            if (d_edge1 || b.length == 2) {
                return d_point1 ? b[0] : b[1];
            } else {
                assert b.length >= 4;
                return d_point1 ? b[2] : b[3];
            }
        }

        public boolean modifyHandleLocation(final Vector3d dragDir,
                                            final Point3d pointOnLine,
                                            final Point3d newHandleLoc) {
            // a is the edge being edited and als is the other side's edge.
            LineSeg3D a = null;
            LineSeg3D als = null;
            if (d_edge1) {
                a = d_tempDoor.d_attachedEdge1;
                als = d_tempDoor.d_attachedEdge2;
            } else {
                a = d_tempDoor.d_attachedEdge2;
                als = d_tempDoor.d_attachedEdge1;
            }
            // project the new handle location onto the edge
            Point3d np = new Point3d(newHandleLoc);
            // Moves np to the point on edge a closest to the drag line through pointOnLine; if no
            // such point is found, the drag is refused.
            boolean ZfloorableSpace = Inter3D.lineLineProximity(np, null,
                                                                a.p1, a.getDir(),
                                                                pointOnLine,
                                                                dragDir);
            if (!ZfloorableSpace) {
                return false;
            }

            // handle thin door
            if (d_tempDoor.getBoundary().length == 2) {
                // extend the edge to cover the other edge
                /////////////////////////////////////////////////
                double alst1 = Util3D.tOnLineSeg(a.p1, a.p2, als.p1);
                // Widens a's parameter range from [0,1] to also cover the other edge's endpoints.
                // Example: parameters -0.5 and 1.2 give a working segment from a.get(-0.5) to
                // a.get(1.2).
                double alst2 = Util3D.tOnLineSeg(a.p1, a.p2, als.p2);
                double mint = 0;
                double maxt = 1;
                for (double t : new double[] {alst1, alst2}) {
                    if (t > maxt) {
                        maxt = t;
                    } else if (t < mint) {
                        mint = t;
                    }
                }
                LineSeg3D unit = new LineSeg3D(a.get(mint),
                                               a.get(maxt));
                /////////////////////////////////////////////////
                // cast a temp line
                double staticT = Inter3D.nearestTOnLine(unit.p1, unit.getDir(), np);
                // For a thin door, the dragged point 1 stays put and the door extends forward by
                // its width; point 2 extends backward. Example: width 1 on a working edge of
                // length 4 at staticT 0.3 gives 0.3 to 0.55 for point 1.
                double sign = d_point1 ? 1 : -1;
                double[] tPair = new double[] {
                        staticT,
                        staticT + d_tempDoor.d_width / unit.length() * sign
                };
                // If the span can't be placed on the working edge, the drag is refused.
                tPair = Geometry.getEdgeSegment(unit, tPair[0], tPair[1],
                                                0, 1, 0, true);
                if (tPair == null) {
                    return false;
                }
                StrutUtil.StrutParam sparam =
                        StrutUtil.toStrutParam(unit, tPair);
                // construct temp door
                EgressDoor tempDoor =
                        new EgressDoor(EgressDoor.this.getName(), d_tempDoor.d_forceAsExit, null, null, unit, unit,
                                       sparam.midt,
                                       sparam.width);
                // The rebuilt thin door uses the working edge for both sides and has no rooms;
                // finish puts the room links back from the working copy.
                Point3d[] bounds = tempDoor.getBoundary();
                if (bounds == null) {
                    return false;
                }
                // accept change
                EgressDoor.this.imprintFrom(tempDoor);
                return true;
            }


            // For a thick door, the door runs from the projected point by its width, backward for
            // point 1 and forward for point 2. Example: width 1 on an edge of length 4 at t 0.5
            // gives t2 0.25 for point 1.
            double t = Util3D.tOnLine(a.p1, a.getDir(), np);
            double dt = d_tempDoor.d_width / a.length();
            double sign = d_point1 ? -1 : 1;

            double t2 = t + dt * sign;
            double[] edget =
                    Geometry.getEdgeSegment(a, t, t2, 0, 1, 0, true);
            if (edget == null) {
                return false;
            }

            // planes perpendicular to the edge just beyond its ends
            Point3d preA = a.get(-1.0e-6);
            // The planes are perpendicular to a and placed just beyond its ends, at parameters
            // -1e-6 and 1.000001, so they bound a's extent.
            Point3d postA = a.get(1.000001);
            Vector3d adir = a.getDirN();
            Plane3d preAPlane = new Plane3d(adir, preA);
            Plane3d postAPlane = new Plane3d(adir, postA);
            //
            Vector3d alsdir = als.getDirN();
            // Where the other edge's line crosses those planes; if it runs parallel to them, there
            // is no crossing and the drag is refused.
            Point3d preAlsInt = Inter3D.linePlaneIntersection(als.p1, alsdir, preAPlane, 1e-6);
            Point3d postAlsInt = Inter3D.linePlaneIntersection(als.p1, alsdir, postAPlane, 1e-6);
            if (preAlsInt == null || postAlsInt == null) {
                return false;
            }
            // glue up a temporary boundary edge from intersections
            LineSeg3D doorMatchingLine = new LineSeg3D(postAlsInt, preAlsInt);
            // The other edge is replaced by its line trimmed to a's extent, running from the far
            // end to the near one; the door is then fitted between a and that line.
            StrutUtil.StrutParam sparam =
                    StrutUtil.calcStrutParam(a, doorMatchingLine, t, t2, 0, true);
            if (sparam == null) {
                return false;
            }
            // construct temp door
            EgressDoor tempDoor =
                    new EgressDoor(EgressDoor.this.getName(), d_tempDoor.d_forceAsExit, null, null, a,
                                   doorMatchingLine, sparam.midt, sparam.width);
            // The temporary door always has the edited edge as side 1; editing side 2 is reversed
            // so the sides keep their original roles.
            if (!d_edge1) {
                tempDoor = reverseDoor(tempDoor);
            }
            if (tempDoor == null || tempDoor.getBoundary() == null) {
                return false;
            }
            // accept change
            EgressDoor.this.imprintFrom(tempDoor);
            // map the edge midpoint across to the other edge and back
            double at2Ta = StrutUtil.getCorrespondingT(a, doorMatchingLine, a.get(0.5));
            double a2Tt1 = StrutUtil.getCorrespondingT(doorMatchingLine, a, doorMatchingLine.get(at2Ta));
            a.get(a2Tt1);
            //
            return true;
        }
    }


    private abstract class Handle extends AHandle {

        /**
         * State captured at start; drags read from it, and finish copies its room links back.
         */
        protected EgressDoor d_tempDoor;

        public IManipulatable getAttachedObj() {
            return EgressDoor.this;
        }

        public void start() {
            // The restore object is used as the working copy and receives this door's room links,
            // so the drag code can pass them to the door searches.
            d_tempDoor = (EgressDoor) EgressDoor.this.getRestoreObj();
            d_tempDoor.d_comp1 = d_comp1;
            d_tempDoor.d_comp2 = d_comp2;
        }

        /**
         * Unless reverting, the working copy is imprinted, and its room links are copied back
         * either way. This undoes the null links left by doors that the drags rebuilt without
         * rooms.
         */
        public void finish(boolean revert) {
            if (!revert) {
                EgressDoor.this.imprintFrom(d_tempDoor);
            }
            EgressDoor.this.d_comp1 = d_tempDoor.d_comp1;
            EgressDoor.this.d_comp2 = d_tempDoor.d_comp2;

            EgressDoor.this.markTopoDirty();
            d_tempDoor = null;
        }

        /**
         * Swaps a door's sides so its second edge becomes the first; it returns null when there is
         * no boundary and the door unchanged when it is thin.
         */
        protected EgressDoor reverseDoor(EgressDoor newDoor) {
            Point3d[] bounds = newDoor.getBoundary();
            if (bounds == null) {
                return null;
            } else if (bounds.length == 2) {
                return newDoor;
            } else {
                double t1 = Util3D.tOnLineSeg(newDoor.d_attachedEdge2.p1,
                                              newDoor.d_attachedEdge2.p2,
                                              bounds[2]);
                // The far side's end points, bounds[2] and bounds[3], become parameters on the
                // second edge; the new door is centred between them with the same span. Example: t
                // 0.2 and 0.6 on an edge of length 5 give tloc 0.4 and width 2.
                double t2 = Util3D.tOnLineSeg(newDoor.d_attachedEdge2.p1,
                                              newDoor.d_attachedEdge2.p2,
                                              bounds[3]);
                double tloc = (t1 + t2) * 0.5f;
                double w = Math.abs(t2 - t1) * newDoor.d_attachedEdge2.length();
                // The reversed door has no rooms; Handle.finish restores them from the working
                // copy.
                newDoor = new EgressDoor(EgressDoor.this.getName(), d_tempDoor.d_forceAsExit, null, null,
                                         newDoor.d_attachedEdge2, newDoor.d_attachedEdge1,
                                         tloc, w);
                return newDoor;
            }
        }
    }

    /**
     * result of a door search; internal marks a door found inside a
     * single room rather than on room edges
     */

    public static class SearchResult {
        /**
         * True only for doors found inside a single room by findInternalDoor.
         */
        public final boolean internal;
        public final EgressDoor door;

        public SearchResult(boolean internal, EgressDoor door) {
            this.internal = internal;
            this.door = door;
        }
    }

    /**
     * used locally to represent an edge of the room specified
     */

    private static class DoorLoc {
        /* the room specified*/
        public final IEgressOccupiable room;
        /* the edge of the room closest to the subject point*/
        public final LineSeg3D edge;
        /* and the door location on the edge of the room*/
        public final double edget;

        public DoorLoc(IEgressOccupiable room, LineSeg3D edge, double edget) {
            this.room = room;
            this.edge = edge;
            this.edget = edget;
        }
    }

    /**
     * Sort key for candidate edges: distance to the search point, then longer edges first, then a
     * direction sign so that ties never compare as equal and every edge keeps its own map entry.
     */
    private static class DoorDist implements Comparable<DoorDist> {
        private final double d_dist;
        private final LineSeg3D d_edge;
        /**
         * Sign of the first non-zero component of the edge direction, checked in x, y, z order.
         */
        private final boolean d_dirPos;

        public DoorDist(double d,
                        LineSeg3D edge) {
            d_dist = d;
            d_edge = edge;
            // test direction
            Vector3d dir = d_edge.getDir();
            // Example: direction (0,-2,0) has a zero x component, so y decides and the sign is
            // negative, making d_dirPos false.
            double dot = dir.dot(s_xDir);
            if (dot == 0) {
                dot = dir.dot(s_yDir);
                if (dot == 0) {
                    dot = dir.dot(s_zDir);
                }
            }
            d_dirPos = dot > 0;
        }

        public int compareTo(DoorDist o) {
            // compare by distance, then longer edges first
            //
            int ret = theUtil.compare(d_dist, o.d_dist, 1e-6);
            // Distances within 1e-6 count as equal. The longer edge comes first, comparing squared
            // lengths, and equal lengths fall back to the direction sign, so this branch never
            // returns zero.
            if (theUtil.eq(d_dist, o.d_dist, 1e-6)) {
                ret = Double.compare(o.d_edge.lengthSq(),
                                     d_edge.lengthSq());
                if (ret == 0) {
                    // then by edge direction
                    ret = d_dirPos ? -1 : 1;
                }
            }
            return ret;
        }
    }


}
