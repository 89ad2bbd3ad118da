/*
 * Models a stair as a strip spanning between two attached edges, usually boundary edges of two
 * connected spaces, placed by a midline parameter on the first edge and a width. Corner points
 * come from StrutUtil. The mesh, model, area, bounding box, connectors and display geometry are
 * rebuilt from those corners on each call, so only edges, location, width, rise, run and door
 * widths are stored. Static finder methods search the domain's geometry locator for nearby edges
 * and faces and build candidate stairs; updateTopo and the drag handles call them and copy a
 * successful result onto this stair through imprintFrom. Connections to spaces and agents are
 * transient and written separately by writeTopology, and the width, rise and run setters,
 * transforms, restores and finished handle drags mark the domain topology dirty.
 */
package merlin.data;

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
import java.util.Set;
import java.util.TreeMap;

import javax.vecmath.Matrix4d;
import javax.vecmath.Point3d;
import javax.vecmath.Vector3d;

import merlin.Intl;
import merlin.data.geom.AGeom;
import merlin.data.geom.ConvexPoly;
import merlin.data.geom.GeomMeta;
import merlin.data.geom.IGeom;
import merlin.data.geom.IOutline2D;
import merlin.data.geom.IPlanarGeom;
import merlin.data.geom.ISolid2D;
import merlin.data.geom.Mesh;
import merlin.data.geom.PolyLine2d;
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
import melvotra.geometry.IParametric3D;
import melvotra.geometry.Inter3D;
import melvotra.geometry.LineSeg3D;
import melvotra.geometry.Plane3d;
import melvotra.geometry.RTree;
import melvotra.geometry.ShapeUtil;
import melvotra.geometry.Util;
import melvotra.geometry.Util3D;
import melvotra.geometry.nmt.Edge;
import melvotra.geometry.nmt.EdgeUse;
import melvotra.geometry.nmt.Face;
import melvotra.geometry.nmt.FaceLoop;
import melvotra.geometry.nmt.Model;
import melvotra.units.UnitDouble;
import melvotra.util.LinkedIdentityHashSet;
import melvotra.util.Meta;
import melvotra.util.Sets;
import melvotra.util.theUtil;

/**
 * A stairway spanning between two attached edges.
 */
public class EgressStair extends AEgressComp implements Serializable, IEgressOccupiable, IManipulatable {

    static final long serialVersionUID = 1L;
    /**
     * Property keys are compared by identity (==) in setProperty and getProperty, so callers must
     * pass these same constant objects, not equal strings.
     */
    public static final Object TREAD_RISE = "Stairway.RISE";
    public static final Object TREAD_RUN = "Stairway.RUN";
    public static final Object WIDTH = "Stairway.WIDTH";
    public static final Object DOOR1_WIDTH = "Stairway.DOOR1_WIDTH";
    public static final Object DOOR2_WIDTH = "Stairway.DOOR2_WIDTH";
    public static final Object DOOR_TOP_WIDTH = "Stairway.DOOR_TOP_WIDTH";
    public static final Object DOOR_BOT_WIDTH = "Stairway.DOOR_BOT_WIDTH";
    public static final Object LENGTH = "Stairway.LENGTH";
    /**
     * Keys offered by getPropTypes: the base component's keys plus the stair keys. LENGTH is
     * listed but has no branch in setProperty, so setting it falls through to the base class.
     */
    public static final Set<Object> PROP_TYPES =
            Sets.appendHS(
                    AEgressComp.PROP_TYPES,
                    new Object[]{
                            TREAD_RISE,
                            TREAD_RUN,
                            WIDTH,
                            LENGTH,
                            DOOR1_WIDTH,
                            DOOR2_WIDTH,
                            DOOR_TOP_WIDTH,
                            DOOR_BOT_WIDTH});
    /**
     * Largest tilt from the horizontal plane an edge may have and still be a stair attachment
     * candidate; converted to radians wherever it is used.
     */
    public static final UnitDouble DEF_MAX_EDGE_ANGLE = new UnitDouble(12., NonSI.DEGREE_ANGLE);
    /**
     * Edge the stair starts from; corners 0 and 1 of the stair lie on it, and d_tloc and the width
     * fraction are measured along it.
     */
    private LineSeg3D d_attachedEdge1;
    /**
     * Edge at the far end of the stair; corners 2 and 3 lie on it.
     */
    private LineSeg3D d_attachedEdge2;
    /**
     * Parametric position of the stair's midline along edge1: setWidth takes the span d_tloc ±
     * half the relative width around it, and findBoundaryStair stores the midpoint's parameter
     * here.
     */
    private double d_tloc;
    /**
     * Stair width along edge1, kept in the caller's unit and converted to Geometry.LENGTH_UNIT
     * before any geometric use.
     */
    private UnitDouble d_width;
    /**
     * Optional door widths at the edge1 and edge2 ends; null means getConnectors uses d_width for
     * that door.
     */
    private UnitDouble d_door1Width;
    private UnitDouble d_door2Width;
    /**
     * Tread rise and run; rise sets the step count in getMesh, and both are handed to the finder
     * calls in updateTopo and the handles.
     */
    private UnitDouble d_rise;
    private UnitDouble d_run;
    /**
     * Agents currently on the stair. Transient: writeTopology serializes it separately, and
     * readObject and clone replace it with a fresh empty set.
     */
    private transient Set<EgressAgent> d_occupants;
    /**
     * Spaces at the edge1 and edge2 ends. Either may be null when only one end is connected;
     * isValid needs at least one.
     */
    private transient IEgressOccupiable d_conn1;
    private transient IEgressOccupiable d_conn2;
    /**
     * Up vector; postXform compares the corner normal with it to detect a flipped stair.
     */
    private static final Vector3d s_zVec = new Vector3d(0, 0, 1);
    /**
     * Horizontal z = 0 plane; getPotentialEdgeLocs measures edge tilt against it.
     */
    private static final Plane3d s_stairPlane = new Plane3d(0, 0, 1, 0);
    private static final Matrix4d stairPlaneWLXform = Geometry.getWorldToLocalXform(s_stairPlane);
    private static final Matrix4d stairPlaneLWXform = Geometry.getLocalToWorldXform(s_stairPlane);

    /**
     * Stores geometry and connections as given with no checks; the finder methods validate the
     * corners before calling this constructor.
     */
    public EgressStair(
            String name,
            IEgressOccupiable conn1,
            IEgressOccupiable conn2,
            LineSeg3D attachedEdge1,
            LineSeg3D attachedEdge2,
            double tloc,
            UnitDouble width,
            UnitDouble rise,
            UnitDouble run) {
        super(name);
        d_conn1 = conn1;
        d_conn2 = conn2;
        d_attachedEdge1 = attachedEdge1;
        d_attachedEdge2 = attachedEdge2;
        d_tloc = tloc;
        d_width = width;
        d_rise = rise;
        d_run = run;
        d_occupants = new LinkedIdentityHashSet();
    }

    /**
     * Compares edges, location, rise, run and occupants on top of the base fields; width, door
     * widths and the two connections are not part of the comparison.
     */
    public @Override
    boolean equals(Object other) {
        if (other == this) {
            return true;
        }
        if (!(other instanceof EgressStair)) {
            return false;
        }

        EgressStair oth = (EgressStair) other;
        return super.equals(oth)
                && d_attachedEdge1.equals(oth.d_attachedEdge1)
                && d_attachedEdge2.equals(oth.d_attachedEdge2)
                && d_tloc == oth.d_tloc
                && d_run.equals(oth.d_run)
                && d_rise.equals(oth.d_rise)
                && d_occupants.equals(oth.d_occupants);
    }

    /**
     * Restores serialized fields, rebuilds the transient occupant set that defaultReadObject
     * leaves null, and converts data saved by older file versions.
     */
    private void readObject(ObjectInputStream ois) throws IOException, ClassNotFoundException {

        ois.defaultReadObject();

        d_occupants = new LinkedIdentityHashSet();

        // Only MerlinOIS streams carry a file version. For data older than VER_0004 both edges are
        // reversed and d_tloc mirrored, e.g. 0.3 becomes 0.7, which is the same world point on the
        // reversed edge, so the stair stays in place.
        if(ois instanceof MerlinOIS){
            if(((MerlinOIS)ois).getVersion() < MerlinIO.VER_0004 && ((MerlinOIS)ois).getVersion() < MerlinIO.VER_0005){
                d_attachedEdge1 = d_attachedEdge1.reverse();
                d_attachedEdge2 = d_attachedEdge2.reverse();
                d_tloc = 1. - d_tloc;
            }
        }

    }

    /**
     * Runs the base restore and the copy of stair fields between pauseUpdates and resumeUpdates;
     * topology is marked dirty because the restored edges and connections may differ from the
     * current ones.
     */
    @Override
    public void restoreFrom(Object restoreObj) {
        pauseUpdates();
        super.restoreFrom(restoreObj);
        imprintFrom((EgressStair)restoreObj);
        markTopoDirty();
        resumeUpdates();
    }

    /**
     * Writes the transient links in the order occupants, conn1, conn2; readTopology reads them
     * back in exactly that order.
     */
    @Override
    public void writeTopology(ObjectOutputStream oos) throws IOException {
        oos.writeObject(d_occupants);
        oos.writeObject(d_conn1);
        oos.writeObject(d_conn2);
    }

    @Override
    public void readTopology(ObjectInputStream ois) throws IOException, ClassNotFoundException {
        d_occupants = (Set<EgressAgent>) ois.readObject();
        d_conn1 = (IEgressOccupiable) ois.readObject();
        d_conn2 = (IEgressOccupiable) ois.readObject();
    }
    
    public IEgressOccupiable getRoom1(){
        return d_conn1;
    }
    
    public IEgressOccupiable getRoom2(){
        return d_conn2;
    }

    /**
     * Returns the stair side touching the given space: corners 0–1 when it is conn1 and corners
     * 2–3 when it is conn2. If the same object is both connections, both sides are returned; any
     * other object gets an empty list.
     */
    public Collection<? extends IParametric3D> getSharedEdges(IEgressOccupiable other) {
        if(other != d_conn1 && other != d_conn2)
            return Collections.EMPTY_LIST;
        
        final Point3d[] corners = getStairPoints();
        
        final java.util.List<IParametric3D> ret = new ArrayList<IParametric3D>(2);
        
        if(other == d_conn1)
            ret.add(new LineSeg3D(corners[0], corners[1]));
        
        if(other == d_conn2)
            ret.add(new LineSeg3D(corners[2], corners[3]));
        
        return ret;
    }
    
    /**
     * Registers the stair with the domain topology after the base registration; removeFromDomain
     * undoes the two steps in reverse order.
     */
    @Override
    protected void addToDomain(MerlinData domain, IMerlinObj toAdd) {
        super.addToDomain(domain, toAdd);
        domain.topology.add(this);
    }

    @Override
    protected void removeFromDomain(MerlinData domain, IMerlinObj toRemove) {
        domain.topology.remove(this);
        super.removeFromDomain(domain, toRemove);
    }

    /**
     * Stair points are held in world coordinates, so both transforms are the identity.
     */
    @Override
    public Matrix4d getLocalToWorldXform() {
        return IDENTITY_XFORM;
    }

    @Override
    public Matrix4d getWorldToLocalXform() {
        return IDENTITY_XFORM;
    }

    /**
     * Moves both edges by the transform and rescales width and door widths so each keeps the same
     * share of its edge, then flips the stair back upright if the transform mirrored it.
     */
    @Override
    public void postXform(Matrix4d xform) {

        // Width as a fraction of edge1's old length; e.g. width 2 on a 10-long edge gives 0.2, and
        // if the transform doubles the edge to 20, newWidth is 0.2 * 20 = 4.
        final double newToOldWidthRatio = d_width.getValue(Geometry.LENGTH_UNIT) / d_attachedEdge1.length();

        LineSeg3D xformAtt1 =
                new LineSeg3D(
                        Util3D.xform(xform, d_attachedEdge1.p1),
                        Util3D.xform(xform, d_attachedEdge1.p2));
        LineSeg3D xformAtt2 =
                new LineSeg3D(
                        Util3D.xform(xform, d_attachedEdge2.p1),
                        Util3D.xform(xform, d_attachedEdge2.p2));

        double newWidth = newToOldWidthRatio * xformAtt1.length();

        // Corners after the transform, used only to find which way the stair polygon faces.
        Point3d[] stairPoints = getStairPoints(xformAtt1, d_tloc, xformAtt2, newWidth);

        Vector3d vec1 = Util3D.vector(stairPoints[0], stairPoints[1]);
        Vector3d vec2 = Util3D.vector(stairPoints[0], stairPoints[2]);

        // Normal of the corner polygon from the vectors corner 0→1 and corner 0→2.
        Vector3d normal = Util3D.cross(vec1, vec2);
        normal.normalize();

        // A mirroring transform can flip the corner order so the normal points down; reversing
        // both edges and mirroring d_tloc restores an upward-facing stair with the same midpoint.
        if (theUtil.lt0(normal.dot(s_zVec), 1e-6)) {
            xformAtt1 = xformAtt1.reverse();
            xformAtt2 = xformAtt2.reverse();
            d_tloc = 1. - d_tloc;
        }

        // Door widths keep their share of their own edge: door 1 scales with edge1 and door 2 with
        // edge2, and each keeps its original unit.
        if (d_door1Width != null) {
            d_door1Width =
                    UnitDouble.from(
                            d_door1Width.getValue(Geometry.LENGTH_UNIT)
                                    / d_attachedEdge1.length()
                                    * xformAtt1.length(),
                            Geometry.LENGTH_UNIT,
                            d_door1Width.getUnit());
        }

        if (d_door2Width != null) {
            d_door2Width =
                    UnitDouble.from(
                            d_door2Width.getValue(Geometry.LENGTH_UNIT)
                                    / d_attachedEdge2.length()
                                    * xformAtt2.length(),
                            Geometry.LENGTH_UNIT,
                            d_door2Width.getUnit());
        }

        // Edges are replaced only here, after every ratio above was taken against the old edge
        // lengths.
        d_attachedEdge1 = xformAtt1;
        d_attachedEdge2 = xformAtt2;
        d_width = UnitDouble.from(newWidth, Geometry.LENGTH_UNIT, d_width.getUnit());

        markTopoDirty();
        changedEvt();
    }

    /**
     * Only agents are added here; space connections come from the constructor, updateTopo or
     * handles, so any other object is ignored without an event.
     */
    @Override
    public void connectTo(IEgressObj occ) {
        if (occ instanceof EgressAgent) {
            d_occupants.add((EgressAgent) occ);
            changedEvt();
        }
    }

    /**
     * Agents leave the occupant set; a connected space is cleared from whichever end holds it and
     * topology is marked dirty. A change event fires for any argument, even one that was not
     * connected.
     */
    @Override
    public void disconnectFrom(IEgressObj occ) {
        if (occ instanceof EgressAgent) {
            d_occupants.remove(occ);
        } else if (occ instanceof IEgressOccupiable) {
            final IEgressOccupiable toDisconnect = (IEgressOccupiable) occ;
            if (toDisconnect == d_conn1) {
                d_conn1 = null;
            } else if (toDisconnect == d_conn2) {
                d_conn2 = null;
            }
            markTopoDirty();
        }
        changedEvt();
    }

    /**
     * Agents can always be added; a space can attach only while at least one end is free.
     */
    @Override
    public boolean hasOpenSpots(Class<? extends IEgressObj> occTyp) {

        if (EgressAgent.class.isAssignableFrom(occTyp)) {
            return true;
        } else {
            return (d_conn1 == null || d_conn2 == null);
        }
    }

    /**
     * @return the d_attachedEdge1
     */
    public LineSeg3D getEdge1() {
        return d_attachedEdge1;
    }

    /**
     * @return the d_attachedEdge2
     */
    public LineSeg3D getEdge2() {
        return d_attachedEdge2;
    }

    /**
     * @return the edge with the top high point
     */
    public LineSeg3D getTopEdge() {
        // Compares only the z of each edge's p1; with equal heights edge1 is returned as the top
        // edge.
        return d_attachedEdge1.p1.z < d_attachedEdge2.p1.z ? d_attachedEdge2 : d_attachedEdge1;
    }

    /**
     * @return the edge with the bottom low point
     */
    public LineSeg3D getBottomEdge() {
        // With equal p1 heights this returns edge2, so top and bottom are always different edges.
        return d_attachedEdge1.p1.z < d_attachedEdge2.p1.z ? d_attachedEdge1 : d_attachedEdge2;
    }

    @Override
    public Set<EgressAgent> getOccupants() {
        // Read-only view; the set changes only through connectTo and disconnectFrom.
        return Collections.unmodifiableSet(d_occupants);
    }

    @Override
    public Occupancy getOccupancy() {
        return new Occupancy(this);
    }

    /**
     * Builds two new doors on each call, one on each short side, each anchored at t = 0.5 of its
     * side segment. Door 1 leads from conn1 into the stair and door 2 from the stair into conn2; a
     * null connection is passed through unchanged.
     */
    @Override
    public void getConnectors(final Set<IEgressConnector> set) {
        final Point3d[] boundary = getStairPoints();

        final String doorName1 = String.format(Intl.__("%s door 1"), getName());
        final String doorName2 = String.format(Intl.__("%s door 2"), getName());

        final double tvalue = .5;

        final LineSeg3D loc1 = new LineSeg3D(boundary[0], boundary[1]);
        final LineSeg3D loc2 = new LineSeg3D(boundary[2], boundary[3]);

        // A null door width falls back to the full stair width.
        final UnitDouble width1 = d_door1Width == null ? d_width : d_door1Width;

        final UnitDouble width2 = d_door2Width == null ? d_width : d_door2Width;

        set.add(
                new EgressDoor(
                        doorName1,
                        false,
                        d_conn1,
                        this,
                        loc1,
                        loc1,
                        tvalue,
                        width1.getValue(Geometry.LENGTH_UNIT)));
        set.add(
                new EgressDoor(
                        doorName2,
                        false,
                        this,
                        d_conn2,
                        loc2,
                        loc2,
                        tvalue,
                        width2.getValue(Geometry.LENGTH_UNIT)));
    }

    public UnitDouble getDoor1Width() {
        return d_door1Width;
    }

    public void setDoor1Width(UnitDouble door1Width) {
        d_door1Width = door1Width;
        changedEvt();
    }

    public UnitDouble getDoor2Width() {
        return d_door2Width;
    }

    public void setDoor2Width(UnitDouble door2Width) {
        d_door2Width = door2Width;
        changedEvt();
    }

    /**
     * Shallow copy through the base clone with fresh empty occupants and no space connections, so
     * the copy starts unlinked from the topology. Any failure is rethrown unchanged through
     * rethrowUnchecked.
     */
    @Override
    public Object clone() {
        try {
            EgressStair ret = (EgressStair) super.clone();
            ret.d_occupants = new LinkedIdentityHashSet();
            ret.d_conn2 = null;
            ret.d_conn1 = null;
            return ret;
        } catch (Throwable pokemon) {
            throw rethrowUnchecked(pokemon);
        }
    }

    /**
     * Copies edges, location, width, rise, run and both connections from another stair, sharing
     * the same objects; occupants and door widths stay as they are. It fires a change event but
     * does not mark topology dirty, which callers do themselves where needed.
     */
    private void imprintFrom(final EgressStair o) {
        this.d_attachedEdge1 = o.d_attachedEdge1;
        this.d_attachedEdge2 = o.d_attachedEdge2;
        this.d_conn1 = o.d_conn1;
        this.d_conn2 = o.d_conn2;
        this.d_rise = o.d_rise;
        this.d_run = o.d_run;
        this.d_tloc = o.d_tloc;
        this.d_width = o.d_width;
        changedEvt();
    }

    /**
     * Nothing to mark while the stair belongs to no domain.
     */
    private void markTopoDirty() {
        if (getDomain() != null) {
            getDomain().topology.markDirty(this);
        }
    }

    /**
     * Re-derives connections from the current corners, in order of preference: edge1's side
     * matched against a space near corner 2, then edge2's side against a space near corner 0, then
     * a climb from edge1's side up to the horizontal plane at corner 3's height. A found stair is
     * copied onto this one; otherwise a one-sided link is tried.
     */
    public void updateTopo() {
        final Point3d[] pts = getStairPoints();

        // Corners 0 and 1 must lie on one boundary edge and corner 2 near another, within 1e-6 and
        // a 12 degree edge tilt.
        EgressStair other =
                findStair(
                        getDomain(),
                        getName(),
                        pts[0],
                        pts[1],
                        pts[2],
                        d_rise,
                        d_run,
                        NonSI.DEGREE_ANGLE.getConverterTo(SI.RADIAN).convert(12.0),
                        1e-6,
                        false,
                        true);

        if (other == null) {
            // Second try starting from the far side. If it matches, the copied stair has the
            // former edge2 as its edge1, so the two ends swap roles.
            other =
                    findStair(
                            getDomain(),
                            getName(),
                            pts[2],
                            pts[3],
                            pts[0],
                            d_rise,
                            d_run,
                            NonSI.DEGREE_ANGLE.getConverterTo(SI.RADIAN).convert(12.0),
                            1e-6,
                            false,
                            true);

            if (other == null) {
                // Last try: start on edge1's side and stop at the horizontal plane through corner
                // 3, letting findBoundaryStair pick any face of a touching space that the climb
                // reaches sooner.
                final ITermCriteria termCrit = new CustomTermCrit(new Plane3d(0, 0, 1, -pts[3].z));

                other =
                        findStair(
                                getDomain(),
                                getName(),
                                pts[0],
                                pts[1],
                                d_rise,
                                d_run,
                                1e-6,
                                termCrit,
                                true);
            }
        }

        if (other != null) {
            // had to do all that heavy lifting anyway so now i just copy the locations and set topo
            // if necessary.
            // note i don't copy connections to agents.
            imprintFrom(other);
            return;
        }

        // check for one sided connections
        Collection<Object[]> candidates = getValidStartingSegs(getDomain(), pts[0], pts[1], 1e-6, true);

        if (!candidates.isEmpty()) {
            d_conn1 = (IEgressOccupiable) candidates.iterator().next()[0];
            d_conn2 = null;
            changedEvt();
            return;
        }

        // Likewise corners 2 and 3 make conn2; when neither side lies on a boundary, the existing
        // connections are left unchanged and no event fires.
        candidates = getValidStartingSegs(getDomain(), pts[2], pts[3], 1e-6, true);

        if (!candidates.isEmpty()) {
            d_conn1 = null;
            d_conn2 = (IEgressOccupiable) candidates.iterator().next()[0];
            changedEvt();
            return;
        }
    }

    @Override
    public Class<? extends IEgressObj>[] getTopoTypes() {
        return new Class[]{EgressAgent.class, IEgressOccupiable.class};
    }

    @Override
    public Collection<? extends IEgressObj> getConnections() {
        // Spaces first, then agents; the capacity reserves room for the two possible spaces.
        List<IEgressObj> ret = new ArrayList<IEgressObj>(d_occupants.size() + 2);
        if (d_conn1 != null) {
            ret.add(d_conn1);
        }
        if (d_conn2 != null) {
            ret.add(d_conn2);
        }
        ret.addAll(d_occupants);
        return ret;
    }

    @Override
    public AABox getTopoSearchBox() {
        return getBoundingBox();
    }

    @Override
    public boolean isValid() {
        // A stair with both ends unconnected is invalid.
        return d_conn1 != null || d_conn2 != null;
    }

    @Override
    public Set<Object> getPropTypes(boolean filter) {
        return PROP_TYPES;
    }

    /**
     * Keys are matched by identity. LENGTH, AREA and OCC_COUNT have no branch here and go to the
     * base class.
     */
    @Override
    public <T> void setProperty(Object prop, T val) {
        if (prop == TREAD_RISE) {
            setTreadRise((UnitDouble) val);
        } else if (prop == TREAD_RUN) {
            setTreadRun((UnitDouble) val);
        } else if (prop == WIDTH) {
            setWidth((UnitDouble) val);
        } else if (prop == DOOR1_WIDTH) {
            setDoor1Width((UnitDouble) val);
        } else if (prop == DOOR2_WIDTH) {
            setDoor2Width((UnitDouble) val);
        } else if (prop == DOOR_TOP_WIDTH) {
            setTopDoorWidth((UnitDouble) val);
        } else if (prop == DOOR_BOT_WIDTH) {
            setBottomDoorWidth((UnitDouble) val);
        } else {
            super.setProperty(prop, val);
        }
    }

    /**
     * LENGTH, AREA and OCC_COUNT are derived on each call rather than stored.
     */
    @Override
    public Object getProperty(Object prop) {
        if (prop == TREAD_RISE) {
            return getTreadRise();
        } else if (prop == TREAD_RUN) {
            return getTreadRun();
        } else if (prop == WIDTH) {
            return getWidth();
        } else if (prop == DOOR1_WIDTH) {
            return getDoor1Width();
        } else if (prop == DOOR2_WIDTH) {
            return getDoor2Width();
        } else if (prop == DOOR_TOP_WIDTH) {
            return getTopDoorWidth();
        } else if (prop == DOOR_BOT_WIDTH) {
            return getBottomDoorWidth();
        } else if (prop == LENGTH) {
            return getLength();
        } else if (prop == AREA) {
            return getArea();
        } else if (prop == OCC_COUNT) {
            return getOccupants().size();
        } else {
            return super.getProperty(prop);
        }
    }

    /**
     * Length is area divided by width, in width's unit; e.g. an area of 12 square units with width
     * 2 gives 6.
     */
    public UnitDouble getLength() {
        UnitDouble area = getArea();
        UnitDouble width = getWidth();

        // Area is read in the square of width's unit so the division yields width's unit.
        double val = area.getValue(width.getUnit().pow(2)) / width.getValue(width.getUnit());
        return new UnitDouble(val, width.getUnit());
    }

    /**
     * The top door belongs to the edge with the higher p1; with equal heights door 2 counts as top
     * and door 1 as bottom.
     */
    public UnitDouble getTopDoorWidth() {
        return d_attachedEdge1.p1.z > d_attachedEdge2.p1.z ? d_door1Width : d_door2Width;
    }

    public UnitDouble getBottomDoorWidth() {
        return d_attachedEdge1.p1.z > d_attachedEdge2.p1.z ? d_door2Width : d_door1Width;
    }

    /**
     * Routes to the door setter of the higher edge, which fires a plain change event, then fires a
     * second event naming both the numbered key and the top key so listeners on either are told.
     */
    public void setTopDoorWidth(UnitDouble val) {
        if (d_attachedEdge1.p1.z > d_attachedEdge2.p1.z) {
            setDoor1Width(val);
            changedEvt(new Object[]{DOOR1_WIDTH, DOOR_TOP_WIDTH});
        } else {
            setDoor2Width(val);
            changedEvt(new Object[]{DOOR2_WIDTH, DOOR_TOP_WIDTH});
        }
    }

    /**
     * Mirror of setTopDoorWidth for the lower edge, with the same tie rule: equal heights make
     * door 1 the bottom door.
     */
    public void setBottomDoorWidth(UnitDouble val) {
        if (d_attachedEdge1.p1.z > d_attachedEdge2.p1.z) {
            setDoor2Width(val);
            changedEvt(new Object[]{DOOR2_WIDTH, DOOR_BOT_WIDTH});
        } else {
            setDoor1Width(val);
            changedEvt(new Object[]{DOOR1_WIDTH, DOOR_BOT_WIDTH});
        }
    }

    /**
     * Applies a new width centred on the current midline. The width becomes a parametric span
     * around d_tloc, and StrutUtil turns that span into a strut whose width and midpoint replace
     * the stored ones, so width ends up in Geometry.LENGTH_UNIT. Widths equal within 1e-6, zero or
     * negative widths, spans StrutUtil rejects and widths giving no rise are ignored without an
     * event.
     */
    public void setWidth(UnitDouble width) {
        if (!d_width.epsilonEquals(width, 1e-6) && width.getValueNoUnit() > 0) {
            // E.g. width 2 on a 10-long edge1 with d_tloc 0.5 gives relW 0.2 and the span 0.4 to
            // 0.6.
            double relW = width.getValue(Geometry.LENGTH_UNIT) / d_attachedEdge1.length();
            double relLowT = d_tloc - relW * .5;
            double relHighT = d_tloc + relW * .5;

            StrutUtil.StrutParam param =
                    StrutUtil.calcStrutParam(
                            d_attachedEdge1, d_attachedEdge2, relLowT, relHighT, 0, true);
            if (param != null) {
                // i just want an easy check if the width is allowed.
                if (getStairPoints(d_attachedEdge1, param.midt, d_attachedEdge2, param.width)
                        != null) {
                    d_width = new UnitDouble(param.width, Geometry.LENGTH_UNIT);
                    d_tloc = param.midt;
                    markTopoDirty();
                    changedEvt(WIDTH);
                }
            }
        }
    }

    public UnitDouble getWidth() {
        return d_width;
    }

    /**
     * Rise and run feed the finder calls in updateTopo, so topology is marked dirty; the value is
     * stored without checks.
     */
    public void setTreadRise(UnitDouble rise) {
        d_rise = rise;
        markTopoDirty();
        changedEvt(TREAD_RISE);
    }

    public UnitDouble getTreadRise() {
        return d_rise;
    }

    public void setTreadRun(UnitDouble run) {
        d_run = run;
        markTopoDirty();
        changedEvt(TREAD_RUN);
    }

    public UnitDouble getTreadRun() {
        return d_run;
    }

    /**
     * Climb direction from an edge: the horizontal perpendicular (dir.y, -dir.x), which lies to
     * the right of the edge seen from above, scaled to run, with rise as its z. E.g. an edge along
     * +x with run 0.3 and rise 0.18 gives (0, -0.3, 0.18).
     */
    private static Vector3d getStairDir(LineSeg3D edge, double rise, double run) {
        final Vector3d dir = edge.getDir();
        final Vector3d ret = new Vector3d(dir.y, -dir.x, 0);
        ret.normalize();
        ret.scale(run);
        ret.z = rise;
        return ret;
    }

    /**
     * Inverse of getStairDir: run is the stair direction's component along the same horizontal
     * perpendicular and rise its z, returned as {rise, run}.
     */
    private static double[] extractRiseRun(LineSeg3D edge, Vector3d stairDir) {

        Vector3d dir = edge.getDir();
        Vector3d orthog = new Vector3d(dir.y, -dir.x, 0);
        orthog.normalize();

        double run = stairDir.dot(orthog);
        double rise = stairDir.z;

        return new double[]{rise, run};
    }

    /**
     * Maps each parameter to a point on the edge; a null parameter array passes through as null so
     * a failed segment search stays a failure.
     */
    private static Point3d[] getPoints(LineSeg3D edge, double[] params) {
        if (params == null) {
            return null;
        }

        Point3d[] ret = new Point3d[params.length];
        for (int i = 0; i < params.length; ++i) {
            ret[i] = edge.get(params[i]);
        }

        return ret;
    }

    /**
     * @param edge
     * @param mid parametric location of midpoint of stair along edge.
     * @param minT
     * @param maxT
     * @return points on the edge bounding the stair segment, or null on failure
     */
    public static Point3d[] getBeginningStairPointsFromMid(
            LineSeg3D edge,
            double mid,
            double width,
            boolean iterate,
            double minT,
            double maxT) {
        // Half the width as a fraction of edge length; e.g. width 2 on a 10-long edge gives 0.1,
        // so mid 0.5 asks Geometry.getEdgeSegment for 0.4 to 0.6 within minT..maxT.
        double halfLenT = width * .5 / edge.length();
        return getPoints(
                edge,
                Geometry.getEdgeSegment(
                        edge, mid - halfLenT, mid + halfLenT, minT, maxT, 0, iterate));
    }

    /**
     * The span starts at sideT and extends width / length in t; a negative width, as the edge
     * handles pass, extends it toward p1.
     */
    private static Point3d[] getBeginningStairPointsFromSide(
            LineSeg3D edge, double sideT, double width, boolean iterate) {
        return getPoints(
                edge,
                Geometry.getEdgeSegment(
                        edge, sideT, sideT + width / edge.length(), 0, 1, 0, iterate));
    }

    /**
     * finds the stair segment if placed next to an edge near the given point, beginning at that
     * point's location along the edge.
     *
     * @param domain
     * @param end the end point from which the width is measured along the edge.
     * @param width
     * @param iterate
     * @param searchAll
     */
    public static Point3d[] getBeginningStairPointsFromSide(
            MerlinData domain,
            Point3d end,
            double width,
            boolean iterate,
            boolean searchAll) {

        // Tries nearby edges in increasing distance from end and returns the first span
        // Geometry.getEdgeSegment accepts; null when no edge within 1e-6 yields one.
        double maxAngle = DEF_MAX_EDGE_ANGLE.getValue(SI.RADIAN);
        double tol = 1e-6;

        final Collection<Object[]> potentialEdges =
                getPotentialEdgeLocs(domain, end, tol, maxAngle, searchAll);

        for (Object[] oi : potentialEdges) {
            Point3d[] segment =
                    getBeginningStairPointsFromSide(
                            (LineSeg3D) oi[1], (Double) oi[2], width, iterate);
            if (segment != null) {
                return segment;
            }
        }

        return null;
    }

    /**
     * gets the stair shape given the current state of the object
     */
    public Point3d[] getStairPoints() {
        // Corners ordered 0 and 1 on edge1, 2 and 3 on edge2; null when StrutUtil cannot build
        // them or a side has no rise.
        return getStairPoints(
                d_attachedEdge1, d_tloc, d_attachedEdge2, d_width.getValue(Geometry.LENGTH_UNIT));
    }

    /**
     * get the 4 corner points of the stair polygon if width is held constant in length where the
     * fixture stretches across both rooms.
     *
     * @param edge1
     * @param tloc1
     * @param edge2
     * @param tloc2
     * @param strict
     */
    private static Point3d[] getStairPoints(
            LineSeg3D edge1, double tloc1, double tloc2, LineSeg3D edge2, boolean strict) {
        // Turns a parametric span on edge1 into the strut's midpoint and width, then builds the
        // corners from those.
        StrutUtil.StrutParam param = StrutUtil.calcStrutParam(edge1, edge2, tloc1, tloc2, 0, strict);

        if (param == null) {
            return null;
        }

        return getStairPoints(edge1, param.midt, edge2, param.width);
    }

    private static Point3d[] getStairPoints(
            LineSeg3D edge1, double tloc, LineSeg3D edge2, double width) {

        // Corners from StrutUtil; the check below compares heights along each long side, corner 0
        // with 3 and 1 with 2.
        final Point3d[] pts = StrutUtil.calcStrutBoundary(edge1, edge2, tloc, width);

        // reject stairs with no rise
        if (pts == null
                || pts.length != 4
                || theUtil.eq(pts[0].z, pts[3].z, 1e-6)
                || theUtil.eq(pts[1].z, pts[2].z, 1e-6)) {
            return null;
        }

        return pts;
    }

    /**
     * @param edge the edge to build the stair against.
     * @param beginInComp inner box edge of stair.
     * @param beginExComp external box edge
     * @param termCrit
     * @param rise
     * @param run
     * @return {beginExComp, beginInComp, endIn, endEx}
     */
    private static Point3d[] getStairPoints(
            LineSeg3D edge,
            Point3d beginInComp,
            Point3d beginExComp,
            ITermCriteria termCrit,
            double rise,
            double run) {
        // Climb direction for the given rise and run; termCrit chooses the stop plane from the two
        // start points and this direction.
        final Vector3d stairDir = getStairDir(edge, rise, run);
        final Plane3d limit = termCrit.getTermPlane(beginInComp, beginExComp, stairDir, rise, run);

        // if not parallel then can't be used.
        if (!Util3D.areParallel(limit, edge.getDir(), 1e-6)) {
            return null;
        }

        // start points raised by one rise; used when the limit isn't hit within that rise.
        final Point3d limInStart = new Point3d(beginInComp.x, beginInComp.y, beginInComp.z + rise);
        final Point3d limExStart = new Point3d(beginExComp.x, beginExComp.y, beginExComp.z + rise);

        // If the limit plane crosses the vertical segment from a start point up one rise, the
        // crossing becomes that side's base instead of the raised point.
        Point3d endIn = Inter3D.lineSegPlaneIntersection(beginInComp, limInStart, limit, 1e-6);
        if (endIn == null) {
            endIn = limInStart;
        }
        Point3d endEx = Inter3D.lineSegPlaneIntersection(beginExComp, limExStart, limit, 1e-6);
        if (endEx == null) {
            endEx = limExStart;
        }

        // project both sides along the stair direction onto the limit.
        final Point3d endInShift = Inter3D.rayPlaneIntersection(endIn, stairDir, limit, 1e-6);
        final Point3d endExShift = Inter3D.rayPlaneIntersection(endEx, stairDir, limit, 1e-6);

        // A climb direction parallel to the limit never reaches it, so there are no corners.
        if (endExShift == null || endInShift == null) {
            return null;
        }

        // Order matches the other corner builders: exterior start, interior start, interior end,
        // exterior end.
        return new Point3d[]{beginExComp, beginInComp, endInShift, endExShift};
    }

    /**
     * Meshes from the stored state, with lengths converted to Geometry.LENGTH_UNIT; the
     * point-based overload uses only the rise.
     */
    public Mesh[] getMesh() {
        return getMesh(
                d_attachedEdge1,
                d_tloc,
                d_attachedEdge2,
                d_width.getValue(Geometry.LENGTH_UNIT),
                d_rise.getValue(Geometry.LENGTH_UNIT),
                d_run.getValue(Geometry.LENGTH_UNIT));
    }

    /**
     * Returns null when getStairPoints rejects the edges, location or width.
     */
    private static Mesh[] getMesh(
            LineSeg3D edge1,
            double tloc1,
            LineSeg3D edge2,
            double width,
            double rise,
            double run) {
        Point3d[] stairPoints = getStairPoints(edge1, tloc1, edge2, width);

        if (stairPoints == null) {
            return null;
        }

        return getMesh(stairPoints, rise);
    }

    /**
     * Builds two meshes over one vertex array: quads for risers and treads, and line segments for
     * the two side profiles. Side A–D runs from corner 0 to 3 and side B–C from 1 to 2, each split
     * into stepCount equal risers.
     */
    public static Mesh[] getMesh(Point3d[] stairPoints, final double rise) {
        Point3d A = stairPoints[0];
        Point3d B = stairPoints[1];
        Point3d D = stairPoints[3];
        Point3d C = stairPoints[2];

        // Height change along each long side; negative when the stair descends from edge1, which
        // makes the risers below negative too.
        double deltaAD = D.z - A.z;
        double deltaBC = C.z - B.z;

        // # of stair segments
        double stepCount = Math.ceil(Math.abs(Math.max(Math.abs(deltaAD), Math.abs(deltaBC)) / rise));

        // The step count rounds the larger height change (by size) up to whole rises, e.g. deltaAD =
        // deltaBC = 3.0 and rise 0.18 give 16.67, so 17 steps, and d1 = 3.0 / 17 is the actual
        // height of each riser.
        double d1 = deltaAD / stepCount;
        double d2 = deltaBC / stepCount;

        // the point at the end of the first stair
        Point3d A1 = new Point3d(A.x, A.y, A.z + d1);
        // D1 and C1 sit one riser below the far corners, so points interpolated on A–D1 and B–C1
        // are riser bottoms and points on A1–D and B1–C are riser tops.
        Point3d D1 = new Point3d(D.x, D.y, D.z - d1);
        Point3d B1 = new Point3d(B.x, B.y, B.z + d2);
        Point3d C1 = new Point3d(C.x, C.y, C.z - d2);

        Mesh mesh1, mesh2;
        // One step needs no interpolation: a riser quad A, B, B1, A1 and a tread quad from its top
        // to C and D.
        if (Math.abs(stepCount) == 1.0) {
            Point3d[] vertexLocs = new Point3d[]{A, B, B1, A1, C, D};
            int[] topWinding = {0, 1, 2, 3, 3, 2, 4, 5};
            mesh1 = new Mesh(vertexLocs, topWinding, Mesh.POLYTYPE_QUADS);
            int[] botWinding = {1, 2, 2, 4, 0, 3, 3, 5};
            mesh2 = new Mesh(vertexLocs, botWinding, Mesh.POLYTYPE_LINESEGS);
            return new Mesh[]{mesh1, mesh2};
        }

        // Four vertices per step; the first step has one riser quad and each later step a tread
        // and a riser. E.g. 3 steps give 12 vertices and 4 * (2 * 3 - 1) = 20 indices: five quads,
        // or ten segments in the profile mesh.
        int vertCount = (int) (4 * stepCount);
        int planEdgeCount = 4 * (int) (stepCount * 2 - 1);
        int structEdgeCount = planEdgeCount;

        Point3d[] vertexLocs = new Point3d[vertCount];
        int[] topWinding = new int[planEdgeCount];
        int[] botWinding = new int[structEdgeCount];

        vertexLocs[0] = A;
        vertexLocs[1] = B;
        vertexLocs[2] = B1;
        vertexLocs[3] = A1;
        topWinding[0] = 0;
        topWinding[1] = 1;
        topWinding[2] = 2;
        topWinding[3] = 3;
        botWinding[0] = 0;
        botWinding[1] = 3;
        botWinding[2] = 1;
        botWinding[3] = 2;

        // Spacing of the interpolation so the last step lands exactly on D1, C1, D and C; with 3
        // steps curT takes 0.5 and then 1.
        double step = 1. / (stepCount - 1.);

        int v = 4;
        int e = 4;

        // The counter is a double and the loop runs stepCount - 1 times, once per step after the
        // first.
        for (double cur = 1; cur < stepCount; ++cur) {
            double curT = cur * step;
            vertexLocs[v + 0] = Util3D.linesegPoint(A, D1, curT);
            vertexLocs[v + 1] = Util3D.linesegPoint(B, C1, curT);
            vertexLocs[v + 2] = Util3D.linesegPoint(B1, C, curT);
            vertexLocs[v + 3] = Util3D.linesegPoint(A1, D, curT);

            // top surface
            topWinding[e + 0] = v - 1;
            topWinding[e + 1] = v - 2;
            topWinding[e + 2] = v + 1;
            topWinding[e + 3] = v - 0;

            // The quad above is the tread from the previous riser top to this riser's bottom; this
            // one is the new riser from its bottom points up to its top points.
            topWinding[e + 4] = v - 0;
            topWinding[e + 5] = v + 1;
            topWinding[e + 6] = v + 2;
            topWinding[e + 7] = v + 3;

            // bot surface
            botWinding[e + 0] = v - 1;
            botWinding[e + 1] = v - 0;

            botWinding[e + 2] = v - 0;
            botWinding[e + 3] = v + 3;

            // Pairs trace each side profile: the A side links the previous top to this bottom and
            // this bottom to this top, and the B side does the same with its own vertices.
            botWinding[e + 4] = v - 2;
            botWinding[e + 5] = v + 1;

            botWinding[e + 6] = v + 1;
            botWinding[e + 7] = v + 2;

            v += 4;
            e += 8;
        }

        mesh1 = new Mesh(vertexLocs, topWinding, Mesh.POLYTYPE_QUADS);
        mesh2 = new Mesh(vertexLocs, botWinding, Mesh.POLYTYPE_LINESEGS);

        return new Mesh[]{mesh1, mesh2};
    }

    /**
     * A stair never reports any point as walkable.
     */
    @Override
    public boolean isWalkable(Point3d point) {
        return false;
    }

    public Collection<IEgressComp> split(Point3d p1, Point3d p2) {
        return new ArrayList<IEgressComp>(0);
    }

    @Override
    public void getSearchGeom(SearchGeomCollector add, long flags) {
        getSearchGeom(this, add, flags);
    }

    /**
     * Search geometry is rebuilt from getGeometry on each call and attributed to owner, which may
     * be another object than this stair.
     */
    @Override
    public void getSearchGeom(final IGeomSource owner, SearchGeomCollector add, long flags) {

        Model geom = getGeometry();

        add.add(new EgressCompSearch(owner, geom, true));
    }

    /**
     * @return list of arrays of [ IEgressOccupiable, LineSeg3D, startT, endT ]
     */
    public static Collection<Object[]> getValidStartingSegs(
            MerlinData domain, Point3d start, Point3d end, double nearLen, boolean searchAll) {
        // find all objects within nearLen of start and end points.
        double maxAngle = DEF_MAX_EDGE_ANGLE.getValue(SI.RADIAN);

        // An empty list at either point means no shared edge is possible, so the second search
        // runs only when the first finds something.
        final Collection<Object[]> startSegs =
                getPotentialEdgeLocs(domain, start, nearLen, maxAngle, searchAll);
        if (startSegs.isEmpty()) {
            return Collections.EMPTY_LIST;
        }

        final Collection<Object[]> endSegs =
                getPotentialEdgeLocs(domain, end, nearLen, maxAngle, searchAll);
        if (endSegs.isEmpty()) {
            return Collections.EMPTY_LIST;
        }

        Collection<Object[]> ret = new ArrayList<Object[]>();

        for (Object[] oi: startSegs) {
            for(final Object[] oj : endSegs) {
                // Spaces are compared by identity and edges by equals, so two spaces holding an
                // identical edge produce separate results.
                if (oi[0] == oj[0] && oi[1].equals(oj[1])) {
                    final LineSeg3D edge = (LineSeg3D) oi[1];
                    double startT = edge.getT(start);
                    double endT = edge.getT(end);
                    ret.add(new Object[] {oi[0], oi[1], startT, endT});
                }
            }
        }

        return ret;
    }

    /**
     * get an egress stair whose first edge runs from start to side and whose second edge lies
     * near end.
     */
    public static EgressStair findStair(
            MerlinData domain,
            String name,
            Point3d start,
            Point3d side,
            Point3d end,
            UnitDouble rise,
            UnitDouble run,
            double maxAngle,
            double nearLen,
            boolean strict,
            boolean searchAll) {
        // find all objects within nearLen of start and end points.

        final Collection<Object[]> startSegs =
                getValidStartingSegs(domain, start, side, nearLen, searchAll);
        if (startSegs.isEmpty()) {
            return null;
        }

        final Collection<Object[]> endSegs =
                getPotentialEdgeLocs(domain, end, nearLen, maxAngle, searchAll);
        if (endSegs.isEmpty()) {
            return null;
        }

        for (Object[] oi : startSegs) {
            for(final Object[] oj : endSegs) {
                EgressStair stair =
                        findBoundaryStair(
                                name,
                                (IEgressOccupiable) oi[0],
                                (LineSeg3D) oi[1],
                                (Double) oi[2],
                                (Double) oi[3],
                                (IEgressOccupiable) oj[0],
                                (LineSeg3D) oj[1],
                                rise,
                                run,
                                maxAngle,
                                strict);

                if (stair != null) {
                    return stair;
                }
            }
        }

        return null;
    }

    /**
     * Like the start-side-end form, but the span begins at start's nearest parameter and extends
     * by width as a fraction of that edge; e.g. width 1 on a 4-long edge from t 0.2 gives 0.2 to
     * 0.45.
     */
    public static EgressStair findStair(
            MerlinData domain,
            String name,
            Point3d start,
            Point3d end,
            UnitDouble width,
            UnitDouble rise,
            UnitDouble run,
            double maxAngle,
            double nearLen,
            boolean strict,
            boolean searchAll) {
        // find all objects within nearLen of start and end points.

        double relThresh = nearLen;

        final Collection<Object[]> startSegs =
                getPotentialEdgeLocs(domain, start, relThresh, maxAngle, searchAll);
        if (startSegs.isEmpty()) {
            return null;
        }
        final Collection<Object[]> endSegs =
                getPotentialEdgeLocs(domain, end, relThresh, maxAngle, searchAll);
        if (endSegs.isEmpty()) {
            return null;
        }

        for (Object[] startSeg:startSegs) {
            for (Object[] endSeg : endSegs) {
                double relWidth =
                        width.getValue(Geometry.LENGTH_UNIT)
                                / ((LineSeg3D) startSeg[1]).length();
                double loc = (Double) startSeg[2];
                EgressStair stair =
                        findBoundaryStair(
                                name,
                                (IEgressOccupiable) startSeg[0],
                                (LineSeg3D) startSeg[1],
                                loc,
                                loc + relWidth,
                                (IEgressOccupiable) endSeg[0],
                                (LineSeg3D) endSeg[1],
                                rise,
                                run,
                                maxAngle,
                                strict);

                if (stair != null) {
                    return stair;
                }
            }
        }

        return null;
    }

    /**
     * Builds a stair between two known edges. It refuses stairs at either end, edge directions
     * differing by more than maxAngle, spans StrutUtil cannot resolve and results with no rise.
     * The stair's width and midpoint come from the strut, not from t1 and t2 directly.
     */
    public static EgressStair findBoundaryStair(
            String name,
            IEgressOccupiable c1,
            LineSeg3D e1,
            double t1,
            double t2,
            IEgressOccupiable c2,
            LineSeg3D e2,
            UnitDouble rise,
            UnitDouble run,
            double maxAngle,
            boolean strict) {

        // Stairs are never chained to stairs; the handles pass null spaces, which pass this test.
        if (c1 instanceof EgressStair || c2 instanceof EgressStair) {
            return null;
        }

        // Angle between the two unit directions; the handles pass Double.MAX_VALUE to disable this
        // test.
        if (Util3D.lineAngle(e1.getDirN(), e2.getDirN()) > maxAngle) {
            return null;
        }

        // find strut reported in pt[0] pt[1] order.
        StrutUtil.StrutParam param = StrutUtil.calcStrutParam(e1, e2, t1, t2, 0, strict);

        if (param == null) {
            return null;
        }

        // Corner check only; the stored values are the strut's.
        if (getStairPoints(e1, param.midt, e2, param.width) == null) {
            return null;
        }

        return new EgressStair(
                name, c1, c2, e1, e2, param.midt, new UnitDouble(param.width, Geometry.LENGTH_UNIT), rise, run);
    }

    /**
     * @return list of Object[] = {IEgressOccupiable, LineSeg3D, t}
     */
    public static Collection<Object[]> getPotentialEdgeLocs(
            MerlinData domain, Point3d loc, double nearLen, double maxAngle, boolean searchAll) {
        PointGeomFinder<IEgressOccupiable> finder =
                new PointGeomFinder<IEgressOccupiable>(loc, nearLen, IEgressOccupiable.class);

        if (!domain.geomLocation.getLocator().find(finder, searchAll)) {
            return Collections.EMPTY_LIST;
        }

        return getPotentialEdgeLocs(finder.getResults().keySet(), loc, nearLen, maxAngle).values();
    }

    /**
     * @return Object[] = {LineSeg3D,t}
     */
    public static Object[] getPotentialEdgeLoc(
            IEgressOccupiable obj, Point3d loc, double nearLen, double maxAngle) {
        Object[] ret = null;
        Collection<Object[]> candidates =
                getPotentialEdgeLocs(Arrays.asList(obj), loc, nearLen, maxAngle).values();

        if (!candidates.isEmpty()) {
            Object[] tmp = candidates.iterator().next();
            ret = new Object[]{tmp[1], tmp[2]};
        }

        return ret;
    }

    /**
     * @return map of distances to Object[] = {IEgressOccupiable, LineSeg3D, t}
     */
    private static TreeMap<Double, Object[]> getPotentialEdgeLocs(
            Collection<? extends IEgressOccupiable> allCandidates,
            Point3d loc,
            double nearLen,
            double maxAngle) {

        // Because equal distances never compare as 0, entries with equal distance are all kept,
        // but a lookup by key would not find them; both callers read the map only through
        // values().
        TreeMap<Double, Object[]> candidates =
                new TreeMap<Double, Object[]>(
                        new Comparator<Double>() {

							@Override
                            public int compare(Double o1, Double o2) {
                                int tmp = o1.compareTo(o2);
                                if (tmp == 0) {
                                    return -1; // -1 will allow duplicate keys.
                                } else {
                                    return tmp;
                                }
                            }
                        });

        for (IEgressOccupiable candidate : allCandidates) {
            Collection<LineSeg3D> edges = candidate.getBoundary();
            for (LineSeg3D edge : edges) {
                // Zero-length edges have no direction and are skipped.
                if (edge.p1.epsilonEquals(edge.p2, 1e-6)) {
                    continue;
                }

                Vector3d dir = edge.getDir();

                // Angle between the edge and the horizontal stair plane; wall edges fail the limit
                // below while edges sloped up to it pass.
                double ang = Util3D.angleWithPlane(s_stairPlane, dir, 1e-6);

                // the max angle of deviation allowed between stairplane's xy and the edge found.
                if (theUtil.gt(ang, maxAngle, 1e-6)) {
                    continue;
                }

                double curT = Inter3D.nearestTOnLine(edge.p1, dir, loc);
                // Nearest parameter clamped to 0..1 within 1e-6; the code treats NaN as no valid
                // parameter and skips the edge.
                curT = Util.clampTIfValid(curT, 0, 1, 1e-6);
                if (Double.isNaN(curT)) {
                    continue;
                }

                Point3d curPt = Util3D.linePoint(edge.p1, dir, curT);
                double dist = curPt.distance(loc);

                // Strictly closer than nearLen; with 1e-6 the point must practically lie on the
                // edge.
                if (dist < nearLen) {
                    candidates.put(dist, new Object[]{candidate, edge, curT});
                }
            }
        }

        return candidates;
    }

    /**
     * Single-point form: for each edge near p, nearest first, a span of the given width starts at
     * p's parameter and climbs until boundCrit's plane. It passes true as doubleSide, which
     * becomes the iterate flag of Geometry.getEdgeSegment.
     */
    public static EgressStair findStair(
            MerlinData domain,
            String name,
            Point3d p,
            UnitDouble width,
            UnitDouble rise,
            UnitDouble run,
            double nearLen,
            ITermCriteria boundCrit,
            boolean searchAll) {

        Collection<Object[]> shortLinks =
                getPotentialEdgeLocs(domain, p, nearLen, DEF_MAX_EDGE_ANGLE.getValue(SI.RADIAN), searchAll);

        if (shortLinks.isEmpty()) {
            return null;
        }
        double lenWid = width.getValue(Geometry.LENGTH_UNIT);
        for (Object[] shortLink : shortLinks) {
            double relW = lenWid / ((LineSeg3D) shortLink[1]).length();
            double t = (Double) shortLink[2];
            EgressStair stair =
                    findBoundaryStair(
                            domain,
                            name,
                            (IEgressOccupiable) shortLink[0],
                            (LineSeg3D) shortLink[1],
                            t,
                            t + relW,
                            rise,
                            run,
                            boundCrit,
                            true,
                            searchAll);

            if (stair != null) {
                return stair;
            }
        }

        return null;
    }

    /**
     * Start and side must lie on one edge; the span between their parameters climbs to boundCrit's
     * plane, with doubleSide false.
     */
    public static EgressStair findStair(
            MerlinData domain,
            String name,
            Point3d start,
            Point3d side,
            UnitDouble rise,
            UnitDouble run,
            double nearLen,
            ITermCriteria boundCrit,
            boolean searchAll) {

        Collection<Object[]> shortLinks =
                getValidStartingSegs(domain, start, side, nearLen, searchAll);

        if (shortLinks.isEmpty()) {
            return null;
        }

        for (Object[] link: shortLinks) {
            EgressStair stair =
                    findBoundaryStair(
                            domain,
                            name,
                            (IEgressOccupiable) link[0],
                            (LineSeg3D) link[1],
                            (Double) link[2],
                            (Double) link[3],
                            rise,
                            run,
                            boundCrit,
                            false,
                            searchAll);

            if (stair != null) {
                return stair;
            }
        }

        return null;
    }

    /**
     * Builds a stair that climbs from a span on e1 until the termCrit plane, then tries each face
     * of each touching space as its own limit. The face giving the shortest positive side length,
     * with an end corner inside it, becomes conn2 and supplies edge2; with no such face the stair
     * ends at the termCrit plane with conn2 null.
     */
    public static EgressStair findBoundaryStair(
            MerlinData domain,
            String name,
            IEgressOccupiable c1,
            LineSeg3D e1,
            double t1,
            double t2,
            UnitDouble rise,
            UnitDouble run,
            ITermCriteria termCrit,
            boolean doubleSide,
            boolean allFloors) {

        // Span centred on the midpoint of t1..t2 with width |t1 - t2| times the edge length; e.g.
        // t 0.2 and 0.4 on a 10-long edge give mid 0.3 and width 2.
        Point3d[] segs =
                getBeginningStairPointsFromMid(
                        e1, (t1 + t2) * .5, Math.abs(t1 - t2) * e1.length(), doubleSide, 0, 1);

        if (segs == null) {
            return null;
        }

        final double riseVal = rise.getValue(Geometry.LENGTH_UNIT);
        final double runVal = run.getValue(Geometry.LENGTH_UNIT);

        // segs[0] is the interior start and segs[1] the exterior, so corner 0 of the result is
        // segs[1].
        Point3d[] stairPts = getStairPoints(e1, segs[0], segs[1], termCrit, riseVal, runVal);
        if (stairPts == null) {
            return null;
        }

        // Squared side length, corner 0 to 3, of the longest allowed stair; a face must not give a
        // longer one.
        double bestDist = stairPts[0].distanceSquared(stairPts[3]);
        IEgressOccupiable c2 = null;
        LineSeg3D e2 = new LineSeg3D(stairPts[3], stairPts[2]);
        // Spaces whose search bounds meet the longest stair's polygon, across all floors when
        // allFloors is true.
        final Collection<IEgressOccupiable> potentialBoundaries =
                getPotentialTouchingRooms(domain, stairPts, allFloors);

        for (final IEgressOccupiable potential : potentialBoundaries) {
            // The starting space is skipped so the stair cannot end on a face of its own room.
            if (potential == c1) {
                continue;
            }

            Model model = potential.getGeometry();

            for (Face face : potential.getFaces()) {

                final ITermCriteria faceCrit = new CustomTermCrit(face.plane);
                final Point3d[] facePts = getStairPoints(e1, segs[0], segs[1], faceCrit, riseVal, runVal);

                if (facePts == null) {
                    continue;
                }

                final Point3d p0 = facePts[0];
                final Point3d p1 = facePts[1];
                final Point3d p3 = facePts[3];
                final Point3d p2 = facePts[2];

                // A face counts only if end corner 2 or 3 lies within it.
                if (model.pointInFace(face, p2) == null
                        && model.pointInFace(face, p3) == null) {
                    continue;
                }

                double dist = p0.distanceSquared(p3);
                // Lengths within 1e-6 count as ties and the later face wins; a near-zero length
                // would mean no run and is skipped.
                if (dist > 1e-6 && theUtil.le(dist, bestDist, 1e-6)) {
                    bestDist = dist;
                    c2 = potential;
                    e2 = new LineSeg3D(p3, p2);
                }
            }
        }

        // Width is the distance between the span ends and the midpoint's parameter on e1 becomes
        // d_tloc.
        if (e2 != null) {
            double width = segs[0].distance(segs[1]);
            Point3d mid = Util3D.getMidPoint(segs[0], segs[1]);
            double loc = Util3D.tOnLineSeg(e1.p1, e1.p2, mid);

            return new EgressStair(name, c1, c2, e1, e2, loc, new UnitDouble(width, Geometry.LENGTH_UNIT), rise, run);
        }

        return null;
    }

    /**
     * Runs a locator search whose region test accepts boxes intersecting the stair polygon and
     * gathers every hit source that is a space but not a stair; the search counts as successful
     * once any room is gathered.
     */
    private static Collection<IEgressOccupiable> getPotentialTouchingRooms(
            MerlinData domain, final Point3d[] maxStairPoints, boolean allFloors) {

        final Set<IEgressOccupiable> rooms = new LinkedIdentityHashSet();

        domain.geomLocation.getLocator().find(new GeomLocator.GeomFinder(new RTree.IRTreeTest() {
            @Override
            public int testContainment(AABox region) {
                return Inter3D.faceAABoxIsect(1e-6, region, maxStairPoints) ? AABox.INTERSECTING : AABox.OUTSIDE;
            }
        }, new GeomLocator.GeomSearchResult() {
            @Override
            public boolean wasGeomFound() {
                return !rooms.isEmpty();
            }

            @Override
            public boolean boundsWereHit(SearchGeom sg) {
                if (sg.getSource() instanceof IEgressOccupiable && !(sg.getSource() instanceof EgressStair)) {
                    rooms.add((IEgressOccupiable) sg.getSource());
                }
                return true;
            }
        }), allFloors);

        return rooms;
    }

    public boolean add(IEgressComp other) {
        return false;
    }

    public boolean sub(IEgressComp other) {
        return false;
    }

    /**
     * Box of the quad mesh, rebuilt from the corners on each call.
     */
    @Override
    public AABox getBoundingBox() {
        return getMesh()[0].getBoundingBox();
    }

    /**
     * Builds a new model on each call: each quad face goes into group 0 and the side-profile
     * segments into group 1, which getBoundary and findBoundaries filter on.
     */
    @Override
    public Model getGeometry() {
        Mesh[] meshes = getMesh();
        ArrayList<ISolid2D> faces = new ArrayList<ISolid2D>();
        meshes[0].getFaces(faces, 0);
        List boundaryLines = meshes[1].getWorldBoundary(0);

        Model model = new Model();

        for(ISolid2D face : faces) {
            GeomUtil.addFaceToModel(model, 0, face.getPlane(), face.getBoundary().toWorldParms(0));
        }

        model.addEdges(1, boundaryLines);
        return model;
    }

    @Override
    public Collection<Face> getFaces() {
        return getGeometry().getFaces();
    }

    /**
     * Walks the edges of every face loop and keeps only those in group 1, the profile group added
     * by getGeometry.
     */
    @Override
    public List<LineSeg3D> getBoundary() {
        List<LineSeg3D> ret = new ArrayList<LineSeg3D>();
        for (Face f : getGeometry().getFaces()) {
            for (FaceLoop fl : f.edgeLoops) {
                for (EdgeUse e : fl.edges) {
                    if (e.edge.partOfGroup(1)) {
                        LineSeg3D curSeg = new LineSeg3D(e.v1().loc, e.v2().loc);
                        ret.add(curSeg);
                    }
                }
            }
        }

        return ret;
    }

    /**
     * Same group-1 filter applied to the edges the test selects.
     */
    @Override
    public List<IParametric3D> findBoundaries(RTree.IRTreeTest test) {
        List<IParametric3D> ret = new ArrayList<IParametric3D>();

        for (Edge e : getGeometry().findEdge(test)) {
            if (e.partOfGroup(1)) {
                ret.add(e.curve);
            }
        }

        return ret;
    }

    /**
     * Tags the quad mesh as stair geometry and the profile mesh as boundary, both from one base
     * meta carrying visibility and colour.
     */
    @Override
    public Collection<? extends IGeom> getDisplayGeom(GeomMeta meta) {
        Meta baseMeta = meta.get(isVisible(), getColor());
        Meta polyMeta = baseMeta.set(EgressMeta.TYPE, EgressMeta.TYPE_STAIR);

        Meta boundaryMeta = baseMeta.set(EgressMeta.TYPE, EgressMeta.TYPE_BOUNDARY);

        Mesh[] meshes = getMesh();
        meshes[0].setMeta(polyMeta);
        meshes[1].setMeta(boundaryMeta);

        return Arrays.asList(meshes);
    }

    /**
     * Returns planar pieces of the stair polygon: one convex polygon and its outline when the four
     * corners are coplanar within 1e-6, otherwise two triangles, corners 0,1,2 and 0,2,3, each
     * with an outline path in its own plane's local coordinates.
     */
    @Override
    public Collection<? extends IPlanarGeom> getInfernoGeom(double prec) {

        final Point3d[] pts = getStairPoints();
        assert pts != null;

        final Plane3d plane = new Plane3d(new Point3d[]{pts[0], pts[1], pts[2]});

        // Distance of corner 3 from the plane of the other three tests whether the polygon is flat
        // or twisted.
        final double len = plane.distance(pts[3]);

        if (len < 1e-6) {
            final ConvexPoly convex = new ConvexPoly(pts);
            final IOutline2D bounds = convex.getBoundary();

            return Arrays.<IPlanarGeom>asList(convex, bounds);
        }

        final ConvexPoly poly1 = new ConvexPoly(pts[0], pts[1], pts[2]);
        final Matrix4d w2l1 = Util.getWorldToLocalXform(poly1.getPlane());
        final PolyLine2d bounds1 = new PolyLine2d(
                ShapeUtil.toPath(w2l1,
                        new Point3d[]{
                                pts[0],
                                pts[1],
                                pts[2],
                        }));
        bounds1.setPlane(poly1.getPlane());

        final ConvexPoly poly2 = new ConvexPoly(pts[0], pts[2], pts[3]);
        final Matrix4d w2l2 = Util.getWorldToLocalXform(poly2.getPlane());
        final PolyLine2d bounds2 = new PolyLine2d(
                ShapeUtil.toPath(w2l2,
                        new Point3d[]{
                                pts[2],
                                pts[3],
                                pts[0],
                        }));
        bounds2.setPlane(poly2.getPlane());

        return Arrays.<IPlanarGeom>asList(poly1, poly2, bounds1, bounds2);
    }

    public Collection<IEgressComp> separate() {
        return Collections.emptyList();
    }

    public Collection<? extends IEgressComp> addBoundary(Point3d start, Point3d end, double tol) {
        return Arrays.asList(this);
    }

    /**
     * In Geometry.AREA_UNIT; getLength divides this by the width.
     */
    @Override
    public UnitDouble getArea() {
        // area of stair is just the area of the rectangle defined by the boundary.

        Point3d[] boundary = getStairPoints();

        ConvexPoly rect = new ConvexPoly(boundary);
        return new UnitDouble(rect.getArea(0), Geometry.AREA_UNIT);
    }

    /**
     * Always two room handles, one fixing each edge, plus two edge-location handles for each
     * connected end, one per corner of that side, so at most six.
     */
    @Override
    public Collection<? extends IHandle> generateManipHandles() {
        List<IHandle> ret = new ArrayList<IHandle>(6);

        ret.add(new RoomHandle(true));
        ret.add(new RoomHandle(false));

        if (d_conn1 != null) {
            ret.add(new EdgeLocHandle(true, true));
            ret.add(new EdgeLocHandle(true, false));
        }

        if (d_conn2 != null) {
            ret.add(new EdgeLocHandle(false, true));
            ret.add(new EdgeLocHandle(false, false));
        }

        return ret;
    }

    /**
     * Slides the stair along one attached edge: the drag picks a point on the selected edge, and a
     * new stair of the current width is built from there toward the other edge.
     */
    private class EdgeLocHandle extends Handle {

        /**
         * d_edge1 selects edge1 or edge2; d_point1 selects the first or second corner of that side
         * and the direction the width is measured.
         */
        private final boolean d_edge1;
        private final boolean d_point1;

        public EdgeLocHandle(boolean edge1, boolean point1) {
            super();
            d_edge1 = edge1;
            d_point1 = point1;
        }

        @Override
        public boolean equals(Object o) {
            if (!(o instanceof EdgeLocHandle)) {
                return false;
            }

            EdgeLocHandle other = (EdgeLocHandle) o;
            return super.equals(o) && d_edge1 == other.d_edge1 && d_point1 == other.d_point1;
        }

        @Override
        public Point3d getLocation() {

            final Point3d[] pts = EgressStair.this.getStairPoints();

            // Edge 1 handles sit on corners 0 and 1, edge 2 handles on corners 2 and 3.
            if (d_edge1) {
                return d_point1 ? pts[0] : pts[1];
            } else {
                return d_point1 ? pts[2] : pts[3];
            }
        }

        @Override
        public boolean modifyHandleLocation(Vector3d vec1, Point3d start, Point3d vec2) {
            final LineSeg3D selectedEdge;
            final LineSeg3D otherEdge;

            if (d_edge1) {
                selectedEdge = d_tempStair.d_attachedEdge1;
                otherEdge = d_tempStair.d_attachedEdge2;
            } else {
                selectedEdge = d_tempStair.d_attachedEdge2;
                otherEdge = d_tempStair.d_attachedEdge1;
            }

            // The drag ray is cut with the horizontal plane at the selected edge's p1 height, so
            // the handle moves at that edge's level.
            final Plane3d horiz = new Plane3d(0, 0, 1, -selectedEdge.p1.z);

            final Point3d intr = Inter3D.rayPlaneIntersection(start, vec1, horiz, 1e-6);

            if (intr == null) {
                return false;
            }

            // project intr to inter edge as a guess for new loc
            final Point3d cur = Inter3D.nearestPointOnLine(selectedEdge.p1, selectedEdge.getDirN(), intr);
            // First-corner handles pass a negative width, e.g. width 1.2 becomes -1.2, so the span
            // runs toward p1 from the dragged point.
            final double dir = d_point1 ? -1 : 1;

            // The span is sought on whichever nearby edge lies within 1e-6 of the projected point,
            // searching all floors.
            final Point3d[] strutBounds =
                    getBeginningStairPointsFromSide(
                            EgressStair.this.getDomain(), cur, dir * d_tempStair.d_width.getValue(Geometry.LENGTH_UNIT), true, true);

            if (strutBounds == null) {
                return false;
            }

            // Span ends as parameters on the selected edge; t1 exceeds t2 when the width was
            // negative.
            final double t1 = Util3D.tOnLineSeg(selectedEdge.p1, selectedEdge.p2, strutBounds[0]);
            final double t2 = Util3D.tOnLineSeg(selectedEdge.p1, selectedEdge.p2, strutBounds[1]);

            // Parameters on the other edge matching the selected edge's ends, giving a link
            // segment across the whole far side that runs opposite to the selected edge.
            final double end1 = StrutUtil.getCorrespondingT(selectedEdge, otherEdge, selectedEdge.p2, false);
            final double end2 = StrutUtil.getCorrespondingT(selectedEdge, otherEdge, selectedEdge.p1, false);

            Point3d end1Pt = Util3D.linePoint(otherEdge.p1, otherEdge.getDir(), end1);
            Point3d end2Pt = Util3D.linePoint(otherEdge.p1, otherEdge.getDir(), end2);

            LineSeg3D shortLink = new LineSeg3D(end1Pt, end2Pt);

            // Connections are null here, so imprinting clears this stair's connections during the
            // drag; finish restores those saved in start. Double.MAX_VALUE disables the angle
            // check.
            EgressStair other = findBoundaryStair(
                    d_tempStair.getName(), null, selectedEdge, t1, t2,
                    null, shortLink, d_tempStair.d_rise, d_tempStair.d_run, Double.MAX_VALUE, true);

            if (other == null) {
                return false;
            }

            // A stair built from edge2 has edge2 first, so it is rebuilt in the other direction to
            // keep this stair's edge order.
            if (!d_edge1) {
                other = reverseStair(other);
            }
            if (other == null) {
                return false;
            }

            EgressStair.this.imprintFrom(other);
            return true;
        }
    }

    /**
     * Moves the far end while one edge stays fixed: it first snaps to a boundary edge under the
     * dragged point, otherwise moves a copy of the fixed edge to the dragged point and ends the
     * stair there.
     */
    private class RoomHandle extends Handle {

        private final boolean d_edge1Fixed;

        public RoomHandle(boolean fixEdge1) {
            super();
            d_edge1Fixed = fixEdge1;
        }

        @Override
        public boolean equals(Object o) {
            if (!(o instanceof RoomHandle)) {
                return false;
            }

            RoomHandle other = (RoomHandle) o;
            return super.equals(o) && d_edge1Fixed == other.d_edge1Fixed;
        }

        @Override
        public Point3d getLocation() {
            final Point3d[] pts = EgressStair.this.getStairPoints();
            if (d_edge1Fixed) {
                // The handle sits at the middle of the side opposite the fixed edge.
                return Util3D.getMidPoint(pts[2], pts[3]);
            } else {
                return Util3D.getMidPoint(pts[0], pts[1]);
            }
        }

        @Override
        public boolean modifyHandleLocation(Vector3d vec1, Point3d start, Point3d vec2) {
            final Point3d[] pts = d_tempStair.getStairPoints();

            final LineSeg3D fixedEdge = d_edge1Fixed ? d_tempStair.d_attachedEdge1 : d_tempStair.d_attachedEdge2;
            // Fixed-side corners are 0 and 1 for edge1 and 2 and 3 for edge2; the modulo keeps the
            // second index within the four corners.
            final int startInd = d_edge1Fixed ? 0 : 2;

            final Point3d start1 = pts[startInd];
            final Point3d start2 = pts[(startInd + 1) % 4];

            // The fixed side's span as parameters on the fixed edge.
            final double in1 = Inter3D.nearestTOnLineSeg(fixedEdge.p1, fixedEdge.p2, start1);
            final double in2 = Inter3D.nearestTOnLineSeg(fixedEdge.p1, fixedEdge.p2, start2);

            EgressStair other = null;
            final double maxAngle = DEF_MAX_EDGE_ANGLE.getValue(SI.RADIAN);

            // vec2 is taken as the dragged point; edges within 1e-6 of it, searched with searchAll
            // false, are tried as the new far end.
            Collection<Object[]> movedLinks =
                    getPotentialEdgeLocs(EgressStair.this.getDomain(), vec2, 1e-6, DEF_MAX_EDGE_ANGLE.getValue(SI.RADIAN), false);

            if (!movedLinks.isEmpty()) {
                for (Object[] link : movedLinks) {
                    other =
                            findBoundaryStair(
                                    EgressStair.this.getName(),
                                    null,
                                    fixedEdge,
                                    in1,
                                    in2,
                                    (IEgressOccupiable) link[0],
                                    (LineSeg3D) link[1],
                                    d_tempStair.d_rise,
                                    d_tempStair.d_run,
                                    maxAngle,
                                    false);

                    if (other != null) {
                        break;
                    }
                }
            }

            // No edge under the point: a plane through the fixed side's midpoint, with its normal
            // along that side, catches the drag ray, and the offset from the midpoint to the hit
            // moves the fixed edge there.
            if (other == null) {
                final Point3d mid = Util3D.getMidPoint(start1, start2);
                final Vector3d norm = Util3D.vectorN(start1, start2);
                final Plane3d mv = new Plane3d(norm, mid);

                final Point3d intr = Inter3D.rayPlaneIntersection(start, vec1, mv, 1e-6);
                if (intr == null) {
                    return false;
                }

                final Vector3d off = Util3D.vector(mid, intr);

                final Matrix4d xlate = Util.translateMat(off.x, off.y, off.z);

                // the fixed edge moved to the handle, reversed
                final LineSeg3D newFixed = fixedEdge.transform(xlate).reverse();

                other = findBoundaryStair(
                        EgressStair.this.getName(), null, fixedEdge, in1, in2,
                        null, newFixed, d_tempStair.d_rise, d_tempStair.d_run, Double.MAX_VALUE, true);

                if (other == null) {
                    return false;
                }
            }

            // Stairs here are built from the fixed edge; when that is edge2 the result is reversed
            // so edge1 stays first.
            if (!d_edge1Fixed) {
                other = reverseStair(other);
            }
            if (other == null) {
                return false;
            }

            EgressStair.this.imprintFrom(other);
            return true;
        }
    }

    /**
     * Shared drag protocol: start takes the snapshot from getRestoreObj, each drag imprints a new
     * stair onto this one, and finish copies the snapshot back when undo is false and keeps the
     * dragged state when it is true. Both paths take connections from the snapshot and mark
     * topology dirty.
     */
    private abstract class Handle extends AHandle {

        protected EgressStair d_tempStair;

        @Override
        public IManipulatable getAttachedObj() {
            return EgressStair.this;
        }

        @Override
        public void start() {
            // The live connections are put on the snapshot so that modifyHandleLocation and finish
            // can use them.
            d_tempStair = (EgressStair) EgressStair.this.getRestoreObj();

            d_tempStair.d_conn1 = d_conn1;
            d_tempStair.d_conn2 = d_conn2;
        }

        @Override
        public void finish(boolean undo) {
            if (!undo) {
                EgressStair.this.imprintFrom(d_tempStair);
            }

            d_conn1 = d_tempStair.d_conn1;
            d_conn2 = d_tempStair.d_conn2;

            EgressStair.this.markTopoDirty();
            d_tempStair = null;
        }

        /**
         * Rebuilds a stair starting from its second edge: the span between corners 2 and 3 becomes
         * the start and edge1 the far end, with the connections swapped; null if the reversed
         * stair fails the checks.
         */
        protected EgressStair reverseStair(EgressStair other) {
            final Point3d[] pts = other.getStairPoints();
            final LineSeg3D edge = other.d_attachedEdge2;
            final double t1 = Util3D.tOnLineSeg(edge.p1, edge.p2, pts[2]);
            final double t2 = Util3D.tOnLineSeg(edge.p1, edge.p2, pts[3]);

            EgressStair ret = findBoundaryStair(
                    other.getName(), other.d_conn2, other.d_attachedEdge2, t1, t2,
                    other.d_conn1, other.d_attachedEdge1, other.d_rise, other.d_run, Double.MAX_VALUE, false);

            return ret;
        }
    }

    /**
     * Supplies the plane where a stair built by the finder methods stops, given the interior and
     * exterior start points, the climb direction, rise and run.
     */
    public interface ITermCriteria extends Serializable {

         Plane3d getTermPlane(
                Point3d beginInComp, Point3d beginExComp, Vector3d stairDir, double rise, double run);
    }

    /**
     * Stops at a vertical plane a horizontal distance d_maxRun from the interior start along the
     * climb direction; e.g. maxRun 3 with direction (0, -0.3, 0.18) gives a plane with normal -y
     * through a point 3 units along -y.
     */
    public static class RunTermCrit implements ITermCriteria {

        static final long serialVersionUID = 1L;

        public final double d_maxRun;

        public RunTermCrit(double maxRun) {
            assert (maxRun > 0);
            d_maxRun = maxRun;
        }

        @Override
        public boolean equals(Object o) {
            return o instanceof RunTermCrit && d_maxRun == ((RunTermCrit) o).d_maxRun;
        }

        @Override
        public Plane3d getTermPlane( Point3d beginInComp, Point3d beginExComp, Vector3d stairDir, double rise, double run) {
            final Vector3d dir = new Vector3d(stairDir.x, stairDir.y, 0);
            dir.normalize();
            final Point3d pt = Util3D.add(beginInComp, Util3D.scale(dir, d_maxRun));
            return new Plane3d(dir, pt);
        }
    }

    /**
     * Stops at a horizontal plane d_rise above the interior start, or below it when the stair
     * descends; e.g. start z 2 and d_rise 3 give z = 5 or z = -1.
     */
    public static class RiseTermCrit implements ITermCriteria {

        static final long serialVersionUID = 1L;

        public final double d_rise;

        public RiseTermCrit(double rise) {
            assert (rise > 0);
            d_rise = rise;
        }

        @Override
        public boolean equals(Object o) {
            return o instanceof RiseTermCrit && d_rise == ((RiseTermCrit) o).d_rise;
        }

        @Override
        public Plane3d getTermPlane(Point3d beginInComp, Point3d beginExComp, Vector3d stairDir, double rise, double run) {
            double pos = stairDir.z < 0 ? beginInComp.z - d_rise : beginInComp.z + d_rise;

            return new Plane3d(0, 0, 1, -pos);
        }
    }

    /**
     * Stops at a plane normal to the full sloped direction, d_maxLength along it from the interior
     * start, so the length is measured along the slope.
     */
    public static class LengthTermCrit implements ITermCriteria {

        static final long serialVersionUID = 1L;

        public final double d_maxLength;

        public LengthTermCrit(double maxLength) {
            assert (maxLength > 0);
            d_maxLength = maxLength;
        }

        @Override
        public boolean equals(Object o) {
            return o instanceof LengthTermCrit && d_maxLength == ((LengthTermCrit) o).d_maxLength;
        }

        @Override
        public Plane3d getTermPlane(Point3d beginInComp, Point3d beginExComp, Vector3d stairDir, double rise, double run) {
            final Vector3d dir = new Vector3d(stairDir);
            dir.normalize();

            final Point3d pt = Util3D.add(beginInComp, Util3D.scale(dir, d_maxLength));

            return new Plane3d(dir, pt);
        }
    }

    /**
     * Stops at a horizontal plane d_numSteps rises from the interior start; e.g. 10 steps of rise
     * 0.18 give a plane 1.8 above it.
     */
    public static class StepCountTermCrit implements ITermCriteria {

        static final long serialVersionUID = 1L;

        public final double d_numSteps;

        public StepCountTermCrit(double numSteps) {
            d_numSteps = numSteps;
        }

        @Override
        public boolean equals(Object o) {
            return o instanceof StepCountTermCrit && d_numSteps == ((StepCountTermCrit) o).d_numSteps;
        }

        @Override
        public Plane3d getTermPlane(Point3d beginInComp, Point3d beginExComp, Vector3d stairDir, double rise, double run) {
            double height = d_numSteps * rise;
            return new Plane3d(0, 0, 1, -(beginInComp.z + height));
        }
    }

    /**
     * Always returns the same plane; updateTopo and findBoundaryStair use it for a horizontal
     * level or a room face.
     */
    public static class CustomTermCrit implements ITermCriteria {

        static final long serialVersionUID = 1L;

        public final Plane3d d_plane;

        public CustomTermCrit(Plane3d limit) {
            d_plane = limit;
        }

        @Override
        public boolean equals(Object o) {
            return o instanceof CustomTermCrit && d_plane.equals(((CustomTermCrit) o).d_plane);
        }

        @Override
        public Plane3d getTermPlane(Point3d beginInComp, Point3d beginExComp, Vector3d stairDir, double rise, double run) {
            return d_plane;
        }
    }

    /**
     * Throws the given throwable unchanged; the unchecked generic cast lets checked exceptions
     * leave a method that declares none, and the return type only lets callers write throw.
     */
    private static <T extends Throwable> RuntimeException rethrowUnchecked(Throwable pokemon) throws T {
        throw (T) pokemon;
    }
}
