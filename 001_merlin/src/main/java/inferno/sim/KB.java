package inferno.sim;

import inferno.data2.ANode;
import inferno.data2.IProps;
import inferno.data2.Mesh;
import inferno.data2.NullProps;
import inferno.data2.OccLocator;
import inferno.data2.Occupant;
import inferno.data2.Tri;
import inferno.data2.ai.Goal;
import inferno.geom.Inter;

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
import java.util.Random;
import java.util.TreeSet;
import java.util.Vector;

import javax.vecmath.Point3d;
import javax.vecmath.Vector3d;

import melvotra.geometry.AABox;
import melvotra.geometry.ARTree;
import melvotra.geometry.BoundingSphere;
import melvotra.geometry.RTree;
import melvotra.util.FilteredCollection;
import melvotra.util.IObjectFilter;

/**
 * Knowledge base of all permanent data (maps and profiles) and configuration
 * settings.
 */
public class KB implements Serializable {

   static final long serialVersionUID = 1;

   private final Param d_param;
   private final List<ANode> d_nodes;
   private final List<ANode> d_stairNodes;
   private final List<ANode> d_doorNodes;
   private final List<DoorQueue> d_doors;
   private final List<Occupant> d_occs;
   private final List<OccAgent> d_agents;
   private final List<Goal> d_goalProfiles;
   private final List<Object> d_visElems; // Arbitrary visualization elements
   /**
    * Not serialized, so it is null after deserialization until updateOccFinder runs. Until then
    * the lookups below fall back to linear scans, and detectCollisions returns null.
    */
   private transient OccLocator d_occFinder;
   private IProps d_props;
   private double d_simTime;
   /**
    * NaN marks the cached maximum speed as stale. It is recomputed lazily by getMaxInUseVel and
    * reset whenever the simulation time changes.
    */
   private double d_maxInUseVel = Double.NaN;
   /**
    * Gravity points along negative z, so z is the vertical axis.
    */
   private final Vector3d d_gravityAccel;
   private Mesh d_navMesh;
   private Mesh d_geomMesh;

   public KB(Param param)
   {
      d_param = param;
      d_nodes = new Vector<ANode>();
      d_occs = new ArrayList<Occupant>();
      d_goalProfiles = new ArrayList<Goal>();
      d_agents = new ArrayList<OccAgent>();
      d_visElems = new ArrayList<Object>(); // Arbitrary stuff that the
                                            // visualization system understands
      d_gravityAccel = new Vector3d(0.0, 0.0, -9.8);
      d_doors = new ArrayList<DoorQueue>();
      d_doorNodes = new ArrayList<ANode>();
      d_stairNodes = new ArrayList<ANode>();
      d_props = new NullProps();
   }

   /**
    * Writes the default fields, then each node's self-referencing data.
    * 
    * @param out
    * @throws java.io.IOException
    */
   private void writeObject(ObjectOutputStream out) throws IOException
   {
      // readObject reads in this same order: default fields first, then each node's data in
      // d_nodes order. Changing the order on one side only breaks reading of saved files.
      out.defaultWriteObject();

      for (ANode n : d_nodes)
         n.writeSelfRefData(out);
   }

   /**
    * Reads the default fields, then each node's self-referencing data.
    * 
    * @param in
    * 
    * @throws java.io.IOException
    * @throws java.lang.ClassNotFoundException
    */
   private void readObject(ObjectInputStream in) throws IOException,
            ClassNotFoundException
   {
      in.defaultReadObject();

      for (ANode n : d_nodes)
         n.readSelfRefData(in);
   }

   /**
    * @return the props
    */
   public IProps getProps()
   {
      return d_props;
   }

   /**
    * @param props the props to set
    */
   public void setProps(IProps props)
   {
      d_props = props;
   }

   public Param getParams()
   {
      return d_param;
   }

   public void setMeshes(Mesh navMesh, Mesh geomMesh)
   {
      // Checked only when assertions are enabled; otherwise null meshes are stored as given.
      assert navMesh != null && geomMesh != null;
      d_navMesh = navMesh;
      d_geomMesh = geomMesh;
   }

   public Mesh getNavMesh()
   {
      return d_navMesh;
   }

   public Mesh getGeomMesh()
   {
      return d_geomMesh;
   }

   public List<?> getVisElems()
   {
      return d_visElems;
   }

   public void addVisElem(Object o)
   {
      d_visElems.add(o);
   }

   public Vector3d getGravityAccel()
   {
      return d_gravityAccel;
   }

   public OccLocator updateOccFinder()
   {
      // Builds a new locator from the agents' current bounding boxes and skips done agents. It
      // goes stale as agents move, until this is called again.
      d_occFinder = new OccLocator();
      for (OccAgent o : getActiveAgents())
         d_occFinder.insert(o.getOcc().getBoundingBox(), o);
      return d_occFinder;
   }
   
   public OccLocator getOccFinder()
   {
      return d_occFinder;
   }

   /**
    * Agents whose isDone() is true are excluded.
    */
   public Collection<OccAgent> getActiveAgents()
   {
      return new FilteredCollection<OccAgent>(d_agents, OccAgent.class,
            new IObjectFilter<OccAgent>() {
               @Override
               public boolean shouldFilter(OccAgent o)
               {
                  return o.isDone();
               }
            });
   }

   public List<OccAgent> occsNear(OccAgent me, double radius)
   {
      if (d_occFinder != null)
         return d_occFinder.occsNear(me, radius);
      // Without a locator, only agents in the same node are considered
      BoundingSphere bs = new BoundingSphere(me.getPos(), radius);
      // Without a locator, only other agents in the same node count. Each one is tested by sphere
      // overlap using its own radius.
      ANode node = me.getOcc().curNode;
      List<OccAgent> near = new ArrayList<OccAgent>();
      Point3d pos = me.getPos();
      for (OccAgent a : getActiveAgents())
         if (me != a && node == a.getOcc().curNode)
            if (Inter.spheresIsect(pos, radius, a.getPos(), a.getRadius())) {
               near.add(a);
            }
      return near;
   }
   
   // Slow linear search when no locator is available
   public List<OccAgent> occsNear(final Point3d pos, double radius)
   {
      if (d_occFinder != null)
         return d_occFinder.occsNear(pos, radius);
      BoundingSphere bs = new BoundingSphere(pos, radius);
      List<OccAgent> near = new ArrayList<OccAgent>();
      // Unlike the overload above, this has no same-node restriction and no agent is excluded.
      for (OccAgent a : getActiveAgents())
         if (Inter.spheresIsect(pos, radius, a.getPos(), a.getRadius())) {
            near.add(a);
         }
      return near;
   }

   public void findOccs(final RTree.IRTreeTest test, final ARTree.IRTreeTestResult<OccAgent> rslt)
   {
      if (d_occFinder != null)
         d_occFinder.find(test, rslt);
      else {
         for (OccAgent a : getActiveAgents()) {
            // INSIDE and INTERSECTING codes are reported; any other code leaves the agent
            // unreported.
            int code = test.testContainment(a.getOcc().getBoundingBox());
            if (code == AABox.INSIDE)
               rslt.markInside(a);
            else if (code == AABox.INTERSECTING)
               rslt.markIntersecting(a);
         }
      }
   }

   /**
    * Does given occupant considered at a given new location overlap
    * with the location of any other occupant?
    * 
    * @param me
    * @param myPos
    * @param radius
    */
   public boolean occOverlapsOthers(OccAgent me, Point3d myPos, double radius)
   {
      if (d_occFinder != null) {
         return d_occFinder.occOverlapsOthers(me, myPos, radius);
      }

      boolean[] rslt = { false };
      // The box is taken at the candidate position myPos, not the agent's current position.
      AABox box = me.getOcc().getBoundingBox(myPos);

      for (OccAgent a : getActiveAgents())
         if (me != a)
            if (box.intersects(a.getOcc().getBoundingBox()))
               return true;

      return rslt[0];
   }

   /**
    * @param rad Include only objects within this radius in the detection. If r, is too large, the situation devolves to an
    *        all-pairs problem.
    */
   public List<OccAgent> detectCollisions(OccAgent me, double rad)
   {
      if (d_occFinder != null)
         return d_occFinder.detectCollisions(me, rad);
      // Without a locator this returns null, not an empty list.
      return null;
   }

   /**
    * Current simulation time
    */
   public double getCurrentSimTime()
   {
      return d_simTime;
   }

   public void setCurrentSimTime(double time)
   {
      // Setting the same time again keeps the cached maximum speed.
      if (d_simTime != time) {
         d_simTime = time;
         d_maxInUseVel = Double.NaN;
      }
   }

   private void updateMaxInUseVel()
   {
      if (!Double.isNaN(d_maxInUseVel))
         return;
      // With no active agents the maximum stays 0. Squared lengths are compared so only one sqrt
      // is needed, e.g. velocity (3,4,0) gives 25, then 5.
      double sqMax = 0.0;
      for (OccAgent a : d_agents)
         if (!a.isDone()) {
            double sqLen = a.getVel().lengthSquared();
            if (sqLen > sqMax)
               sqMax = sqLen;
         }
      d_maxInUseVel = Math.sqrt(sqMax);
   }

   /**
    * Calls updateMaxInUseVel, which only recomputes when the cached value
    * was invalidated by a change of the current simulation time.
    * 
    * @return
    */
   public double getMaxInUseVel()
   {
      updateMaxInUseVel();
      return d_maxInUseVel;
   }

   /**
    * To be called after nodes are brought in--scans nodes for things to
    * post-process such as doors
    */
   public void finish()
   {
      // Must run after all nodes are added. d_doors and d_doorNodes are filled in step, so equal
      // indices refer to the same node. Calling this twice adds duplicates.
      for (ANode n : d_nodes) {
         if (n.doorQueue != null) {
            d_doors.add(n.doorQueue);
            d_doorNodes.add(n);
         }
         if (n.stairData != null)
            d_stairNodes.add(n);
      }
   }

   /**
    * Shrinks the internal edges of the meshes away from the boundary, using
    * the agent radii that differ by more than the max trim error.
    */
   public void trimMeshes()
   {
      final double ERR = d_param.max_trim_error;

      // Get a list of radii wrt max tolerable error
      // largest to smallest
      {
         // With no agents, no trimming is done at all.
         if (d_agents.isEmpty())
            return;
         // The TreeSet removes repeated radii and sorts them.
         TreeSet<Double> rads = new TreeSet<Double>();
         for (OccAgent a : d_agents)
            rads.add(a.getRadius());
         List<Double> usedRads = new ArrayList<Double>();

         Iterator<Double> iter = rads.descendingIterator();

         {
            // Take the first one to get the generator loop below working
            double lastRad = iter.next().doubleValue();
            usedRads.add(lastRad);

            while (iter.hasNext()) {
               double curRad = iter.next().doubleValue();
               if (lastRad - curRad > ERR) {
                  usedRads.add(curRad);
                  lastRad = curRad;
               }
            }
         }
         System.out.println("Trimming meshes using " + usedRads.size() + " radii...");

         // When both getters return the same mesh, it is shrunk only once.
         final Iterable<Mesh> meshes = (getGeomMesh() == getNavMesh()) ? Arrays.asList(getGeomMesh())
               : Arrays.asList(getGeomMesh(), getNavMesh());
         for (Mesh m : meshes)
            m.shrinkInternalEdgesFromBoundary(usedRads);

         System.out.println("Done trimming meshes");
      }
   }

   public void addNode(ANode n)
   {
      d_nodes.add(n);
   }

   /**
    * @return the nodes
    */
   public List<ANode> getNodes()
   {
      return d_nodes;
   }

   public List<ANode> getDoorNodes()
   {
      return d_doorNodes;
   }

   public List<ANode> getStairNodes()
   {
      return d_stairNodes;
   }

   public void addOcc(Occupant prof)
   {
      d_occs.add(prof);
   }

   public void addOccProfile(Goal o)
   {
      d_goalProfiles.add(o);
   }

   /**
    * @return the occupant profiles
    */
   public List<Goal> getOccProfiles()
   {
      return d_goalProfiles;
   }

   /**
    * Create OccAgents from the Occupants.
    */
   public void createAgents(Param param)
   {
      for (Occupant o : d_occs) {
         // Agents follow d_occs order. Calling this again appends a second set.
         d_agents.add(new OccAgent(o, param));
      }
   }

   /**
    * @return the agents
    */
   public List<OccAgent> getAgents()
   {
      return d_agents;
   }

   /**
    * @return the occupants
    */
   public List<Occupant> getOccs()
   {
      return d_occs;
   }

   public void updateNodeArea(double physicalTimeSlice)
   {
      for (ANode n : getNodes())
         n.setArea(getArea(n.getMesh()), physicalTimeSlice);
   }

   private double getArea(List<Tri> mesh)
   {
      double area = 0;
      for (Tri t : mesh)
         area += t.getArea();
      return area;
   }

   public void updateNodeCounts()
   {
      for (ANode n : d_nodes)
         n.updateOccupantCounts();
   }

   /**
    * The fixed seed makes the door order repeat from run to run. Because the generator is
    * serialized with this object, its state is saved too.
    */
   private Random Q_SHUFFLER = new Random(1000);

   /**
    * Updates the door queues in a shuffled order
    * 
    * @param dt
    */
   public void updateDoors(double dt)
   {
      // With queues disabled, door queues are never updated.
      if (!d_param.use_door_queues)
         return;
      double time = getCurrentSimTime();

      // Shuffle a copy so the order of d_doors is unchanged.
      List<DoorQueue> shuffledDoors = new ArrayList<DoorQueue>(d_doors);
      Collections.shuffle(shuffledDoors, Q_SHUFFLER);

      for (DoorQueue d : shuffledDoors) {
         d.updateQueue(dt);
      }
   }
}
