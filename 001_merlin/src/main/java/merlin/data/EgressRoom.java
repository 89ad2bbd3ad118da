/*
 * Holds a walkable room as a face/edge model in which room faces carry group 0 and edges in group
 * 1 act as boundaries and dividers, and tracks the agents, connectors and stairs linked to it
 * through the domain topology. Geometry edits (add, sub, addBoundary, postXform and vertex
 * handles) work on clones and use group Integer.MAX_VALUE as a temporary marker. They then run the
 * result through cleanup, mark the topology dirty and fire a change event. Display geometry is a
 * transient cache rebuilt lazily from the model plus the shared edges of connectors and stairs,
 * and any geometry change clears it. Default serialization carries only the model and the legacy
 * area; the link sets come back empty and must be restored through readTopology.
 */
package merlin.data;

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

import merlin.data.geom.FilledShape;
import merlin.data.geom.Geom3D;
import merlin.data.geom.GeomMeta;
import merlin.data.geom.IGeom;
import merlin.data.geom.IOutline2D;
import merlin.data.geom.IPlanarGeom;
import merlin.data.geom.ISolid2D;
import merlin.data.geom.Mesh;
import merlin.data.geom.PolyLine3d;
import merlin.geom.GeomUtil;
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

public class EgressRoom
   extends AEgressComp
   implements Serializable, IEgressOccupiable, IManipulatable
{
   /**
    * Event keys that carry the CopPolyNavGeom prefix, the type name that readObject converts from
    * older streams.
    */
   public static final Object AREA_ADDED = "CopPolyNavGeom.AREA_ADDED";
   public static final Object AREA_SUBTRACTED = "CopPolyNavGeom.AREA_SUBTRACTED";
   public static final Object CLEARED = "CopPolyNavGeom.CLEARED";

   /**
    * Extends the inherited property set with AREA and OCC_COUNT, which getProperty computes on
    * each call rather than storing.
    */
   public static final Set<Object> PROP_TYPES = Sets
         .appendHS(AEgressComp.PROP_TYPES, AREA, OCC_COUNT);

   /**
    * Both transform getters return this one instance, because postXform applies transforms
    * directly to the model instead of keeping a local frame.
    */
   private static final Matrix4d s_identity = new Matrix4d();
   static
   {
      s_identity.setIdentity();
   }

   /**
    * Read only by readObject when converting older streams, and set to null after conversion; no
    * shown code assigns it otherwise.
    */
   private FilledShape d_area;
   /**
    * Edges in group 1 are kept by cleanup's merge steps, drawn as lines, and treated as walls by
    * findTouchingFaces.
    */
   private Model d_geometry;
   /**
    * A null value means getDisplayGeom must rebuild the cache on its next call.
    */
   private transient Model d_displayGeom;
   /**
    * The identity-based linked sets keep insertion order and count equal-but-distinct objects
    * separately; being transient, they are refilled by readTopology.
    */
   private transient Set<EgressAgent> d_occupants;
   private transient Set<IEgressConnector> d_connectors;
   private transient Set<EgressStair> d_stairs;

   static final long serialVersionUID = 1;
   public EgressRoom(String name)
   {
      this(name, new Model());
   }
   /**
    * cleanup normally returns a cleaned clone, but it returns the given model itself on failure,
    * so the caller's model may become this room's geometry.
    */
   public EgressRoom(String name, Model geom)
   {
      super(name);
      d_geometry = geom;
      d_geometry = cleanup(d_geometry);
      d_occupants = new LinkedIdentityHashSet();
      d_connectors = new LinkedIdentityHashSet();
      d_stairs = new LinkedIdentityHashSet();
   }

   private void readObject(ObjectInputStream in)
      throws IOException, ClassNotFoundException
   {
      in.defaultReadObject();
      d_connectors = new LinkedIdentityHashSet();
      d_stairs = new LinkedIdentityHashSet();
      d_occupants = new LinkedIdentityHashSet();

      // Only MerlinOIS streams older than VER_0006 are converted: a single face is built from the
      // stored shape's plane and boundary curves at tolerance .1, every edge becomes a group-1
      // boundary, and the model is cleaned. Other stream types skip this step.
      if ((in instanceof MerlinOIS) && (((MerlinOIS)in).getVersion() < MerlinIO.VER_0006))
      {
         //convert a CopPolyNavGeom
         d_geometry = new Model();
         d_geometry.addFace(0, d_area.getPlane(), d_area.getBoundary().toWorldParms(.1));

         // One array is shared by all edges; groupsEqual compares contents, so sharing does not
         // affect merging.
         int[] groups = new int[] { 1 };
         for(Edge e:d_geometry.getEdges())
            e.groups = groups;

         d_geometry = cleanup(d_geometry);
         d_area = null;
      }
   }
   /**
    * Writes occupants, connectors and stairs in that order, and readTopology must read them back
    * in the same order.
    */
   public void writeTopology(ObjectOutputStream out)
      throws IOException
   {
      out.writeObject(d_occupants);
      out.writeObject(d_connectors);
      out.writeObject(d_stairs);
   }
   public void readTopology(ObjectInputStream in)
      throws IOException, ClassNotFoundException
   {
      d_occupants = (Set<EgressAgent>)in.readObject();
      d_connectors = (Set<IEgressConnector>)in.readObject();
      d_stairs = (Set<EgressStair>)in.readObject();
   }

   /**
    * Clears the display cache before notifying, so listeners that redraw in response see the new
    * geometry.
    */
   private void changedEvt(boolean geomChanged)
   {
      if (geomChanged)
         markDisplayDirty();

      super.changedEvt();
   }
   @Override
   public boolean changedEvt(Object... details)
   {
      return super.changedEvt(details);
   }
   @Override
   public void restoreFrom(Object checkpoint)
   {
      // Updates are paused so that the base restore, the geometry swap and the change event reach
      // listeners as a single update.
      pauseUpdates();
      super.restoreFrom(checkpoint);

      // Topology is marked dirty because links found against the old geometry may no longer match
      // the restored one.
      markTopoDirty();

      // The checkpoint's model is cloned so later edits to this room cannot alter the checkpoint.
      d_geometry = (Model)(((EgressRoom)checkpoint).d_geometry.clone());

      changedEvt(true);
      resumeUpdates();
   }
   private void markDisplayDirty()
   {
      d_displayGeom = null;
   }

   /**
    * This method completely replaces property values of the recieving object
    * with property values from the parameter giveObject.
    * @param giveObject the object that will give its prop values away.
    */
   private void imprintFrom(EgressRoom giveObject)
   {
      // Only the geometry is copied; the three link sets are shared by reference, so later
      // connects or disconnects on either room show up in both.
      d_geometry = (Model)giveObject.d_geometry.clone();

      d_occupants = giveObject.d_occupants;
      d_connectors = giveObject.d_connectors;
      d_stairs = giveObject.d_stairs;

      changedEvt(true);
   }
   public boolean equals(Object o)
   {
      if(o == this)
         return true;

      if(!(o instanceof EgressRoom))
         return false;

      EgressRoom comp = (EgressRoom)o;
      // Connectors and stairs are not part of equality; only base properties, geometry and
      // occupants are compared.
      return super.equals(comp)
            && (d_geometry.equals(comp.d_geometry))
            && (getOccupants().equals(comp.getOccupants()));
   }
   @Override
   public Object clone()
   {
      try
      {
         // The clone gets its own model copy and empty link sets, so it starts with no
         // connections, and its display cache is cleared so it is built from the copied model.
         EgressRoom res = (EgressRoom)super.clone();
         res.d_geometry = (Model)d_geometry.clone();

         res.d_occupants = new LinkedIdentityHashSet();
         res.d_connectors = new LinkedIdentityHashSet();
         res.d_stairs = new LinkedIdentityHashSet();

         res.markDisplayDirty();   
         return res;
      }
      catch(Throwable t)
      {
         // Whatever super.clone throws is rethrown unchecked through sneakyThrow.
         throw sneakyThrow(t);
      }
   }
   @Override
   protected void addToDomain(MerlinData domain, IMerlinObj list)
   {
      super.addToDomain(domain, list);
      // Registers with the domain's topology after the base add; removeFromDomain does the reverse
      // in the opposite order.
      domain.topology.add(this);
   }
   @Override
   protected void removeFromDomain(MerlinData domain, IMerlinObj list)
   {
      domain.topology.remove(this);
      super.removeFromDomain(domain, list);
   }

   public Matrix4d getLocalToWorldXform()
   {
      return s_identity;
   }
   public Matrix4d getWorldToLocalXform()
   {
      return s_identity;
   }   
   /**
    * Transforms the model in place, then flips every face whose normal points below the
    * horizontal, the same rule ensureProperFaceOrient applies. For example, a mirror in z turns a
    * floor normal (0,0,1) into (0,0,-1), and the face is flipped back.
    */
   public void postXform(Matrix4d xform)
   {
      d_geometry.transform(xform);
      for(Face f:d_geometry.getFaces())
      {
         if (f.plane.getNormal().z < 0)
            f.flipOrient();
      }
      markTopoDirty();

      changedEvt(true);
   }
   public boolean hasOpenSpots(Class<? extends IEgressObj> type)
   {
      return true;
   }
   public boolean isValid()
   {
      //TODO - invalid comp that are associated with errors.
      return true;
   }

   private void markTopoDirty()
   {
      // Does nothing while the room belongs to no domain.
      if (getDomain() != null)
         getDomain().topology.markDirty(this);
   }
   public Class<? extends IEgressObj>[] getTopoTypes()
   {
      return new Class[] { EgressAgent.class, IEgressConnector.class, EgressStair.class };
   }
   public Collection<? extends IEgressObj> getConnections()
   {
      // Builds a new list on each call, with occupants first, then stairs, then connectors.
      List res = new ArrayList(d_occupants.size() + d_stairs.size() + d_connectors.size());
      res.addAll(d_occupants);
      res.addAll(d_stairs);
      res.addAll(d_connectors);
      return res;
   }

   public void connectTo(IEgressObj obj)
   {
      // Agents only change occupancy, so the display cache stays valid; connectors and stairs add
      // shared edges to the display model, so they set geomChanged to clear it. Objects of any
      // other type still fire a change event.
      boolean geomChanged = false;
      if (obj instanceof EgressAgent)
         d_occupants.add((EgressAgent)obj);
      else if (obj instanceof IEgressConnector)
      {
         d_connectors.add((IEgressConnector)obj);
         geomChanged = true;
      }
      else if (obj instanceof EgressStair)
      {
         d_stairs.add((EgressStair)obj);
         geomChanged = true;
      }

      changedEvt(geomChanged);      
   }
   public void disconnectFrom(IEgressObj obj)
   {
      // Mirrors connectTo: only removing a connector or stair invalidates the display cache.
      boolean geomChanged = false;
      if (obj instanceof EgressAgent)
      {
         EgressAgent agent = (EgressAgent)obj;
         d_occupants.remove(agent);
      }
      else if (obj instanceof IEgressConnector)
      {
         d_connectors.remove((IEgressConnector)obj);
         geomChanged = true;
      }
      else if (obj instanceof EgressStair)
      {
         d_stairs.remove((EgressStair)obj);
         geomChanged = true;
      }

      changedEvt(geomChanged);      
   }

   public AABox getTopoSearchBox()
   {
      return getBoundingBox();
   }
   public void getConnectors(Set<IEgressConnector> res)
   {
   }
   public Model getGeometry()
   {
      return d_geometry;
   }

   /**
    * Emits one straight segment per edge use in group 1, from v1 to v2 of that use, so a group-1
    * edge used by two faces yields two segments.
    */
   public Collection<LineSeg3D> getBoundary()
   {
      List<LineSeg3D> edges = new ArrayList<LineSeg3D>();
      for(Face f:d_geometry.getFaces())
      {
         for (FaceLoop fl:f.edgeLoops)
         {
            for (EdgeUse eu:fl.edges)
            {
               if (eu.edge.partOfGroup(1))
                  edges.add(new LineSeg3D(eu.v1().loc, eu.v2().loc));
            }
         }
      }

      return edges;
   }
   /**
    * Uses the model's edge search with the caller's R-tree test and keeps only group-1 edges,
    * returning the edges' own curve objects.
    */
   public List<IParametric3D> findBoundaries(RTree.IRTreeTest test)
   {
      ArrayList<IParametric3D> parms = new ArrayList<IParametric3D>();
      List<Edge> edges = d_geometry.findEdge(test);
      for(Edge e:edges)
      {
         if (e.partOfGroup(1))
            parms.add(e.curve);
      }
      return parms;
   }
   @Override
   public void getSearchGeom(SearchGeomCollector collector, long from)
   {
      // The room itself is passed as the source of the search geometry.
      getSearchGeom(this, collector, from);
   }
   @Override
   public void getSearchGeom(IGeomSource source, SearchGeomCollector collector, long from)
   {
      //TODO - use from/collector to only generate it the types required
      collector.add(new EgressCompSearch(source, d_geometry, true));
   }
   /**
    * Merges a neighbour into this room and returns false, with nothing changed, when they share no
    * edge. Both models are cloned, so the neighbour is never altered. The neighbour's faces are
    * tagged Integer.MAX_VALUE, and after the merge, an edge counts as shared when it has faces
    * from both tagged sets. This relies on this room's faces reporting group 0.
    */
   public boolean add(EgressRoom neighbor)
   {
      Model addTo = (Model)d_geometry.clone();
      Model addFrom = (Model)neighbor.d_geometry.clone();

      //Mark addFrom, so we can check intersections later
      int[] groupAdd = new int[] { Integer.MAX_VALUE };
      for(Face f:addFrom.getFaces())
         f.groups = groupAdd;

      addTo.merge(addFrom);

      //Check interior only edges and make sure there's some left over
      List<Edge> deadEdges = new ArrayList<Edge>();
      for(Edge e:addTo.getEdges())
      {
         if (e.faces.size() <= 1)
            continue;

         boolean inAddTo = false;
         boolean inAddFrom = false;
         for(Face f:e.faces)
         {
            if (f.partOfGroup(0))
               inAddTo = true;

            if (f.partOfGroup(Integer.MAX_VALUE))
               inAddFrom = true;
         }
         if (!inAddTo || !inAddFrom)
            continue;

         // Example: two adjacent squares that share one side. That side has a group-0 face and a
         // marked face, so it is collected here; once stripped of group 1 below, mergeFaces
         // dissolves it because both faces lie in the same plane, leaving one rectangle.
         deadEdges.add(e);
      }

      if (deadEdges.isEmpty())
         return false;

      int[] noGroup = new int[] { 0 };
      int[] boundGroup = new int[] { 1 };
      for(Edge e:deadEdges)
      {
         // Shared edges that were boundaries or came from the neighbour become interior edges, so
         // cleanup's merge and removal steps can dissolve them.
         if (e.partOfGroup(1) || e.partOfGroup(Integer.MAX_VALUE))
            e.groups = noGroup;
      }

      // Every face is reset to group 0 so that later add or sub calls can tell this room's faces
      // apart again.
      for(Face f:addTo.getFaces())
         f.groups = noGroup;

      d_geometry = cleanup(addTo);
      markTopoDirty();
      changedEvt(true);
      return true;
   }
   /**
    * Removes the overlap with a neighbour. The neighbour's faces are tagged Integer.MAX_VALUE and
    * merged into a clone of this model. A face carrying both the marker and group 0 is treated as
    * lying in both rooms; if there is no such face, false is returned and nothing changes.
    */
   public boolean sub(EgressRoom neighbor)
   {
      Model subFrom = (Model)neighbor.d_geometry.clone();

      int[] delGroup = new int[] { Integer.MAX_VALUE };      
      for(Face f:subFrom.getFaces())
         f.groups = delGroup;

      Model tmp = (Model)d_geometry.clone();
      tmp.merge(subFrom);
      
      List<Face> delFaces = new ArrayList<Face>();
      boolean mergeOverlap = false;
      for(Face f:tmp.getFaces())
      {
         if (!f.partOfGroup(Integer.MAX_VALUE))
            continue;

         delFaces.add(f);
         mergeOverlap |= f.partOfGroup(0);
      }

      if (!mergeOverlap)
         return false;

      //Remove those marked faces
      for(Face f:delFaces)
         tmp.deleteFace(f, true, true);

      //Now set our boundary
      int[] bndEdge = new int[] { 1 };
      for(Edge e:tmp.getEdges())
      {
         // An edge left with one face that the face does not treat as internal is now on the
         // outline, including the new edges along the cut.
         if ((e.faces.size() == 1) && (!e.faces.get(0).isInternalEdge(e)))
            e.groups = bndEdge;
      }

      d_geometry = cleanup(tmp);
      
      markTopoDirty();
      changedEvt(true);
      return true;
   }   
   /**
    * Finds candidate faces with a zero-size box at the point, then accepts a face whose closest
    * point lies within 1e-6 (squared 1e-12). A point 0.0005 above a floor gives 2.5e-7 squared, so
    * it is not walkable.
    */
   public boolean isWalkable(Point3d pt)
   {
      List<Face> faces = d_geometry.findFaces(new AABox(pt, pt));
      for(Face f:faces)
      {
         Point3d closest = d_geometry.pointInFace(f, pt);
         if ((closest != null) && (pt.distanceSquared(closest) < 1e-12))
            return true;
      }

      return false;      
   }
   /**
    * Expects the list from separate, with the biggest room first; index 0 keeps its name and
    * colour. Each later room gets a random colour and a numbered suffix, so three rooms named
    * Lobby become Lobby, Lobby1 and Lobby2.
    */
   public static void assignSeparatedProps(List<EgressRoom> rooms)
   {
      int dupSpaceID = 0;
      for(int i = 1; i < rooms.size(); ++i)
      {
         EgressRoom room = rooms.get(i);
         room.setColor(theUtil.newRandomColor());
         room.setName(room.getName() + ++dupSpaceID);
      }
   }
   public List<EgressRoom> addBoundary(Collection<? extends IParametric3D> curves)
   {
      // New curves enter in the marker group so they can be told apart from existing edges in the
      // loop below.
      d_geometry.addEdges(Integer.MAX_VALUE, curves);
      List<Edge> deadEdges = new ArrayList<Edge>();

      int[] boundary = new int[] { 1 };

      for(Edge e:d_geometry.getEdges())
      {
         final boolean isNew = e.partOfGroup(Integer.MAX_VALUE);
         if (isNew && e.faces.isEmpty())
         {
            deadEdges.add(e);
            continue;
         }
         
         // Surviving new edges have their groups replaced by group 1, so they act as dividers that
         // separate will not cross.
         if (isNew)
            e.groups = boundary;
      }

      //Drop new edges that don't touch any face
      for(Edge e:deadEdges)
         d_geometry.deleteEdge(e, true);

      d_geometry = cleanup(d_geometry);
      markTopoDirty();
      changedEvt(true);

      // When the dividers split the room, the returned rooms are new objects, biggest first, while
      // this room keeps its undivided geometry; otherwise the list holds only this room.
      return separate();
   }
   public AABox getBoundingBox()
   {
      return d_geometry.getBoundingBox();
   }
   public Collection<Face> getFaces()
   {
      return d_geometry.getFaces();
   }


   public Collection<? extends IGeom> getDisplayGeom(GeomMeta gm)
   {
      // Rebuilt only when the cache is null, which means after a geometry change or a connector or
      // stair change.
      if (d_displayGeom == null)
      {
         d_displayGeom = (Model)d_geometry.clone();
         List<IParametric3D> toAdd = new ArrayList<IParametric3D>(d_connectors.size() + d_stairs.size());
       
         //Grab the shared edges
         for(IEgressConnector con:d_connectors)
            toAdd.addAll(con.getSharedEdges(this));

         for(EgressStair stair:d_stairs)
            toAdd.addAll(stair.getSharedEdges(this));

         if (!toAdd.isEmpty())
         {
            // Shared edges from doors and stairs are inserted in the marker group. Every edge that
            // carries the marker afterwards is reset to group 0, so none of them is drawn by the
            // boundary loop below.
            d_displayGeom.addEdges(Integer.MAX_VALUE, toAdd);

            //Take them right back out again
            int[] noGroup = new int[] { 0 };
            for(Edge e:d_displayGeom.getEdges())
            {
               if (e.partOfGroup(Integer.MAX_VALUE))
                  e.groups = noGroup;
            }
         }
      }

      Meta base = gm.get(isVisible(), getColor());
      Meta roomFaceMeta = base.set(EgressMeta.TYPE, EgressMeta.TYPE_ROOM);
      Meta edgeMeta = base.set(EgressMeta.TYPE, EgressMeta.TYPE_BOUNDARY);

      List<IGeom> res = new ArrayList<IGeom>();

      // triangulate is called with 0, and a null result means no mesh is added while the edges are
      // still drawn.
      Triangulation triang = d_displayGeom.triangulate(0);
      if (triang != null)
      {
         Mesh m = new Mesh(triang.verts, triang.tris, Mesh.POLYTYPE_TRIANGLES);
         m.setMeta(roomFaceMeta);
         res.add(m);
      }   
         
      //Only boundary edges are drawn
      for(Edge e:d_displayGeom.getEdges())
      {
         if (!e.partOfGroup(1))
            continue;
      
         // Each boundary edge is drawn as a straight line between the curve's values at parameters
         // 0 and 1.
         PolyLine3d line = new PolyLine3d(e.curve.get(0), e.curve.get(1));
         line.setMeta(edgeMeta);
         res.add(line);
      }
      
      return res;
   }
   /**
    * Works on a clone plus each door's extra room geometry, so this room is not modified. Each
    * entry absorbs later entries that add accepts, and absorbed slots become null so they are
    * skipped. For example, with the room and door pieces A and B, if A merges but B does not, B is
    * processed on its own at index 2. Each resulting face yields a solid entry and an outline of
    * its group-1 edges.
    */
   public Collection<? extends IPlanarGeom> getInfernoGeom(double angTol)
   {
      //Combine this room with the extra geometry of its doors
      ArrayList<EgressRoom> toProc = new ArrayList<EgressRoom>(1);
      toProc.add((EgressRoom)clone());
      for(IEgressConnector ec:getDoors())
      {
         EgressRoom r = ec.getExtraGeom(this);
         if (r != null)
            toProc.add(r);
      }

      List<IPlanarGeom> res = new ArrayList<IPlanarGeom>(toProc.size());
      for(int i = 0; i < toProc.size(); ++i)
      {
         EgressRoom from = toProc.get(i);
         if (from == null)
            continue;

         //we'll try to combine all these before we go generate geometry
         for(int j = i + 1; j < toProc.size(); ++j)
         {
            EgressRoom r = toProc.get(j);
            if (r == null)
               continue;
            if (from.add(r))
               toProc.set(j, null);
         }
         
         //get the faces back out of that
         for(Face f:from.d_geometry.getFaces())
         {
            res.add(new FaceInfo(from.d_geometry, f, false));
            res.add(new FaceInfo(from.d_geometry, f, true).getBoundary());
         }
      }

      return res;
   }

   /**
    * Returns this room alone when the model has zero or one connected component. Otherwise each
    * component becomes a new room with the same name, visibility and colour but no links. Its
    * model is assigned directly and is not run through cleanup here. The biggest room is moved to
    * index 0, which assignSeparatedProps depends on.
    */
   public List<EgressRoom> separate()
   {
      List<Model> split = separate(d_geometry);
      if (split.size() <= 1)
         return Arrays.asList(this);
         
      //We have to split ourselves up
      List<EgressRoom> res = new ArrayList<EgressRoom>(split.size());
      for(Model m:split)
      {
         EgressRoom room = new EgressRoom(getName());
         room.d_geometry = m;
         room.setVisible(isVisible());
         room.setColor(getColor());
         res.add(room);
      }   
      
      //Get the largest room
      int biggestRoomIdx = getBiggestRoom(res);
      
      //Switch room[biggestRoomIdx] to the front of the list
      EgressRoom biggestRoom = res.get(biggestRoomIdx);
      res.remove(biggestRoomIdx);
      res.add(0, biggestRoom);
      
      return res;      
   }

   /**
    * Starting at -1 lets the first room of any non-negative area win. The strict comparison keeps
    * the earlier index on ties, and an empty list yields 0.
    */
   private static int getBiggestRoom(List<EgressRoom> rooms)
   {
      UnitDouble maxArea = new UnitDouble(-1, SIUS.unit(UnitSystem.AREA));
      
      int maxIdx = 0;
      for(int i = 0; i < rooms.size(); ++i)
      {
         UnitDouble area = rooms.get(i).getArea();
         if(area.compareTo(maxArea) > 0)
         {
            maxArea = area;
            maxIdx = i;
         }
      }
      
      return maxIdx;
   }
   /**
    * Flood fill with an explicit stack that stops at group-1 edges. The visited set is shared
    * across seeds, so each face ends up in exactly one component, and a seed already visited
    * returns an empty set.
    */
   private static Set<Face> findTouchingFaces(Model geom, Face seed, Set<Face> global)
   {
      if (!global.add(seed))
         return Collections.emptySet();
      
      Stack<Face> toProc = new Stack<Face>();
      toProc.push(seed);

      Set<Face> connectedFaces = new LinkedIdentityHashSet<Face>();
      while(!toProc.isEmpty())
      {
         Face f = toProc.pop();
         connectedFaces.add(f);
         for(FaceLoop fl:f.edgeLoops)
         {
            for(EdgeUse eu:fl.edges)
            {
               //Don't cross dividiers
               if (eu.edge.partOfGroup(1))
                  continue;

               for(Face neighbor:eu.edge.faces)
               {
                  if ((neighbor != f) && global.add(neighbor))
                     toProc.push(neighbor);
               }
            }
         }
      }
      
      return connectedFaces;      
   }
   /**
    * Each of these getters returns a read-only view that reflects later changes to the underlying
    * set.
    */
   public Set<IEgressConnector> getDoors()
   {
      return Collections.unmodifiableSet(d_connectors);
   }
   public Set<EgressStair> getStairs()
   {
      return Collections.unmodifiableSet(d_stairs);
   }

   public Set<EgressAgent> getOccupants()
   {
      return Collections.unmodifiableSet(d_occupants);
   }
   public Occupancy getOccupancy()
   {
      return new Occupancy(this);
   }

   /**
    * Sums face areas in Geometry.AREA_UNIT; an empty model gives zero.
    */
   public UnitDouble getArea()
   {
      double area = 0;
      for(Face f:d_geometry.getFaces())
         area += f.getArea();

      return new UnitDouble(area, Geometry.AREA_UNIT);
   }

   public <T> void setProperty(Object type, T val)
   {
      super.setProperty(type, val);
   }
   public Object getProperty(Object type)
   {
      // Property keys are compared by identity, and both derived values are computed on each call.
      if (type == AREA)
         return getArea();

      if (type == OCC_COUNT)
         return getOccupants().size();

      return super.getProperty(type);
   }

   public Set<Object> getPropTypes(boolean includeIgnored)
   {
      return PROP_TYPES;
   }
   /**
    * One handle per vertex of the current model; each handle keeps that model as its original for
    * cancelling.
    */
   public Collection<? extends IHandle> generateManipHandles()
   {
      List<IHandle> res = new ArrayList<IHandle>();

      for(Vertex v:d_geometry.getVerts())
         res.add(new VertHandle(d_geometry, v));
      
      return res;
   }

   /**
    * Presents one model face as a planar solid. d_boundary selects the outline contents: every
    * edge use of every loop when false, only group-1 edges when true. Plane transforms come from
    * the face plane, while the 2D transforms are identity.
    */
   private static class FaceInfo
      extends Geom3D
      implements ISolid2D
   {
      private final boolean d_boundary;
      private final Model d_model;
      private final Face d_face;

      public FaceInfo(Model model, Face f, boolean boundary)
      {
         d_model = model;
         d_face = f;
         d_boundary = boundary;
      }

      public boolean contains(Point3d pt)
      {
         //Find the closest point on the polygon and see if it's really close 
         Point3d closest = d_model.pointInFace(d_face, pt);
         // Uses the same 1e-12 squared tolerance as isWalkable.
         if (closest != null)
         {
            if (pt.distanceSquared(closest) < 1e-12)
               return true;
         }

         return false;
      }
      public AffineTransform getLocalToPlaneXform()
      {
         return new AffineTransform();
      }
      public AffineTransform getPlaneToLocalXform()
      {
         return new AffineTransform();
      }
      public Plane3d getPlane()
      {
         return d_face.plane;
      }
      public Matrix4d getPlaneToWorldXform()
      {
         return Util.getLocalToWorldXform(d_face.plane);
      }
      public Matrix4d getWorldToPlaneXform()
      {
         return Util.getWorldToLocalXform(d_face.plane);
      }
      public IOutline2D getBoundary()
      {
         return new Outline();
      }
      public void getSearchGeom(IGeomSource source, SearchGeomCollector collector, long fromFlags)
      {
      }
      private class Outline
         extends Geom3D
         implements IOutline2D
      {
         public Point3d[] getWorldVerts(double angTol)
         {
            return new Point3d[] {};
         }
         public List<IParametric2D> toLocalParms(double angTol)
         {
            return null;
         }
         public List<IParametric3D> toWorldParms(double angTol)
         {
            List<IParametric3D> res = new ArrayList<IParametric3D>();
            if (!d_boundary)
            {
               for(FaceLoop fl:d_face.edgeLoops)
               {
                  for(EdgeUse eu:fl.edges)
                     res.add(eu.curve());
               }
            }
            else
            {
               //Only dividers
               for(FaceLoop fl:d_face.edgeLoops)
               {
                  for(EdgeUse eu:fl.edges)
                  {
                     if (eu.edge.partOfGroup(1))
                        res.add(eu.curve());
                  }
               }
            }

            return res;
         }   

         public AffineTransform getLocalToPlaneXform()
         {
            return new AffineTransform();
         }
         public AffineTransform getPlaneToLocalXform()
         {
            return new AffineTransform();
         }
         public Plane3d getPlane()
         {
            return d_face.plane;
         }
         public Matrix4d getPlaneToWorldXform()
         {
            return Util.getLocalToWorldXform(d_face.plane);
         }
         public Matrix4d getWorldToPlaneXform()
         {
            return Util.getWorldToLocalXform(d_face.plane);
         }
         public void getSearchGeom(IGeomSource source, SearchGeomCollector collector, long fromFlags)
         {
         }
      }
   }

   /**
    * An edge with several faces always counts as internal, an edge with none as external, and a
    * single-face edge is decided by its face.
    */
   public static boolean isInternal(Edge e)
   {
      if (e.faces.size() > 1)
         return true;

      if (e.faces.isEmpty())
         return false;

      Face f = e.faces.get(0);
      return f.isInternalEdge(e);
   }
   /**
    * Each face seeds a flood fill over a shared visited set. If the first component already holds
    * every face, the original model is returned in a fixed-size list; an empty model yields an
    * empty list. Example: faces A and B joined, with C cut off by a group-1 edge, give {A,B} from
    * seed A, nothing from B, then {C}, so two new models.
    */
   public static List<Model> separate(Model model)
   {
      List<Model> res = new ArrayList<Model>();
      LinkedIdentityHashSet<Face> globalProc = new LinkedIdentityHashSet<Face>();
      
      for(Face seed:model.getFaces())
      {
         //See if any new faces were processed
         Set<Face> touching = findTouchingFaces(model, seed, globalProc);
         if (touching.isEmpty())
            continue;
         
         //All faces are connected, keep the model as it is
         if (touching.size() == model.getFaces().size())
         {
            assert res.isEmpty();
            return Arrays.asList(model);
         }
         
         //Add to the given grouping
         Model subModel = new Model();
         for(Face f:touching)
            subModel.addFace(f, new int[0]);
         
         res.add(subModel);       
      }
      
      return res;
   }
   /**
    * Order matters: free edges and vertices go first, coplanar shared edges are dissolved,
    * dangling single-face edges and face-bound vertices are removed, and only then are collinear
    * edges joined, so vertices left with two edges by the earlier steps can be dissolved. Any
    * exception (printed) or an edge use pointing outside the model returns the input object
    * itself.
    */
   public static Model cleanup(Model input)   
   {
      try
      {
         Model res = (Model)input.clone();

         removeExternalExtraneous(res);
         mergeFaces(res);
         removeInternalExtraneous(res);
         mergeEdges(res);
         
         ensureProperFaceOrient(res);
         
         //See if any face loops reference edges NOT in the model
         for(Face f:res.getFaces())
         {
            for(FaceLoop fl:f.edgeLoops)
            {
               for(EdgeUse eu:fl.edges)
               {
                  if (!res.getEdges().contains(eu.edge))
                     return input;
               }
            }
         }
         return res;
      }
      catch(Exception e)
      {
         e.printStackTrace();
         return input;
      }
   }
   /**
    * Faces whose normal has a negative z are flipped; vertical faces with z equal to 0 are left as
    * they are.
    */
   public static void ensureProperFaceOrient(Model res)
   {
      //Fix face orientations
      for(Face f:res.getFaces())
      {
         if (f.plane.getNormal().z < 0)
            f.flipOrient();
      }
   }

   /*
    * Free edges. These edges have no faces.
    * Free vertices.  These vertices have no face and no edges.
    */   
   public static void removeExternalExtraneous(Model model)
   {
      // Candidates are collected first and deleted afterwards so the model's collections are not
      // changed while being iterated.
      List<Edge> freeEdges = new ArrayList<Edge>();
      for(Edge e:model.getEdges())
      {
         if (e.faces.isEmpty())
           freeEdges.add(e);
      }
      for(Edge e:freeEdges)
         model.deleteEdge(e, true);

      List<Vertex> freeVerts = new ArrayList<Vertex>();
      for(Vertex v:model.getVerts())
      {
         if ((v.face == null) && v.edges.isEmpty())
            freeVerts.add(v);
      }
      for(Vertex v:freeVerts)
         model.deleteVertex(v);
   }

   /*
    * Find edges w/ 2 faces.  If the faces have the same plane, remove the
    * edge        
    */
   public static void mergeFaces(Model model)
   {
      List<Edge> dissolveEdges = new ArrayList<Edge>();
      for(Edge e:model.getEdges())
      {
         // Group-1 edges are never dissolved, even between coplanar faces.
         if (e.partOfGroup(1) || (e.faces.size() != 2))
            continue;

         Face f0 = e.faces.get(0);
         Face f1 = e.faces.get(1);
         // Planes count as equal within 1e-6 in either orientation, so two floor faces at the same
         // height merge while a face at a different height does not.
         if (!f0.plane.epsilonEquals(f1.plane, 1e-06)
               && !f0.plane.epsilonEquals(f1.plane.negate(), 1e-06))
            continue;

         dissolveEdges.add(e);
      }
      for(Edge e:dissolveEdges)         
         model.removeEdgeFromFaces(e);
   }

   /* 
    * Edges w/ 1 face that are not part of the boundary.  Remove them from their face.
    * Vertices with no edges that sit on a face.  Remove them from the face.
    */
   public static void removeInternalExtraneous(Model model)
   {
      List<Edge> deadEdges = new ArrayList<Edge>();
      for(Edge e:model.getEdges())
      {
         // Boundary and divider edges survive even when they have only one face.
         if (e.partOfGroup(1))
            continue;

         if (e.faces.size() == 1)
            deadEdges.add(e);

      }
      for(Edge e:deadEdges)
         model.removeEdgeFromFace(e);

      List<Vertex> deadVerts = new ArrayList<Vertex>();
      for(Vertex v:model.getVerts())
      {
         if (v.edges.isEmpty() && (v.face != null))
            deadVerts.add(v);
      }
      for(Vertex v:deadVerts)
         model.removeVertexFromFace(v);
   }

   /*
    * Vertices that are on 2 collinear edges with the same group.  Merge those
    * edges            
    */
   public static void mergeEdges(Model model)
   {
      List<Vertex> dissolveVerts = new ArrayList<Vertex>();
      for(Vertex v:model.getVerts())
      {
         if (v.edges.size() != 2)
            continue;

         Edge e0 = v.edges.get(0);
         Edge e1 = v.edges.get(1);

         // Tangents at parameter 0 are turned to point away from v, so a straight continuation
         // gives a dot product of -1. Example: e0 runs from (0,0,0) to v at (1,0,0), so its
         // tangent (1,0,0) is negated to (-1,0,0), and e1 from v to (2,0,0) has tangent (1,0,0),
         // giving a dot of -1. If e1 went to (1,1,0), the dot would be 0 and v would be kept.
         Vector3d tan0 = e0.curve.getTangent(0);
         tan0.normalize();
         Vector3d tan1 = e1.curve.getTangent(0);
         tan1.normalize();

         if (v == e0.v2)
            tan0.negate();

         if (v == e1.v2)
            tan1.negate();

         if (!theUtil.eq(tan0.dot(tan1), -1, 1e-06))
            continue;         

         if (!groupsEqual(e0.groups, e1.groups))
            continue;

         dissolveVerts.add(v);
      }

      for(Vertex v:dissolveVerts)
         model.removeVertexFromEdges(v);
   }

   /**
    * Order is ignored: the arrays must have the same length and every value of g1 must appear in
    * g2, so [1,1] and [1,2] also compare equal.
    */
   private static boolean groupsEqual(int[] g1, int[] g2)
   {
      if (g1.length != g2.length)
         return false;

      for(int g1i:g1)
      {
         boolean found = false;
         for(int g2i:g2)
         {
            if (g1i == g2i)
            {
               found = true;
               break;
            }
         }
         if (!found)
            return false;
      }

      return true;
   }

   // Rethrows any throwable without declaring it
   private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T
   {
      throw (T)thrown;
   }

   /**
    * Drags one vertex. start clones the original model and locates the vertex by exact location.
    * Each modifyHandleLocation moves that copy and rebuilds this room's geometry from it. finish
    * either cleans the result or restores the original. d_geometry is replaced directly throughout
    * the drag without cleanup.
    */
   private class VertHandle
      extends AHandle
   {
      private Model d_origGeom;
      private Vertex d_origVert;
      private Model d_modGeom;
      private Vertex d_modVert;
      private Object d_constraint;

      public VertHandle(Model geom, Vertex v)
      {
         d_origGeom = geom;
         d_origVert = v;

         d_modGeom = null;
         d_modVert = null;
         d_constraint = null;
      }
      public IManipulatable getAttachedObj()
      {
         return EgressRoom.this;
      }
      public boolean equals(Object o)
      {
         if (o == this)
            return true;

         if (!(o instanceof VertHandle))
            return false;

         VertHandle vh = (VertHandle)o;

         // Handles match by base equality plus their current location within 1e-6.
         return super.equals(o)
               && getLocation().epsilonEquals(vh.getLocation(), 1e-06);
      }
      /**
       * Returns either a Vector3d (slide along a line) or a Plane3d (move in a plane), which
       * modifyHandleLocation tells apart with instanceof. A crease is an edge whose faces lie in
       * differing planes, with opposite orientation counting as the same plane. Parallel creases
       * constrain the vertex to their direction, and two non-parallel creases return null, so the
       * vertex cannot move. With no crease, the plane of a touching face is used.
       */
      private Object getConstraint(Vertex v)
      {
         //Find all the edges, and all the faces they connect to

         Vector3d constraint = null;
         for(Edge e:v.edges)
         {
            if (e.faces.size() < 2)
               continue;

            //find a face with a different plane
            Plane3d p0 = e.faces.get(0).plane;
            Plane3d p1 = p0.negate();
            for(int i = 1; i < e.faces.size(); ++i)
            {
               Plane3d p2 = e.faces.get(i).plane;
               if (!p0.epsilonEquals(p2, 1e-06)
                     && !p1.epsilonEquals(p2, 1e-06))
               {
                  //find the tangent for the edge near v
                  Vector3d edgeTan = e.curve.getTangent(0);
                  edgeTan.normalize();
                  if (constraint == null)
                     constraint = edgeTan;
                  else if (!theUtil.eq(Math.abs(constraint.dot(edgeTan)), 1, 1e-06))
                     return null;
                  break;
               }
            }
         }
         
         if (constraint != null)
            return constraint;

         //If we have edges, return one of the faces                  
         if (!v.edges.isEmpty())
         {
            assert !v.edges.get(0).faces.isEmpty();
            return v.edges.get(0).faces.get(0).plane;
         }

         //return the plane of the face
         assert v.face != null;
         return v.face.plane;
      }
      public void start()
      {
         // The clone is what gets moved, so the original model stays intact for cancelling.
         d_modGeom = (Model)d_origGeom.clone();
         for(Vertex v:d_modGeom.getVerts())
         {
            if (v.loc.equals(d_origVert.loc))
            {
               d_modVert = v;
               break;
            }
         }

         // The constraint is computed once and reused if the drag is restarted.
         if (d_constraint == null)
            d_constraint = getConstraint(d_origVert);
      }
      public void finish(boolean accept)
      {
         // Accept cleans the geometry built by the last move; reject restores the model captured
         // when the handle was created, skipping cleanup.
         if (accept)
         {
            d_geometry = cleanup(d_geometry);
            markTopoDirty();
         }
         else
         {
            //no cleanup if we are forgetting work
            d_geometry = d_origGeom;
         }

         d_modGeom = null;
         changedEvt(true);
      }
      public Point3d getLocation()
      {
         // While dragging, this reports the moved copy's position.
         return (d_modVert != null) ? d_modVert.loc : d_origVert.loc;
      }
      public boolean modifyHandleLocation(Vector3d releaseDir, Point3d pickPt, Point3d hitPt)
      {
         if (d_constraint == null)
            return false;

         Point3d newLoc = null;
         if (d_constraint instanceof Vector3d)
         {
            newLoc = new Point3d();
            Vector3d tan = (Vector3d)d_constraint;
            // Line constraint: the new location is the point on the constraint line through the
            // original location that is closest to the pick ray, and false is returned when no
            // such point is found.
            boolean intersect = Inter3D.lineLineProximity(newLoc, null, d_origVert.loc, tan, pickPt, releaseDir);
            if (!intersect)
               return false;
         }
         else
         {
            newLoc = Inter3D.rayPlaneIntersection(pickPt, releaseDir, (Plane3d)d_constraint, 1e-06);
            if (newLoc == null)
               return false;
         }

         // The vertex move accumulates in d_modGeom, while the room's model is rebuilt from
         // scratch on each call.
         d_modVert.loc = newLoc;

         //Rebuild the model from the moved faces
         Model resGeom = new Model();
         
         List<LineSeg3D> dividers = new ArrayList<LineSeg3D>();
         for(Face f:d_modGeom.getFaces())
         {        
            List<LineSeg3D> edgeSegs = new ArrayList<LineSeg3D>();            
            for (FaceLoop fl:f.edgeLoops)
            {
               for (EdgeUse eu:fl.edges)
               {
                  LineSeg3D seg = new LineSeg3D(eu.v1().loc, eu.v2().loc);
                  edgeSegs.add(seg);
                  // Only internal group-1 edges are carried over explicitly; the outer boundary is
                  // recovered by the isInternal test below.
                  if (eu.edge.partOfGroup(1) && isInternal(eu.edge))
                     dividers.add(seg);
               }
            }

            // Every face is re-added as straight segments in group 0, so curved edges come back as
            // straight lines.
            GeomUtil.addFaceToModel(resGeom, 0, f.plane, edgeSegs);
         }

         resGeom.addEdges(1, dividers);
         int[] boundGroup = new int[] { 1 };
         // Each edge that is not internal has its groups replaced by group 1, making it a boundary
         // edge.
         for(Edge e:resGeom.getEdges())
         {
            if (!isInternal(e))
               e.groups = boundGroup;
         }
         
         d_geometry = resGeom;
         changedEvt(true);
         return true;
      }
   }
}
