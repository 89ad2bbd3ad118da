/*
 * Represents an egress room as a planar face model whose edges carry integer groups: group 1 marks
 * room boundary edges, group 0 marks interior ones, and Integer.MAX_VALUE temporarily marks
 * foreign faces or edges during edits. The room also tracks the occupants, connectors and stairs
 * it is linked to. Editing operations (add, sub, addBoundary, postXform, vertex handle drags)
 * rebuild or modify the model, run cleanup, then mark topology dirty and fire a change event. A
 * geometry change drops the cached display model, which getDisplayGeom rebuilds lazily. Legacy
 * streams are upgraded in readObject, and fromLegacy converts the room to the current data class.
 */
package merlin.legacy.v8;

import java.awt.geom.AffineTransform;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.Set;
import java.util.Stack;

import javax.vecmath.Matrix4d;
import javax.vecmath.Point3d;
import javax.vecmath.Vector3d;

import merlin.data.AEgressComp;
import merlin.data.EgressAgent;
import merlin.data.EgressCompSearch;
import merlin.data.EgressMeta;
import merlin.data.IEgressConnector;
import merlin.data.IEgressObj;
import merlin.data.IEgressOccupiable;
import merlin.data.IMerlinObj;
import merlin.data.MerlinData;
import merlin.data.Occupancy;
import merlin.data.geom.FilledShape;
import merlin.data.geom.Geom3D;
import merlin.data.geom.GeomMeta;
import merlin.data.geom.IGeom;
import merlin.data.geom.IOutline2D;
import merlin.data.geom.IPlanarGeom;
import merlin.data.geom.ISolid2D;
import merlin.data.geom.Mesh;
import merlin.data.geom.PolyLine3d;
import merlin.geom.Geometry;
import merlin.geom.IGeomSource;
import merlin.geom.SearchGeomCollector;
import merlin.io.MerlinIO;
import merlin.io.MerlinOIS;
import merlin.manip.AHandle;
import merlin.manip.IHandle;
import merlin.manip.IManipulatable;
import merlin.unitsystem.SIUS;
import merlin.unitsystem.UnitSystem;

import melvotra.geometry.AABox;
import melvotra.geometry.IParametric2D;
import melvotra.geometry.IParametric3D;
import melvotra.geometry.Inter3D;
import melvotra.geometry.LineSeg3D;
import melvotra.geometry.Plane3d;
import melvotra.geometry.RTree;
import melvotra.geometry.Util;
import melvotra.geometry.nmt.Edge;
import melvotra.geometry.nmt.EdgeUse;
import melvotra.geometry.nmt.Face;
import melvotra.geometry.nmt.FaceLoop;
import melvotra.geometry.nmt.Model;
import melvotra.geometry.nmt.Triangulation;
import melvotra.geometry.nmt.Vertex;
import melvotra.units.UnitDouble;
import melvotra.util.LinkedIdentityHashSet;
import melvotra.util.Meta;
import melvotra.util.Sets;
import melvotra.util.theUtil;

public class EgressRoom extends AEgressComp implements Serializable, IEgressOccupiable, IManipulatable
  {
    static final long serialVersionUID = 1L;
    /** event types */
    public static final Object AREA_ADDED      = "CopPolyNavGeom.AREA_ADDED",
                               AREA_SUBTRACTED = "CopPolyNavGeom.AREA_SUBTRACTED",
                               CLEARED         = "CopPolyNavGeom.CLEARED"  ;

    /**
     * Adds the base property types plus AREA and OCC_COUNT, which getProperty computes from the
     * geometry and occupant set rather than storing them.
     */
    public static final Set<Object> PROP_TYPES = Sets.appendHS( AEgressComp.PROP_TYPES, AREA, OCC_COUNT );

    /**
     * The single identity matrix returned by both transform getters, so the same instance reaches
     * every caller; geometry is kept directly in world coordinates.
     */
    private static final Matrix4d s_identity;
    static {
      s_identity = new Matrix4d();
      s_identity.setIdentity();
    }

    private FilledShape d_area; // for legacy deserialization only
    /**
     * The room's face model in world coordinates; edges in group 1 are walls, and cleanup,
     * separate and the display code all rely on that convention.
     */
    private Model d_geometry;
    /**
     * Lazily built copy of d_geometry with connector and stair edges added; null means it must be
     * rebuilt on the next getDisplayGeom call.
     */
    private transient Model d_displayGeom;
    private Set<EgressAgent> d_occupants ;
    private Set<IEgressConnector> d_connectors;
    private Set<merlin.data.EgressStair> d_stairs;

    private transient merlin.data.EgressRoom d_convertedRoom;

    public EgressRoom(String name)
      {
        this(name,new Model());
      }

    /**
     * The given model is cleaned up in place before being kept, so the caller's model object is
     * modified and then owned by this room.
     */
    public EgressRoom(String name, Model m)
      {
        super(name);
        d_geometry = m;
        cleanup(d_geometry);
        d_occupants     = new LinkedIdentityHashSet();
        d_connectors    = new LinkedIdentityHashSet();
        d_stairs        = new LinkedIdentityHashSet();
      }

    /**
     * Passes this room's model to the new room, then copies color, visibility and every property
     * type; the assert requires the target to support each type this room reports.
     */
    public merlin.data.EgressRoom fromLegacy()
      {
      merlin.data.EgressRoom r2 = new merlin.data.EgressRoom(getName(),d_geometry);
      r2.setColor(getColor());
      r2.setVisible(isVisible());
      Set s2 = r2.getPropTypes(true);
      for (Object type : getPropTypes(true))
      	{
      	assert s2.contains(type);
      	r2.setProperty(type,getProperty(type));
      	}
      return r2;
      }

    /**
     * Deserialization override used to upgrade legacy EgressRoom data.
     *
     */
    private void readObject(ObjectInputStream in) throws IOException,ClassNotFoundException
      {
        // Default reading must run first so the null checks and version upgrades below see the
        // stored field values.
        in.defaultReadObject();
        //Fields missing from older streams are null after default deserialization.
        if ( d_connectors == null ) {
          d_connectors = new LinkedIdentityHashSet();
        }
        if ( d_stairs == null ) {
          d_stairs = new LinkedIdentityHashSet();
        }

        if ( in instanceof MerlinOIS )
          {
            MerlinOIS merlinIn = (MerlinOIS)in;
            // Streams older than VER_0004 get each topology set rewrapped in a
            // LinkedIdentityHashSet built from its current contents.
            if ( merlinIn.getVersion() < MerlinIO.VER_0004 )
              {
                d_occupants = new LinkedIdentityHashSet(d_occupants);
                d_connectors = new LinkedIdentityHashSet(d_connectors);
                d_stairs = new LinkedIdentityHashSet(d_stairs);
              }
            // Streams older than VER_0006 carry only the legacy filled shape, so a model is built
            // from it: one face in group 0 from its plane and its boundary sampled at tolerance
            // 0.1.
            if ( merlinIn.getVersion() < MerlinIO.VER_0006 )
              {
                d_geometry = new Model();
                d_geometry.addFace(0, d_area.getPlane(), d_area.getBoundary().toWorldParms(0.1));
                // Every edge of the single legacy face is an outer edge, so all of them are marked
                // as boundary (group 1) before cleanup merges collinear runs.
                int[] groups = {1};
                for ( Edge e : d_geometry.getEdges() )
                  {
                    e.groups = groups;
                  }
                cleanup(d_geometry);
                d_area = null;
              }
          }
      }

    /**
     * Writes the three topology sets in a fixed order; readTopology must read them back in exactly
     * the same order: occupants, connectors, stairs.
     */
    @Override
    public void writeTopology(ObjectOutputStream os) throws IOException
      {
        os.writeObject(d_occupants);
        os.writeObject(d_connectors);
        os.writeObject(d_stairs);
      }

    @Override
    public void readTopology(ObjectInputStream is) throws IOException,ClassNotFoundException
      {
        d_occupants = (Set)is.readObject();
        d_connectors = (Set)is.readObject();
        d_stairs = (Set)is.readObject();
      }

    /**
     * Only geometry changes discard the cached display model; occupant-only changes keep it and
     * still fire the base change event.
     */
    private void changedEvt(boolean geomChanged)
      {
        if ( geomChanged )
          markDisplayDirty();

        super.changedEvt();
      }

    @Override
    public boolean changedEvt(Object ... eventTypes)
    {
      return super.changedEvt(eventTypes);
    }

    @Override
    public void restoreFrom(Object o)
      {
        // Updates stay paused until the geometry is replaced, so listeners see a single consistent
        // state after resumeUpdates.
        pauseUpdates();
        super.restoreFrom(o);
        markTopoDirty();

        // The source model is cloned so later edits to either room do not affect the other.
        d_geometry = (Model)((EgressRoom)o).d_geometry.clone();

        changedEvt(true);
        resumeUpdates();
      }

    private void markDisplayDirty()
      {
        d_displayGeom = null;
      }

    /**
     * Copies the geometry and shares the topology sets of the given room.
     * This doesn't establish the relationship between the synthetic objects
     * in each, i.e. between the other ends of the connecting doors and stairs
     * in the two objects.
     *
     * @param pg the EgressRoom to imprint from.
     */
    private void imprintFrom(EgressRoom pg)
      {
        // The topology sets are assigned, not copied, so connecting or disconnecting on either
        // room afterwards changes both.
        d_geometry = (Model)pg.d_geometry.clone();
        d_occupants = pg.d_occupants;
        d_connectors = pg.d_connectors;
        d_stairs = pg.d_stairs;
        changedEvt(true);
      }

    @Override
    public boolean equals(Object o)
      {
        if (o == this)
          {
            return true;
          }
        if ( !(o instanceof EgressRoom))
          {
            return false;
          }
        EgressRoom pg = (EgressRoom)o;
        // Equality combines the base state, the face model and the occupant set; connectors and
        // stairs are not compared.
        return super.equals(pg) && d_geometry.equals(pg.d_geometry) && getOccupants().equals(pg.getOccupants());
      }

    @Override
    public Object clone()
      {
        try
          {
            // The copy starts with its own clone of the model and new, empty topology sets, and
            // its display cache is cleared so it rebuilds from its own model.
            EgressRoom pg = (EgressRoom)super.clone();
            pg.d_geometry = (Model)d_geometry.clone();
            //-- TODO -- make copies of topology also...
            pg.d_occupants = new LinkedIdentityHashSet();
            pg.d_connectors = new LinkedIdentityHashSet();
            pg.d_stairs = new LinkedIdentityHashSet();
            pg.markDisplayDirty();
            return pg;
          }
        catch ( Throwable t )
          {
            // Any failure, including a checked exception from super.clone, is rethrown unchanged
            // without wrapping.
            throw sneakyThrow(t);
          }
      }

    // --- topology

    @Override
    protected void addToDomain(MerlinData data, IMerlinObj om)
      {
        // Registers with the domain's topology after base registration; removal below runs in the
        // reverse order.
        super.addToDomain(data,om);
        data.topology.add(this);
      }

    @Override
    protected void removeFromDomain(MerlinData data, IMerlinObj om)
      {
        data.topology.remove(this);
        super.removeFromDomain(data,om);
      }

    @Override
    public Matrix4d getLocalToWorldXform()
      {
        return s_identity;
      }

    @Override
    public Matrix4d getWorldToLocalXform()
      {
        return s_identity;
      }

    @Override
    public void postXform(Matrix4d xform)
      {
        // The model is transformed directly, and any face whose normal now points down is flipped,
        // so a mirroring transform still leaves every face facing +z.
        d_geometry.transform(xform);
        for ( Face f : d_geometry.getFaces() )
          {
            if ( f.plane.getNormal().z < 0 )
              {
                f.flipOrient();
              }
          }
        markTopoDirty();
        changedEvt(true);
      }

    @Override
    public boolean hasOpenSpots(Class<? extends IEgressObj> type)
      {
        return true;
      }

    @Override
    public boolean isValid()
      {
        return true;
      }

    /**
     * Does nothing when the room is not yet in a domain; the topology is then recomputed when it
     * is added.
     */
    private void markTopoDirty()
      {
        if ( getDomain() != null )
          {
            getDomain().topology.markDirty(this);
          }
      }

    @Override
    public Class<? extends IEgressObj>[] getTopoTypes()
      {
        // These three types match the three branches handled by connectTo and disconnectFrom.
        return new Class[] { EgressAgent.class, IEgressConnector.class, merlin.data.EgressStair.class };
      }

    @Override
    public Collection<? extends IEgressObj> getConnections()
      {
        // The list is presized to the combined set sizes and filled in the order occupants,
        // stairs, connectors.
        List<IEgressObj> l = new ArrayList(d_occupants.size() + d_stairs.size() + d_connectors.size());
        l.addAll(d_occupants);
        l.addAll(d_stairs);
        l.addAll(d_connectors);
        return l;
      }

    @Override
    public void connectTo(IEgressObj obj)
      {
        // Agents do not alter what is drawn, but connectors and stairs do, because getDisplayGeom
        // adds their shared edges; so only those two branches mark geometry as changed.
        boolean geomChanged = false;
        if ( obj instanceof EgressAgent )
          {
            d_occupants.add((EgressAgent)obj);
          }
        else if ( obj instanceof IEgressConnector )
          {
            d_connectors.add((IEgressConnector)obj);
            geomChanged = true;
          }
        else if ( obj instanceof merlin.data.EgressStair )
          {
            d_stairs.add((merlin.data.EgressStair)obj);
            geomChanged = true;
          }

        // A change event fires even when obj matches none of the three types and nothing was
        // added.
        changedEvt(geomChanged);
      }

    @Override
    public void disconnectFrom(IEgressObj obj)
      {
        // Mirrors connectTo: removing a connector or stair invalidates the display cache, removing
        // an agent does not.
        boolean geomChanged = false;
        if ( obj instanceof EgressAgent )
          {
            d_occupants.remove((EgressAgent)obj);
          }
        else if ( obj instanceof IEgressConnector )
          {
            d_connectors.remove((IEgressConnector)obj);
            geomChanged = true;
          }
        else if ( obj instanceof merlin.data.EgressStair )
          {
            d_stairs.remove((merlin.data.EgressStair)obj);
            geomChanged = true;
          }

        changedEvt(geomChanged);
      }

    @Override
    public AABox getTopoSearchBox()
      {
        return getBoundingBox();
      }

    @Override
    public void getConnectors(Set<IEgressConnector> connectors)
      {
      }

    @Override
    public Model getGeometry()
      {
      return d_geometry;
      }

    @Override
    public Collection<LineSeg3D> getBoundary()
      {
        // Walks every edge use of every loop of every face and keeps a segment from its start to
        // end vertex when its edge is in boundary group 1.
        List<LineSeg3D> l = new ArrayList();
        for ( Face f : d_geometry.getFaces() )
          {
            for ( Iterator<FaceLoop> it = f.edgeLoops.iterator(); it.hasNext(); )
              {
                FaceLoop loop = it.next();
                for ( EdgeUse eu : loop.edges )
                  {
                    if ( eu.edge.partOfGroup(1) )
                      {
                        l.add(new LineSeg3D(eu.v1().loc,eu.v2().loc));
                      }
                  }
              }
          }
        return l;
      }

    @Override
    public List<IParametric3D> findBoundaries(RTree.IRTreeTest t)
      {
        List<IParametric3D> l = new ArrayList();
        // The R-tree test picks candidate edges from the model; only boundary-group edges are
        // returned, as their underlying curves.
        for ( Edge e : d_geometry.findEdge(t) )
          {
            if ( e.partOfGroup(1) )
              {
                l.add(e.curve);
              }
          }
        return l;
      }

    @Override
    public void getSearchGeom(SearchGeomCollector coll, long flags)
      {
        getSearchGeom(this,coll,flags);
      }

    @Override
    public void getSearchGeom(IGeomSource source, SearchGeomCollector coll, long flags)
      {
        coll.add(new EgressCompSearch(source,d_geometry,true));
      }

    /**
     * Merges another room's area into this one when the two share at least one edge; on success
     * this room's geometry is replaced and the other room is left untouched.
     */
    public boolean add(EgressRoom room)
      {
        Model m1 = (Model)d_geometry.clone();
        Model m2 = (Model)room.d_geometry.clone();
        // Faces of the other room are tagged with Integer.MAX_VALUE so that after merging, faces
        // from each room can be told apart from this room's group 0 faces.
        int[] temp = { Integer.MAX_VALUE };
        for ( Face f : m2.getFaces() )
          {
            f.groups = temp;
          }
        m1.merge(m2);
        List<Edge> redundant = new ArrayList();
        for ( Edge e : m1.getEdges() )
          {
            // An edge is redundant when it borders at least one face from this room and one tagged
            // from the other room, meaning the two areas meet along it.
            if ( e.faces.size() > 1 )
              {
                boolean d = false, o = false;
                for ( Face f : e.faces )
                  {
                    if ( f.partOfGroup(0) )
                      {
                        d = true;
                      }
                    if ( f.partOfGroup(Integer.MAX_VALUE) )
                      {
                        o = true;
                      }
                  }
                if ( d && o )
                  {
                    redundant.add(e);
                  }
              }
          }
        // With no such shared edge the rooms do not touch, so false is returned and this room's
        // geometry is not changed.
        if ( redundant.isEmpty() )
          {
            return false;
          }
        int[] zero = { 0 };
        int[] one  = { 1 };
        for ( Edge e : redundant )
          {
            // Shared wall or marker edges are demoted to group 0 so cleanup's mergeFaces can
            // remove them where both neighboring faces are coplanar.
            if ( e.partOfGroup(1) || e.partOfGroup(Integer.MAX_VALUE) )
              {
                e.groups = zero;
              }
          }
        // All faces are reset to group 0, which also clears the marker from the other room's
        // faces.
        for ( Face f : m1.getFaces() )
          {
            f.groups = zero;
          }
        d_geometry = m1;
        cleanup(d_geometry);
        markTopoDirty();
        changedEvt(true);
        return true;
      }

    /**
     * Removes the area of another room from this one; returns false without changes when no face
     * of the merged model is in both the marker group and group 0.
     */
    public boolean sub(EgressRoom room)
      {
        Model m2 = (Model)room.d_geometry.clone();
        int[] temp = { Integer.MAX_VALUE };
        for ( Face f : m2.getFaces() )
          {
            f.groups = temp;
          }
        Model m1 = (Model)this.d_geometry.clone();
        m1.merge(m2);
        // Merged faces carrying the marker come from the other room; a face also in group 0 shows
        // that the other room overlaps this one.
        List<Face> faces = new ArrayList();
        boolean isDenseFound = false;
        for ( Face f : m1.getFaces() )
          {
            if ( f.partOfGroup(Integer.MAX_VALUE) )
              {
                faces.add(f);
                isDenseFound |= f.partOfGroup(0);
              }
          }
        if ( !isDenseFound )
          {
          return false;
          }
        for ( Face f : faces )
          {
          // Every marked face is deleted, including those not overlapping this room.
          m1.deleteFace(f,true,true);
          }
        int[] one  = { 1 };
        for ( Edge e : m1.getEdges() )
          {
            // After deletion, an edge left with one face that the face does not treat as internal
            // lies on the new outline, so it becomes a boundary edge.
            if ( (e.faces.size() == 1) && !e.faces.get(0).isInternalEdge(e) )
              {
              e.groups = one;
              }
          }
        cleanup(m1);
        d_geometry = m1;
        markTopoDirty();
        changedEvt(true);
        return true;
      }

    /**
     * Not ceiling aware.
     */
    @Override
    public boolean isWalkable(Point3d pt)
      {
        // The box search narrows the candidate faces; pointInFace gives the point's projection
        // when it falls in the face, and the point must lie on that projection.
        for ( Face f : d_geometry.findFaces(new AABox(pt,pt)) )
          {
            // Squared distance below 1e-12 means the point lies within 1e-6 of the face's
            // projection.
            Point3d closest = d_geometry.pointInFace(f,pt);
            if ( closest != null && pt.distanceSquared(closest) < 1e-12 )
              {
                return true;
              }
          }
        return false;
      }

    public static void assignSeparatedProps(List<EgressRoom> rooms)
      {
      // Starts at index 1 so the first room keeps its name and color; for rooms named "Hall",
      // entries 1 and 2 become "Hall1" and "Hall2" with new random colors.
      int i = 1;
      for ( ; i < rooms.size(); i++ )
        {
        EgressRoom room = rooms.get(i);
        room.setColor(theUtil.newRandomColor());
        room.setName(room.getName()+i);
        }
      }

    /**
     * Adds the given curves as edges that split the room, then returns the resulting pieces from
     * separate(), biggest first.
     */
    public List<EgressRoom> addBoundary(Collection<? extends IParametric3D> parms)
      {
      // New edges are tagged with the marker group so they can be found after the model inserts
      // them.
      d_geometry.addEdges(Integer.MAX_VALUE,parms);
      List<Edge> redundant = new ArrayList();
      int[] one = { 1 };
      for ( Edge e : d_geometry.getEdges() )
        {
        boolean inAddedProps = e.partOfGroup(Integer.MAX_VALUE);
        // A marked edge with no face did not land on any face of the room, so it is deleted; a
        // marked edge that touches a face becomes a wall.
        if ( inAddedProps && e.faces.isEmpty() )
          {
          redundant.add(e);
          }
        else if ( inAddedProps )
          {
          // successfully created a boundary edge!
          e.groups = one;
          }
        }
      for ( Edge e : redundant )
        {
        d_geometry.deleteEdge(e,true);
        }
      cleanup(d_geometry);
      markTopoDirty();
      changedEvt(true);
      // When the new edges do not split the room, the list holds only this room; otherwise it
      // holds new rooms and this room is not among them.
      return separate();
      }

    @Override
    public AABox getBoundingBox()
      {
        return d_geometry.getBoundingBox();
      }

    @Override
    public Collection<Face> getFaces()
      {
      return d_geometry.getFaces();
      }

    @Override
    public Collection<? extends IGeom> getDisplayGeom(GeomMeta meta)
      {
      // The cache is rebuilt only after markDisplayDirty has cleared it, which changedEvt(true)
      // does on every geometry change.
      if ( d_displayGeom == null )
        {
        d_displayGeom = (Model)d_geometry.clone();
        List<IParametric3D> segs = new ArrayList(d_connectors.size()+d_stairs.size());
        for ( IEgressConnector c : d_connectors )
          segs.addAll(c.getSharedEdges(this));
        for ( merlin.data.EgressStair s : d_stairs )
          segs.addAll(s.getSharedEdges(this));
        if ( !segs.isEmpty() )
          {
          // Shared edges of doors and stairs are inserted with the marker group, then reset to
          // group 0, so they split faces in the drawn model but are not drawn as boundary lines.
          d_displayGeom.addEdges(Integer.MAX_VALUE,segs);
          int[] z = { 0 };
          for ( Edge e : d_displayGeom.getEdges() )
            {
            if ( e.partOfGroup(Integer.MAX_VALUE) )
              {
              e.groups = z;
              }
            }
          }
        }
      Meta base = meta.get(isVisible(),getColor());
      Meta f = base.set(EgressMeta.TYPE,EgressMeta.TYPE_ROOM), bdry = base.set(EgressMeta.TYPE,EgressMeta.TYPE_BOUNDARY);
      List<IGeom> geoms = new ArrayList();
      // The drawn model's triangulation, when present, becomes a single room mesh.
      Triangulation tri = d_displayGeom.triangulate(0);
      if ( tri != null )
        {
        Mesh mesh = new Mesh(tri.verts,tri.tris,(byte)2);
        mesh.setMeta(f);
        geoms.add(mesh);
        }
      // Each boundary edge is drawn as a two-point polyline from its curve points at parameters 0
      // and 1.
      for ( Edge e : d_displayGeom.getEdges() )
        {
        if ( e.partOfGroup(1) )
          {
          PolyLine3d pl = new PolyLine3d(e.curve.get(0),e.curve.get(1));
          pl.setMeta(bdry);
          geoms.add(pl);
          }
        }
      return geoms;
      }

    @Override
    public Collection<? extends IPlanarGeom> getInfernoGeom(double tolerance)
      {
      return Collections.EMPTY_LIST;
      }

    /**
     * Splits this room's model into pieces joined across non-boundary edges; if there is only one
     * piece, or none for an empty model, the list holds only this room.
     */
    public List<EgressRoom> separate()
      {
      List<Model> l = separate(d_geometry);
      if ( l.size() <= 1 )
        return Arrays.asList(this);
      List<EgressRoom> rooms = new ArrayList(l.size());
      for ( Model m : l )
        {
        // Each new room gets one piece of geometry, with the original name, visibility and color
        // and with empty topology sets.
        EgressRoom r = new EgressRoom(getName());
        r.d_geometry = m;
        r.setVisible(isVisible());
        r.setColor(getColor());
        rooms.add(r);
        }
      // The biggest piece is moved to the front; for areas 5, 12 and 3, index 1 is chosen and the
      // order becomes 12, 5, 3.
      int i = getBiggestRoom(rooms);
      EgressRoom comp = rooms.get(i);
      rooms.remove(i);
      rooms.add(0,comp);
      return rooms;
      }

    private static int getBiggestRoom(List<EgressRoom> rooms)
      {
      int i = 0;
      // Starting below zero lets the first room win even with zero area; the strict comparison
      // keeps the earliest room on ties, and an empty list gives index 0.
      UnitDouble max = new UnitDouble(-1,SIUS.unit(UnitSystem.AREA));
      for ( int j = 0; j < rooms.size(); j++ )
        {
        UnitDouble cur = rooms.get(j).getArea();
        if ( cur.compareTo(max) > 0 )
          {
          max = cur;
          i = j;
          }
        }
      return i;
      }

    /**
     * Flood-fills from f across edges that are not boundaries, so walls in group 1 separate rooms.
     * The shared touched set makes a face already claimed by an earlier call return an empty set.
     */
    private static Set<Face> findTouchingFaces(Model m, Face f, Set<Face> touched)
      {
      if ( !touched.add(f) )
        return Collections.EMPTY_SET;
      Stack<Face> remaining = new Stack();
      remaining.push(f);
      Set<Face> connected = new LinkedIdentityHashSet();
      while ( !remaining.isEmpty() )
        {
        Face p = remaining.pop();
        connected.add(p);
        for ( FaceLoop l : p.edgeLoops )
          {
          for ( EdgeUse eu : l.edges )
            {
            if ( eu.edge.partOfGroup(1) )
              continue;
            for ( Face y : eu.edge.faces )
              {
              // Faces are marked touched when pushed, not when popped, so no face is pushed twice.
              if ( (y != p) && touched.add(y) )
                {
                remaining.push(y);
                }
              }
            }
          }
        }
      return connected;
      }

    public Set<IEgressConnector> getDoors()
      {
      // Read-only views; changes go through connectTo and disconnectFrom so that change events
      // fire.
      return Collections.unmodifiableSet(d_connectors);
      }

    public Set<merlin.data.EgressStair> getStairs()
      {
      return Collections.unmodifiableSet(d_stairs);
      }

    @Override
    public Set<EgressAgent> getOccupants()
      {
        return Collections.unmodifiableSet(d_occupants);
      }

    @Override
    public Occupancy getOccupancy()
      {
        return new Occupancy(this);
      }

    @Override
    public UnitDouble getArea()
      {
        // Sums the area of every face, in Geometry.AREA_UNIT; an empty model gives zero.
        double d = 0;
        for ( Face f : d_geometry.getFaces() )
          {
            d += f.getArea();
          }
        return new UnitDouble(d,Geometry.AREA_UNIT);
      }

    @Override
    public <T> void setProperty(Object eventType, T value)
      {
      super.setProperty(eventType, value);
      }

    @Override
    public Object getProperty(Object eventType)
      {
        // Property types are compared by identity, matching the constant keys in PROP_TYPES.
        if ( eventType == AREA )
          {
            return getArea();
          }
        else if ( eventType == OCC_COUNT )
          {
            return getOccupants().size();
          }
        else
          {
            return super.getProperty(eventType);
          }
      }

    @Override
    public Set<Object> getPropTypes(boolean readBack)
      {
        // The same set is returned regardless of readBack.
        return PROP_TYPES;
      }

    @Override
    public Collection<? extends IHandle> generateManipHandles()
      {
        List<IHandle> l = new ArrayList();
        // Creates one handle per vertex, each tied to the current model.
        for ( Vertex v : d_geometry.getVerts() )
          {
            l.add(new VertHandle(d_geometry,v));
          }
        return l;
      }

    /**
     * Drags one vertex of the room. start clones the model, modifyHandleLocation rebuilds the room
     * geometry on each move, and finish either keeps the result or restores the model held at
     * handle creation.
     */
    private class VertHandle extends AHandle
      {
        private Model d_origGeom;
        private Vertex d_origVert;
        private Model d_modGeom;
        private Vertex d_modVert;
        /**
         * Either a Vector3d line direction, a Plane3d, or null when the vertex cannot move;
         * computed once on the first start.
         */
        private Object d_constraint;
        public VertHandle(Model geom, Vertex v)
          {
            d_origGeom = geom;
            d_origVert = v;
            d_modGeom = null;
            d_modVert = null;
            d_constraint = null;
          }

        @Override
        public IManipulatable getAttachedObj()
          {
            return EgressRoom.this;
          }

        @Override
        public boolean equals(Object o)
          {
            if ( o == this )
              return true;
            if ( !(o instanceof VertHandle) )
              return false;
            VertHandle h = (VertHandle)o;
            // Two handles are equal when the base comparison holds and their current locations
            // agree within 1e-6.
            return super.equals(o) && getLocation().epsilonEquals(h.getLocation(),1E-6);
          }

        /**
         * Only edges between non-coplanar faces (a crease) constrain the vertex, to the line along
         * that edge's tangent. Two creases that are not parallel within 1e-6 give null, meaning no
         * movement.
         */
        private Object getConstraint(Vertex v)
          {
          Vector3d vc = null; // vector constraint
          for ( Edge e : v.edges )
            {
            if ( e.faces.size() < 2 )
              continue;
            Plane3d p0 = e.faces.get(0).plane, np0 = p0.negate();
            for ( int i = 1; i < e.faces.size(); i++ )
              {
              Plane3d p1 = e.faces.get(i).plane;
              if ( p0.epsilonEquals(p1,1E-6) || np0.epsilonEquals(p1,1E-6) )
                continue;
              Vector3d newVec = e.curve.getTangent(0);
              newVec.normalize();
              if ( vc == null )
                {
                vc = newVec;
                }
              else if ( !theUtil.eq(Math.abs(vc.dot(newVec)),1,1E-6) )
                {
                // bust, two vectors not parallel within threshold, this vertex can't be translated
                return null;
                }
              // Only the first non-coplanar face pair of each edge is checked.
              break;
              }
            }
          if ( vc != null )
            {
            return vc;
            }
          else
            {
            // With no crease, the vertex slides in the plane of the first face of its first edge,
            // or of the face it lies in when it has no edges.
            if ( !v.edges.isEmpty() )
              {
              assert !v.edges.get(0).faces.isEmpty();
              return v.edges.get(0).faces.get(0).plane;
              }
            else
              {
              assert v.face != null;
              return v.face.plane;
              }
            }

          }

        @Override
        public void start()
          {
            // Works on a clone and finds the clone's vertex by exact location match, leaving the
            // original model for a possible rollback.
            d_modGeom = (Model)d_origGeom.clone();
            for ( Vertex vert : d_modGeom.getVerts() )
              {
                if ( vert.loc.equals(d_origVert.loc) )
                  {
                    d_modVert = vert;
                    break;
                  }
              }
            if ( d_constraint == null )
              {
                d_constraint = getConstraint(d_origVert);
              }
          }

        @Override
        public void finish(boolean committed)
          {
            if ( committed )
              {
              // Committing cleans up the geometry last built by modifyHandleLocation; cancelling
              // puts back the model held at handle creation.
              cleanup(d_geometry);
              markTopoDirty();
              }
            else
              {
                d_geometry = d_origGeom;
              }
            d_modGeom = null;
            changedEvt(true);
          }

        @Override
        public Point3d getLocation()
          {
            return d_modVert != null ? d_modVert.loc : d_origVert.loc;
          }

        @Override
        public boolean modifyHandleLocation(Vector3d delta, Point3d camLoc, Point3d projPt)
          {
            if ( d_constraint == null )
              {
                return false;
              }
            Point3d adj = null;
            if ( d_constraint instanceof Vector3d )
              {
                adj = new Point3d();
                // For a line constraint, the new location is the point on the line through the
                // original vertex that is closest to the ray from the camera along delta; false is
                // returned when no such point is found.
                if ( Inter3D.lineLineProximity(adj,null,d_origVert.loc,(Vector3d)d_constraint,camLoc,delta) == false )
                  {
                    return false;
                  }
              }
            else
              {
                // For a plane constraint, the ray from the camera along delta is intersected with
                // the plane; a ray parallel to the plane gives null and the drag is refused.
                adj = Inter3D.rayPlaneIntersection(camLoc,delta,(Plane3d)d_constraint,1E-6);
                if ( adj == null )
                  {
                    return false;
                  }
              }
            // Moves the cloned vertex, then rebuilds a fresh model from every face of the clone so
            // that faces and edges are split again at the new position.
            d_modVert.loc = adj;
            Model m = new Model();
            List<LineSeg3D> boundary = new ArrayList();
            for ( Face f : d_modGeom.getFaces() )
              {
                List<IParametric3D> segs = new ArrayList();
                for ( Iterator<FaceLoop> it = f.edgeLoops.iterator(); it.hasNext(); )
                  {
                    FaceLoop loop = it.next();
                    for ( EdgeUse eu : loop.edges )
                      {
                        LineSeg3D seg = new LineSeg3D(eu.v1().loc,eu.v2().loc);
                        segs.add(seg);
                        // Boundary edges lying between faces are kept aside and re-added as group
                        // 1 edges, since rebuilding from face loops alone would lose them.
                        if ( eu.edge.partOfGroup(1) && isInternal(eu.edge) )
                          {
                          boundary.add(seg);
                          }
                      }
                  }
                m.addFace(0,f.plane,segs);
              }
            m.addEdges(1,boundary);
            int[] one = { 1 };
            // Any edge on the outer edge of the rebuilt model becomes a boundary edge.
            for ( Edge e : m.getEdges() )
              {
                if ( !isInternal(e) )
                  {
                    e.groups = one;
                  }
              }
            // Each move replaces the room's model outright; d_modGeom keeps the moved vertex, so
            // later moves rebuild from it.
            d_geometry = m;
            changedEvt(true);
            return true;
          }
      }


    /**
     * An edge shared by several faces is internal, an edge with no face is not, and for a single
     * face the face decides.
     */
    public static boolean isInternal(Edge e)
      {
        if ( e.faces.size() > 1 )
          {
            return true;
          }
        if ( e.faces.isEmpty() )
          {
            return false;
          }
        return e.faces.get(0).isInternalEdge(e);
      }

    public static List<Model> separate(Model m)
      {
      List<Model> l = new ArrayList();
      Set<Face> touched = new LinkedIdentityHashSet();
      // Each face starts a flood fill unless an earlier one claimed it; the components found
      // become separate models.
      for ( Face f : m.getFaces() )
        {
        Set<Face> objFaces = findTouchingFaces(m,f,touched);
        if ( objFaces.isEmpty() )
          continue;
        else if ( objFaces.size() == m.getFaces().size() )
          {
          assert l.isEmpty();
          return Arrays.asList(m);
          }
        Model x = new Model();
        for ( Face g : objFaces )
          {
          // Faces are copied into the new model with an empty group array.
          x.addFace(g,new int[0]);
          }
        l.add(x);
        }
      return l;
      }

    /**
     * The steps run in a fixed order: drop dangling edges and vertices, merge coplanar faces
     * across interior edges, remove interior edges left inside one face, merge collinear edges,
     * and flip downward faces.
     */
    public static void cleanup(Model m)
      {
      removeExternalExtraneous(m);
      mergeFaces(m);
      removeInternalExtraneous(m);
      mergeEdges(m);
      ensureProperFaceOrient(m);
      }

    public static void ensureProperFaceOrient(Model m)
      {
      for ( Face f : m.getFaces() )
        {
        if ( f.plane.getNormal().z < 0 )
          {
          f.flipOrient();
          }
        }
      }

    public static void removeExternalExtraneous(Model m)
      {
      // Edges bordering no face are collected first and deleted afterwards, so the model's edge
      // collection is not changed while it is being iterated.
      List<Edge> bad = new ArrayList();
      for ( Edge e : m.getEdges() )
        {
        if ( e.faces.isEmpty() )
          {
          bad.add(e);
          }
        }
      for ( Edge b : bad )
        {
        m.deleteEdge(b,true);
        }
      List<Vertex> badVerts = new ArrayList();
      for ( Vertex v : m.getVerts() )
        {
        if ( (v.face == null) && v.edges.isEmpty() )
          {
          badVerts.add(v);
          }
        }
      for ( Vertex v : badVerts )
        {
        m.deleteVertex(v);
        }
      }

    public static void mergeFaces(Model m)
      {
      List<Edge> toMerge = new ArrayList();
      for ( Edge e : m.getEdges() )
        {
        // Boundary edges are never merged away, so walls between coplanar faces survive; only
        // interior edges shared by exactly two faces in the same or opposite plane within 1e-6 are
        // dissolved.
        if ( !e.partOfGroup(1) && (e.faces.size() == 2) )
          {
          // determine if we can merge the two faces
          Face f0 = e.faces.get(0), f1 = e.faces.get(1);
          // TODO -- parameterize the epsilon parameter
          if ( f0.plane.epsilonEquals(f1.plane,1E-6) || f0.plane.epsilonEquals(f1.plane.negate(),1E-6) )
            {
            toMerge.add(e);
            }
          }
        }
      for ( Edge e : toMerge )
        {
        m.removeEdgeFromFaces(e);
        }
      }

    public static void removeInternalExtraneous(Model m)
      {
      List<Edge> bad = new ArrayList();
      for ( Edge e : m.getEdges() )
        {
        // An interior edge touching only one face lies inside it and carries no outline, so it is
        // removed from that face.
        if ( !e.partOfGroup(1) && (e.faces.size() == 1) )
          {
          bad.add(e);
          }
        }
      for ( Edge e : bad )
        {
        m.removeEdgeFromFace(e);
        }
      List<Vertex> badVerts = new ArrayList();
      for ( Vertex v : m.getVerts() )
        {
        // Vertices left without edges but still attached to a face are dropped from that face.
        if ( v.edges.isEmpty() && (v.face != null) )
          {
          badVerts.add(v);
          }
        }
      for ( Vertex v : badVerts )
        {
        m.removeVertexFromFace(v);
        }
      }

    public static void mergeEdges(Model m)
      {
      List<Vertex> toMerge = new ArrayList();
      for ( Vertex v : m.getVerts() )
        {
        // A vertex joining exactly two edges that are parallel within 1e-6 and have matching
        // groups is removed, joining the edges; a wall meeting an interior edge keeps its vertex.
        if ( v.edges.size() == 2 )
          {
          Edge e0 = v.edges.get(0), e1 = v.edges.get(1);
          Vector3d e0Norm = e0.curve.getTangent(0);
          e0Norm.normalize();
          Vector3d e1Norm = e1.curve.getTangent(0);
          e1Norm.normalize();
          // TODO -- this epsilon may need to be wiggled...
          if ( theUtil.eq(Math.abs(e0Norm.dot(e1Norm)),1.0,1E-6) )
            {
            if ( groupsEqual(e0.groups,e1.groups) )
              {
              toMerge.add(v);
              }
            }
          }
        }
      for ( Vertex v : toMerge )
        {
          m.removeVertexFromEdges(v);
        }
      }

    /**
     * True when both arrays have the same length and each entry of a also occurs in b, so {1,0}
     * and {0,1} match, and {1} against {0,1} fails on length.
     */
    private static boolean groupsEqual(int[] a, int[] b)
      {
      if ( a.length != b.length )
        {
        return false;
        }
      for ( int i : a )
        {
        boolean found = false;
        for ( int j : b )
          {
          if ( i == j )
            {
            found = true;
            break;
            }
          }
        if ( !found )
          {
          return false;
          }
        }
      return true;
      }

    // rethrows any throwable unchanged without declaring it
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable t) throws T
      {
        throw (T)t;
      }

    /**
     * Wraps one face as a planar solid whose plane comes from the face; contains reports false for
     * every point, and both affine transforms are identities.
     */
    private static class FaceInfo extends Geom3D implements ISolid2D
      {
      /**
       * Chooses whether the outline returns every edge curve of the face or only its boundary
       * edges.
       */
      private final boolean d_boundary;
      private  final Face d_face;
      public FaceInfo(Face f, boolean boundary)
        {
        d_face = f;
        d_boundary = boundary;
        }
      @Override
      public boolean contains(Point3d pt)
        {
        return false;
        }

      @Override
      public AffineTransform getLocalToPlaneXform()
        {
        return new AffineTransform();
        }

      @Override
      public AffineTransform getPlaneToLocalXform()
        {
        return new AffineTransform();
        }

      @Override
      public Plane3d getPlane()
        {
        return d_face.plane;
        }

      @Override
      public Matrix4d getPlaneToWorldXform()
        {
        return Util.getLocalToWorldXform(d_face.plane);
        }

      @Override
      public Matrix4d getWorldToPlaneXform()
        {
        return Util.getWorldToLocalXform(d_face.plane);
        }

      @Override
      public void getSearchGeom(IGeomSource source, SearchGeomCollector coll, long flags)
        {
        }

      private class Outline extends Geom3D implements IOutline2D
        {
        @Override
        public Point3d[] getWorldVerts(double tolerance)
          {
          return new Point3d[0];
          }

        @Override
        public List<IParametric2D> toLocalParms(double tolerance)
          {
          return null; //TODO -- incomplete
          }

        @Override
        public List<IParametric3D> toWorldParms(double tolerance)
          {
          // Walks all loops of the wrapped face and returns edge-use curves, filtered to group 1
          // edges when the info was built with boundary set.
          List<IParametric3D> l = new ArrayList();
          if ( !d_boundary )
            {
            for ( Iterator<FaceLoop> it = d_face.edgeLoops.iterator(); it.hasNext(); )
              {
              FaceLoop loop = it.next();
              for ( EdgeUse eu : loop.edges )
                {
                l.add(eu.curve());
                }
              }
            }
          else
            {
            for ( Iterator<FaceLoop> it = d_face.edgeLoops.iterator(); it.hasNext(); )
              {
              FaceLoop loop = it.next();
              for ( EdgeUse eu : loop.edges )
                {
                if ( eu.edge.partOfGroup(1) )
                  {
                  l.add(eu.curve());
                  }
                }
              }
            }
          return l;
          }

        @Override
        public AffineTransform getLocalToPlaneXform()
          {
          return new AffineTransform();
          }

        @Override
        public AffineTransform getPlaneToLocalXform()
          {
          return new AffineTransform();
          }

        @Override
        public Plane3d getPlane()
          {
          return d_face.plane;
          }

        @Override
        public Matrix4d getPlaneToWorldXform()
          {
          return Util.getLocalToWorldXform(d_face.plane);
          }

        @Override
        public Matrix4d getWorldToPlaneXform()
          {
          return Util.getWorldToLocalXform(d_face.plane);
          }

        @Override
        public void getSearchGeom(IGeomSource source, SearchGeomCollector coll, long flags)
          {
          }

        }

      @Override
      public IOutline2D getBoundary()
        {
        return new Outline();
        }
      }

  }
