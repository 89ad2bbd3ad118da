package merlin.legacy.v8;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;
import java.util.List;
import java.util.Set;
import java.util.TreeMap;

import javax.vecmath.Matrix4d;
import javax.vecmath.Point3d;
import javax.vecmath.Vector3d;

import merlin.Intl;
import merlin.data.AEgressComp;
import merlin.data.EgressAgent;
import merlin.data.EgressCompSearch;
import merlin.data.EgressMeta;
import merlin.data.IEgressComp;
import merlin.data.IEgressConnector;
import merlin.data.IEgressObj;
import merlin.data.IEgressOccupiable;
import merlin.data.IMerlinObj;
import merlin.data.MerlinData;
import merlin.data.Occupancy;
import merlin.data.geom.AGeom;
import merlin.data.geom.ConvexPoly;
import merlin.data.geom.GeomMeta;
import merlin.data.geom.IGeom;
import merlin.data.geom.IPlanarGeom;
import merlin.data.geom.ISolid2D;
import merlin.data.geom.Mesh;
import merlin.data.geom.PolyLine2d;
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
 * Stair component
 *
 */
public class EgressStair extends AEgressComp
  implements Serializable, IEgressOccupiable, IManipulatable {

  static final long serialVersionUID = 1L;

  /**
   * Rise (vert distance per step)
   */
  public static final Object TREAD_RISE = "Stairway.RISE";
  /**
   * Run (hor distance per step)
   */
  public static final Object TREAD_RUN = "Stairway.RUN";
  /**
   * Stair width
   */
  public static final Object WIDTH = "Stairway.WIDTH";
  /**
   * Door 1 width
   */
  public static final Object DOOR1_WIDTH = "Stairway.DOOR1_WIDTH";
  /**
   * Door 2 width
   */
  public static final Object DOOR2_WIDTH = "Stairway.DOOR2_WIDTH";
  /**
   * Top door width
   */
  public static final Object DOOR_TOP_WIDTH = "Stairway.DOOR_TOP_WIDTH";
  /**
   * Bottom door width
   */
  public static final Object DOOR_BOT_WIDTH = "Stairway.DOOR_BOT_WIDTH";
  /**
   * Stair length
   */
  public static final Object LENGTH = "Stairway.LENGTH";

  public static final Set<Object> PROP_TYPES =
    Sets.appendHS(AEgressComp.PROP_TYPES, TREAD_RISE, TREAD_RUN, WIDTH,
                  LENGTH, DOOR1_WIDTH, DOOR2_WIDTH,
                  DOOR_TOP_WIDTH, DOOR_BOT_WIDTH);

  public static final UnitDouble DEF_MAX_EDGE_ANGLE =
    new UnitDouble(12, NonSI.DEGREE_ANGLE);

  /**
   * Room 1 edge indicating position of stairway
   */
  private LineSeg3D d_attachedEdge1;
  /**
   * Room 2 edge indicating position of stairway
   */
  private LineSeg3D d_attachedEdge2;
  /**
   * Parametric location of stairway along edges
   */
  private double d_tloc;
  /**
   * Width of stairway
   */
  private UnitDouble d_width;
  /**
   * Width of door 1
   */
  private UnitDouble d_door1Width;
  /**
   * Width of door 2
   */
  private UnitDouble d_door2Width;
  /**
   * Rise (vert dist of a single step)
   */
  private UnitDouble d_rise;
  /**
   * Run (hor dist of a single step)
   */
  private UnitDouble d_run;

  /**
   * People currently touching object
   */
  // This is different than other connections as the other connections
  // are static parts of the stairway.
  private Set<EgressAgent> d_occupants;

  /**
   * First room
   */
  private IEgressOccupiable d_conn1;
  /**
   * Second room (opt)
   */
  private IEgressOccupiable d_conn2;

  private static final Vector3d zVec = new Vector3d(0, 0, 1);
  private static final Plane3d stairPlane = new Plane3d(0, 0, 1, 0);
  private static final Matrix4d stairPlaneWLXform =
    Geometry.getWorldToLocalXform(stairPlane);
  private static final Matrix4d stairPlaneLWXform =
    Geometry.getLocalToWorldXform(stairPlane);

  public EgressStair(String name,
                     IEgressOccupiable idx1,
                     IEgressOccupiable idx2,
                     LineSeg3D attachedEdge1,
                     LineSeg3D attachedEdge2,
                     double tloc,
                     UnitDouble width,
                     UnitDouble rise,
                     UnitDouble run) {
    super(name);
    d_conn1 = idx1;
    d_conn2 = idx2;
    d_attachedEdge1 = attachedEdge1;
    d_attachedEdge2 = attachedEdge2;
    d_tloc = tloc;
    d_width = width;
    d_rise = rise;
    d_run = run;
    d_occupants = new LinkedIdentityHashSet();
  }

  /**
   * Copies door widths and then every legacy property onto the new stair. The assertion requires
   * the new type to accept each legacy property type.
   */
  public merlin.data.EgressStair fromLegacy() {
    merlin.data.EgressStair stair = 
      new merlin.data.EgressStair(getName(), d_conn1, d_conn2, d_attachedEdge1, d_attachedEdge2, d_tloc, d_width, d_rise, d_run);
    stair.setDoor1Width(d_door1Width);
    stair.setDoor2Width(d_door2Width);
    stair.setColor(getColor());
    stair.setVisible(isVisible());
    
    Set props = stair.getPropTypes(true);
    for(Object o : getPropTypes(true)) {
      assert props.contains(o);
      stair.setProperty(o, getProperty(o));
    }

    return stair;
  }
  
  /**
   * Test if two stairs are equal
   * 
   * @param o Compared object
   * @return True if this and o are equal, false otherwise
   */
  public boolean equals(Object o) {
    // Occupant sets are compared too, so two stairs with equal geometry but different agents on
    // them are not equal.
    if( o == this ) {
      return true;
    }
    else if( !(o instanceof EgressStair) ) {
      return false;
    }

    EgressStair stair = (EgressStair) o;
    return (super.equals(o) &&
            d_attachedEdge1.equals(stair.d_attachedEdge1) &&
            d_attachedEdge2.equals(stair.d_attachedEdge2) &&
            d_tloc == stair.d_tloc &&
            d_run.equals(stair.d_run) &&
            d_rise.equals(stair.d_rise) &&
            d_occupants.equals(stair.d_occupants));
  }

  /**
   * Stream versions below 4 get their occupant set rebuilt as a LinkedIdentityHashSet.
   */
  private void readObject(ObjectInputStream in)
    throws IOException, ClassNotFoundException {
    in.defaultReadObject();

    if( (in instanceof MerlinOIS) && ((MerlinOIS)in).getVersion() < MerlinIO.VER_0004) {
      MerlinOIS oin = (MerlinOIS)in;
      
      /* Convert occupants to LinkedIdentityHashSet */
      if( oin.getVersion() < MerlinIO.VER_0004 ) {
        d_occupants = new LinkedIdentityHashSet(d_occupants);
      }

      if( oin.getVersion() < MerlinIO.VER_0005 ) {
        // Older stairs were attached to their tread rather than the top/bottom
        // of the stair.  Reverse the stairs to reflect the newer format.
        d_attachedEdge1 = d_attachedEdge1.reverse();
        d_attachedEdge2 = d_attachedEdge2.reverse();
        d_tloc = 1.0 - d_tloc;
      }      
    }
  }

  /**
   * The restore object must be an EgressStair, or the cast fails.
   */
  public void restoreFrom(Object restoreObj) {
    pauseUpdates();
    super.restoreFrom(restoreObj);
    EgressStair search = (EgressStair) restoreObj;
    imprintFrom(search);
    markTopoDirty();
    resumeUpdates();
  }

  /**
   * An EgressStair's topology does not need to be written directly to a stream.  It is
   * completely derived from other, statically available information.
   */
  public void writeTopology(ObjectOutputStream out) throws IOException {
  }
  /**
   * An EgressStair's topology does not need to be read directly from a stream.  It is
   * completely derived from other, statically available information.
   */
  public void readTopology(ObjectInputStream in) throws IOException, ClassNotFoundException {
  }

  public IEgressOccupiable getRoom1() {
    return d_conn1;
  }

  public IEgressOccupiable getRoom2() {
    return d_conn2;
  }

  /**
   * Room 1 shares the near side (points 0,1) and room 2 the far side (2,3). A room in both slots
   * gets both sides, and any other room gets none.
   */
  public Collection<? extends IParametric3D>
    getSharedEdges(IEgressOccupiable room) {
    if( room == d_conn1 || room == d_conn2 ) {
      Point3d[] pnts = getStairPoints();
      List<LineSeg3D> edges = new ArrayList<LineSeg3D>(2);
      if( room == d_conn1 )
        edges.add(new LineSeg3D(pnts[0], pnts[1]));
      if( room == d_conn2 )
        edges.add(new LineSeg3D(pnts[2], pnts[3]));

      return edges;
    }
    else {
      return Collections.emptyList();
    }
  }

  protected void addToDomain(MerlinData domain, IMerlinObj parent) {
    super.addToDomain(domain, parent);
    domain.topology.add(this);
  }
  /**
   * Removes from topology before the domain removal, mirroring the order in addToDomain.
   */
  protected void removeFromDomain(MerlinData domain, IMerlinObj parent) {
    domain.topology.remove(this);
    super.removeFromDomain(domain, parent);
  }

  /**
   * Stair geometry is held in world coordinates, so no local frame applies.
   */
  public Matrix4d getLocalToWorldXform() {
    return IDENTITY_XFORM;
  }

  public Matrix4d getWorldToLocalXform() {
    return IDENTITY_XFORM;
  }

  /**
   * Transforms both attached edges and scales the widths with them. The stair width keeps the same
   * fraction of edge1's length. For example, 1.2 on a 6.0 edge gives 0.2, and on a 9.0 edge after
   * scaling it becomes 1.8.
   */
  public void postXform(Matrix4d xform) {
    double wtoc = d_width.getValue(Geometry.LENGTH_UNIT)/
                  d_attachedEdge1.length();

    LineSeg3D newEdge1 = new LineSeg3D(Util3D.xform(xform, d_attachedEdge1.p1),
                                       Util3D.xform(xform, d_attachedEdge1.p2));
    LineSeg3D newEdge2 = new LineSeg3D(Util3D.xform(xform, d_attachedEdge2.p1),
                                       Util3D.xform(xform, d_attachedEdge2.p2));
                                  
    double newWidth = wtoc*newEdge1.length();

    Point3d[] boundary =
      getStairPoints(newEdge1, d_tloc, newEdge2, newWidth);
    Vector3d normal = Util3D.cross(Util3D.vector(boundary[0], boundary[1]),
                                   Util3D.vector(boundary[0], boundary[2]));
    normal.normalize();
    // A transform such as a mirror can turn the boundary's normal downward. Reversing both edges
    // and mapping tloc to 1 - tloc restores the upward winding and keeps the stair at the same
    // position.
    if( theUtil.lt0(normal.dot(zVec), 1.0e-6) ) {
      newEdge1 = newEdge1.reverse();
      newEdge2 = newEdge2.reverse();
      d_tloc = 1.0 - d_tloc;
    }

    // Door widths scale by old over new edge length. This needs the old edges, so the fields are
    // replaced only after these lines.
    if( d_door1Width != null ) {
      d_door1Width =
        UnitDouble.from(d_door1Width.getValue(Geometry.LENGTH_UNIT)/
                        d_attachedEdge1.length()*newEdge1.length(),
                        Geometry.LENGTH_UNIT, d_door1Width.getUnit());
    }
    if( d_door2Width != null ) {
      d_door2Width = UnitDouble.from(d_door2Width.getValue(Geometry.LENGTH_UNIT)/
                                 d_attachedEdge2.length()*newEdge2.length(),
                                     Geometry.LENGTH_UNIT,
                                     d_door2Width.getUnit());
    }

    d_attachedEdge1 = newEdge1;
    d_attachedEdge2 = newEdge2;
    d_width = UnitDouble.from(newWidth, Geometry.LENGTH_UNIT, d_width.getUnit());
    markTopoDirty();
    changedEvt();
  }

  public void connectTo(IEgressObj obj) {
    if( obj instanceof EgressAgent ) {
      d_occupants.add((EgressAgent)obj);
      changedEvt();
    }
  }

  /**
   * A room is cleared from the first matching slot only. Topology is marked dirty only for rooms,
   * but a change event fires for every object type.
   */
  public void disconnectFrom(IEgressObj obj) {
    if( obj instanceof EgressAgent ) {
      d_occupants.remove(obj);
    }
    else if( obj instanceof IEgressOccupiable ) {
      // TODO: Worry about approaches from other edges.  This could of course
      // happen with all kinds of components.  Needs to be supported by some
      // sort of new algorithm for dealing with happenstance placement of components
      // during agent disconnection
      IEgressOccupiable back = (IEgressOccupiable)obj;
      if( back == d_conn1 ) {
        d_conn1 = null;
      }
      else if( back == d_conn2 ) {
        d_conn2 = null;
      }
      markTopoDirty();
    }
    changedEvt();
  }

  /**
   * Agents may always join. Rooms may join only while a room slot is empty.
   */
  public boolean hasOpenSpots(Class<? extends IEgressObj> cls) {
    if( EgressAgent.class.isAssignableFrom(cls) )
      return true;
    else
      return d_conn1 == null || d_conn2 == null;
  }

  public LineSeg3D getEdge1() {
    return d_attachedEdge1;
  }

  public LineSeg3D getEdge2() {
    return d_attachedEdge2;
  }

  /**
   * The edge whose first endpoint is lower counts as the bottom. On equal heights edge1 is the
   * top.
   */
  public LineSeg3D getTopEdge() {
    return (d_attachedEdge1.p1.z < d_attachedEdge2.p1.z)?
      d_attachedEdge2 : d_attachedEdge1;
  }

  public LineSeg3D getBottomEdge() {
    return (d_attachedEdge1.p1.z < d_attachedEdge2.p1.z)?
      d_attachedEdge1 : d_attachedEdge2;
  }

  /**
   * Get people currently touching stairway
   *
   * @return set of people touching stairway
   */
  public Set<EgressAgent> getOccupants() {
    // Read-only view of the live set; it reflects later connects and disconnects.
    return Collections.unmodifiableSet(d_occupants);
  }

  public Occupancy getOccupancy() {
    return new Occupancy(this);
  }

  /**
   * Door 1 joins room 1 to the stair across the near side, and door 2 joins the stair to room 2
   * across the far side. Each door sits at the centre of its side. A null door width falls back to
   * the stair width, and either room may be null.
   */
  public void getConnectors(Set<IEgressConnector> coll) {
    Point3d[] stairBoundary = getStairPoints();
    String door1Name = String.format(Intl.__("%s door 1"), getName());
    String door2Name = String.format(Intl.__("%s door 2"), getName());
    LineSeg3D door1Edge = new LineSeg3D(stairBoundary[0], stairBoundary[1]);
    LineSeg3D door2Edge = new LineSeg3D(stairBoundary[2], stairBoundary[3]);

    UnitDouble door1W =
      (d_door1Width == null )? d_width : d_door1Width;
    UnitDouble door2W =
      (d_door2Width == null )? d_width : d_door2Width;

    coll.add(new EgressDoor(door1Name, false, d_conn1,
                            this, door1Edge, door1Edge, 0.5,
                            door1W.getValue(Geometry.LENGTH_UNIT)));
    coll.add(new EgressDoor(door2Name, false, this, d_conn2, door2Edge,
                            door2Edge, 0.5, door2W.getValue(Geometry.LENGTH_UNIT)));
  }

  public UnitDouble getDoor1Width() {
    return d_door1Width;
  }

  public void setDoor1Width(UnitDouble val) {
    d_door1Width = val;
    changedEvt();
  }

  public UnitDouble getDoor2Width() {
    return d_door2Width;
  }

  public void setDoor2Width(UnitDouble val) {
    d_door2Width = val;
    changedEvt();
  }

  /**
   * The clone gets its own empty occupant set and no rooms, so it shares no live links with the
   * original.
   */
  public Object clone() {
    try {
      EgressStair stair = (EgressStair)super.clone();
      stair.d_occupants = new LinkedIdentityHashSet();
      stair.d_conn2 = null;
      stair.d_conn1 = null;
      return stair;
    }
    catch(Throwable e) {
      // Rethrows the original throwable unwrapped. The returned exception is never created; throw
      // only satisfies the compiler.
      throw rethrow(e);
    }
  }

  // Rethrows any throwable unchanged without declaring it
  @SuppressWarnings("unchecked")
  private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
    throw (T) thrown;
  }

  /**
   * Copies geometry, rooms, rise, run and width. Door widths and occupants are left as they are.
   */
  private void imprintFrom(EgressStair src) {
    d_attachedEdge1 = src.d_attachedEdge1;
    d_attachedEdge2 = src.d_attachedEdge2;
    d_conn1 = src.d_conn1;
    d_conn2 = src.d_conn2;
    d_rise = src.d_rise;
    d_run = src.d_run;
    d_tloc = src.d_tloc;
    d_width = src.d_width;

    changedEvt();
  }

  private void markTopoDirty() {
    if( getDomain() != null )
      getDomain().topology.markDirty(this);
  }

  // Updates topological links for this component.  This is expensive, and only done when
  // the topology spatially changes.  During such a change, a link to a topologically
  // connectable piece may potentially move (say due to a connecting wall move).
  // It may also no longer be valid.
  public void updateTopo() {
    // TODO: Need to account for other areas it can connect to, not just the areas it currently connects to.
    Point3d[] boundary = getStairPoints();

    EgressStair stair = findStair(getDomain(), getName(),
        boundary[0], boundary[1], boundary[2], d_rise, d_run,
    NonSI.DEGREE_ANGLE.getConverterTo(SI.RADIAN).convert(12), 1.0e-6, false, true);
    if( stair == null ) {
        stair = findStair(getDomain(), getName(), boundary[2], boundary[3], boundary[0],
                          d_rise, d_run,
                          NonSI.DEGREE_ANGLE.getConverterTo(SI.RADIAN).convert(12), 1.0e-6,
                          false, true);
        if( stair == null ) {
          CustomTermCrit crit =
            new CustomTermCrit(new Plane3d(0, 0, 1, -boundary[3].z));
          stair = findStair(getDomain(), getName(), boundary[0], boundary[1], d_rise, d_run,
                                          1.0e-6,
                                          crit, true);
        }
    }

    // A full fit replaces geometry and both connections.
    if( stair != null ) {
      imprintFrom(stair);
      return;
    }

    // Failing a full fit, only one side is connected and the other is cleared. If neither side
    // touches a room, the connections stay as they were.
    Collection<Object[]> attachables =
      getValidStartingSegs(getDomain(), boundary[0], boundary[1], 1.0e-6, true);
    if( !attachables.isEmpty() ) {
      d_conn1 = (IEgressOccupiable)attachables.iterator().next()[0];
      d_conn2 = null;
      changedEvt();
      return;
    }
    else {
      attachables = getValidStartingSegs(getDomain(), boundary[2],
                                         boundary[3], 1.0e-6, true);

      if( !attachables.isEmpty() ) {
        d_conn1 = null;
        d_conn2 = (IEgressOccupiable)attachables.iterator().next()[0];
        changedEvt();
        return;
      }
    }
  }

  public Class<? extends IEgressObj>[] getTopoTypes() {
    return new Class[] {EgressAgent.class, IEgressOccupiable.class};
  }

  /**
   * Rooms come first, skipping empty slots, followed by occupants.
   */
  public Collection<? extends IEgressObj> getConnections() {
    List<IEgressObj> coll = new ArrayList<IEgressObj>(d_occupants.size() + 2);
    if(d_conn1 != null)
      coll.add(d_conn1);
    if(d_conn2 != null)
      coll.add(d_conn2);
    coll.addAll(d_occupants);

    return coll;
  }

  public AABox getTopoSearchBox() {
    return getBoundingBox();
  }

  public boolean isValid() {
    // Valid while at least one side is connected to a room.
    return d_conn1 != null || d_conn2 != null;
  }

  /**
   * Returns props supported by stairway
   *
   * @return set of type values supported by IMerlinObj implementing this interface
   */
  public Set<Object> getPropTypes(boolean cls) {
    return PROP_TYPES;
  }

  public <T> void setProperty(Object type, T val) {
    if( type == TREAD_RISE ) {
      setTreadRise((UnitDouble)val);
    }
    else if( type == TREAD_RUN ) {
      setTreadRun((UnitDouble)val);
    }
    else if( type == WIDTH ) {
      setWidth((UnitDouble)val);
    }
    else if( type == DOOR1_WIDTH ) {
      setDoor1Width((UnitDouble)val);
    }
    else if( type == DOOR2_WIDTH ) {
      setDoor2Width((UnitDouble)val);
    }
    else if( type == DOOR_TOP_WIDTH ) {
      setTopDoorWidth((UnitDouble)val);
    }
    else if( type == DOOR_BOT_WIDTH ) {
      setBottomDoorWidth((UnitDouble)val);
    }
    else {
      super.setProperty(type, val);
    }
  }

  /**
   * Get value of property type
   *
   * @param type property type
   * @return value of property type
   */
  public Object getProperty(Object type) {
    if( type == TREAD_RISE ) {
      return getTreadRise();
    }
    else if( type == TREAD_RUN ) {
      return getTreadRun();
    }
    else if( type == WIDTH ) {
      return getWidth();
    }
    else if( type == DOOR1_WIDTH ) {
      return getDoor1Width();
    }
    else if( type == DOOR2_WIDTH ) {
      return getDoor2Width();
    }
    else if( type == DOOR_TOP_WIDTH ) {
      return getTopDoorWidth();
    }
    else if( type == DOOR_BOT_WIDTH ) {
      return getBottomDoorWidth();
    }
    else if( type == LENGTH ) {
      return getLength();
    }
    else if( type == AREA ) {
      return getArea();
    }
    else if( type == OCC_COUNT ) {
      return getOccupants().size();
    }
    else {
      return super.getProperty(type);
    }
  }

  public UnitDouble getLength() {
    UnitDouble area = getArea();
    UnitDouble width = getWidth();

    // Get in units of "width" to protect against competing units
    double value = area.getValue(width.getUnit().pow(2))/width.getValue(width.getUnit());

    return new UnitDouble(value, width.getUnit());
  }

  public UnitDouble getTopDoorWidth() {
    if( d_attachedEdge1.p1.z > d_attachedEdge2.p1.z ) {
      return d_door1Width;
    }
    else {
      return d_door2Width;
    }
  }

  public UnitDouble getBottomDoorWidth() {
    if( d_attachedEdge1.p1.z > d_attachedEdge2.p1.z ) {
      return d_door2Width;
    }
    else {
      return d_door1Width;
    }
  }

  /**
   * Set width top door's width
   *
   * @param w width of door
   */
  public void setTopDoorWidth(UnitDouble w) {
    // Compares the heights of the edges' first endpoints. The follow-up event names both the
    // stored door property and the top/bottom alias, so listeners of either update.
    if( d_attachedEdge1.p1.z > d_attachedEdge2.p1.z ) {
      setDoor1Width(w);
      changedEvt(DOOR1_WIDTH, DOOR_TOP_WIDTH);
    }
    else {
      setDoor2Width(w);
      changedEvt(DOOR2_WIDTH, DOOR_TOP_WIDTH);
    }
  }

  /**
   * Set bottom door's width
   *
   * @param w width of door
   */
  public void setBottomDoorWidth(UnitDouble w) {
    if( d_attachedEdge1.p1.z > d_attachedEdge2.p1.z ) {
      setDoor2Width(w);
      changedEvt(DOOR2_WIDTH, DOOR_BOT_WIDTH);
    }
    else {
      setDoor1Width(w);
      changedEvt(DOOR1_WIDTH, DOOR_BOT_WIDTH);
    }
  }

  /**
   * Set width of stairway.
   *
   * @param width new width
   */
  public void setWidth(UnitDouble width) {
    // Ignores a width within 1e-6 of the current one, and ignores zero, negative or NaN widths;
    // the negated > also catches NaN.
    if( d_width.epsilonEquals(width, 1.0e-6) ||
        !(width.getValueNoUnit() > 0) )
      return;

    double w = width.getValue(Geometry.LENGTH_UNIT);
    double relW = w/d_attachedEdge1.length();
    // Centres the requested width on tloc. For example, edge length 10, tloc 0.5 and width 2 give
    // relW 0.2 and a range of 0.4 to 0.6.
    double tmin = d_tloc - relW*0.5;
    double tmax = d_tloc + relW*0.5;

    StrutUtil.StrutParam param =
      StrutUtil.calcStrutParam(d_attachedEdge1, d_attachedEdge2,
                               tmin, tmax, 0, true);

    if( param != null &&
        getStairPoints(d_attachedEdge1, param.midt,
        d_attachedEdge2, param.width) != null ) {
      // The strut may trim the range, so the stored width and centre come from the strut and can
      // differ from the request. If no valid boundary results, nothing changes.
      d_width = new UnitDouble(param.width, Geometry.LENGTH_UNIT);
      d_tloc = param.midt;
      markTopoDirty();
      changedEvt(WIDTH);
    }
  }

  /**
   * Get width of stairway
   *
   * @return width of stairway
   */
  public UnitDouble getWidth() {
    return d_width;
  }

  /**
   * Set the rise of a step
   *
   * @param rise height of step
   */
  public void setTreadRise(UnitDouble rise) {
    d_rise = rise;
    markTopoDirty();
    changedEvt(TREAD_RISE);
  }

  /**
   * Get the rise of one step
   *
   * @return height of step
   */
  public UnitDouble getTreadRise() {
    return d_rise;
  }

  /**
   * Set the run of one step
   *
   * @param run distance from one step to another
   */
  public void setTreadRun(UnitDouble run) {
    d_run = run;
    changedEvt(TREAD_RUN);
  }

  /**
   * Get the run of one step
   *
   * @return distance from one step to another
   */
  public UnitDouble getTreadRun() {
    return d_run;
  }

  /**
   * Generate a vector whose horizontal part is perpendicular to srcEdge.
   *
   * @param srcEdge basis edge
   * @param yval vertical component of resultant vector
   * @param xval horizontal length of resultant vector
   * @return stair direction vector
   */
  private static Vector3d getStairDir(LineSeg3D srcEdge, double yval, double xval) {
    Vector3d dir = srcEdge.getDir();
    Vector3d stairDir = new Vector3d(dir.y, -dir.x, 0);
    stairDir.normalize();
    stairDir.scale(xval);
    stairDir.z = yval;

    return stairDir;
  }

  /**
   * Reverses getStairDir: the same example vector gives {0.18, 0.28}.
   */
  private static double[] extractRiseRun(LineSeg3D srcEdge, Vector3d stairDir) {
    Vector3d dir = srcEdge.getDir();
    Vector3d stairDirN = new Vector3d(dir.y, -dir.x, 0);
    stairDirN.normalize();

    double run = stairDir.dot(stairDirN);
    double rise = stairDir.z;

    return new double[] { rise, run };
  }

  private static Point3d[]
    getPoints(LineSeg3D edge, double[] ts) {
    if( ts == null )
        return null;

    Point3d[] rv = new Point3d[ts.length];
    for(int i = 0; i < ts.length; ++i)
      rv[i] = edge.get(ts[i]);

    return rv;
  }

  /**
   * Get a staircase's beginning points
   *
   * @param edge Edge stairway is attached to
   * @param mid Relative location along edge that the mid point of the
   *   stairway is located
   * @param width Width of stairway base.
   * @return Points on the edge spanning the stairway base, or NULL if no valid segment is found.
   */
  public static Point3d[]
    getBeginningStairPointsFromMid(LineSeg3D edge, double mid, double width,
                                   boolean line, double tmin, double tmax) {
    // Half the width as a fraction of the edge. For example, width 2 on a 10 edge gives del 0.1,
    // so the range is mid ± 0.1.
    double del = width*0.5/edge.length();
    return getPoints(edge, Geometry.getEdgeSegment(edge, mid - del,
                           mid + del, tmin, tmax, 0, line));
  }

  /**
   * Get beginning points for a staircase
   *
   * @param edge Edge stairway is attached to
   * @param start Beginning of stair on edge
   * @param length Length along edge stairway will be attached to.
   * @return Points on the edge spanning the stairway base, or NULL
   */
  private static Point3d[]
    getBeginningStairPointsFromSide(LineSeg3D edge, double start, double length,
                                    boolean line) {
    return getPoints(edge, Geometry.getEdgeSegment(edge,
      start, start + length/edge.length(), 0, 1, 0, line));
  }

  /* Get beginning points of a stair from attaching to a wall boundary.
   * <i>stairPos</i> is the point on that wall from which the span of the
   * built in stairway should originate from.  <i>spanDist</i> is the
   * span along the wall from <i>stairPos</i>.
   */
  public static Point3d[]
    getBeginningStairPointsFromSide(MerlinData data, Point3d stairPos, double spanDist,
                                    boolean lineSeg, boolean useEdgeWalls) {
    double maxAngle = DEF_MAX_EDGE_ANGLE.getValue(SI.RADIAN);
    Collection<Object[]> locs =
      getPotentialEdgeLocs(data, stairPos, 1.0e-6, maxAngle, useEdgeWalls);

    // Returns the first edge near stairPos that can hold the whole span.
    for(Object[] loc : locs) {
      Point3d[] pnts =
        getBeginningStairPointsFromSide((LineSeg3D)loc[1], (Double)loc[2],
                                        spanDist, lineSeg);
      if( pnts != null )
        return pnts;
    }

    return null;
  }

  public Point3d[] getStairPoints() {
    return getStairPoints(d_attachedEdge1, d_tloc, d_attachedEdge2, d_width.getValue(Geometry.LENGTH_UNIT));
  }

  private static Point3d[] getStairPoints(LineSeg3D edge1, double tloc1,
                                          double tloc2, LineSeg3D edge2, boolean useEdge2) {
    StrutUtil.StrutParam param =
      StrutUtil.calcStrutParam(edge1, edge2,
                               tloc1, tloc2,
                               0, useEdge2);
    if( param == null )
      return null;

    return getStairPoints(edge1, param.midt, edge2, param.width);
  }

  private static Point3d[] getStairPoints(LineSeg3D edge1, double tloc1,
                                          LineSeg3D edge2, double width) {
    // A boundary whose two ends sit at the same height on either side has nothing to climb and is
    // rejected.
    Point3d[] rv = StrutUtil.calcStrutBoundary(edge1, edge2, tloc1, width);
    if( rv == null || rv.length != 4 ||
        theUtil.eq(rv[0].z, rv[3].z, 1.0e-6) ||
        theUtil.eq(rv[1].z, rv[2].z, 1.0e-6) )
      return null;

    return rv;
   }

  /**
   * Get boundary for a stair given an edge and stair constraints.
   * <i>pnt1</i> and <i>pnt2</i> are the beginning points on the edge.
   * <i>crit</i> indicates the constraint by which the stair will
   * be contained in a particular floor.
   *
   * @param edge Stair's bottom edge
   * @param pnt1 First beginning point
   * @param pnt2 Second beginning point
   * @param crit Determines which plane constrains the stairwell
   * @return Stairwell's boundary if possible (and valid), NULL otherwise.
   */
  private static Point3d[] getStairPoints(LineSeg3D edge,
                                          Point3d pnt1,
                                          Point3d pnt2,
                                          ITermCriteria crit,
                                          double rise, double run) {
    Vector3d stairDir = getStairDir(edge, rise, run);
    Plane3d termPlane = crit.getTermPlane(pnt1, pnt2, stairDir, rise, run);
    // The far edge lies in the termination plane. A plane not parallel to the supporting edge
    // would give a far edge that is not parallel to the start, so such a plane is refused.
    if( !Util3D.areParallel(termPlane, edge.getDir(), 1.0e-6) )
      return null;

    // Bottom-left = near pnt, Top-left = far pnt, bottom-right = near pnt,
    // top-right = far pnt
    Point3d bl = pnt1;
    Point3d tl = new Point3d(pnt1.x, pnt1.y, pnt1.z + rise);
    Point3d br = pnt2;
    Point3d tr = new Point3d(pnt2.x, pnt2.y, pnt2.z + rise);

    // A plane crossing the first riser clips the start to that height. Otherwise the ray starts
    // from the top of the riser.
    bl = Inter3D.lineSegPlaneIntersection(bl, tl, termPlane, 1.0e-6);
    if( bl == null )
      bl = tl;
    br = Inter3D.lineSegPlaneIntersection(br, tr, termPlane, 1.0e-6);
    if( br == null )
      br = tr;

    // Extrude perpendicular to support edge to wall/boundary matching
    // logical plane specified by angle.
    Point3d bln = Inter3D.rayPlaneIntersection(bl, stairDir, termPlane,
                                                1.0e-6);
    Point3d brn = Inter3D.rayPlaneIntersection(br, stairDir, termPlane,
                                                1.0e-6);

    // A null here means the step direction never reaches the termination plane, for example when
    // it runs parallel to it.
    if( bln == null || brn == null )
        return null;

    return new Point3d[] { pnt2, pnt1, bln, brn };
  }

  public Mesh[] getMesh() {
    return getMesh(d_attachedEdge1, d_tloc, d_attachedEdge2,
                   d_width.getValue(Geometry.LENGTH_UNIT),
                   d_rise.getValue(Geometry.LENGTH_UNIT),
                   d_run.getValue(Geometry.LENGTH_UNIT));
  }

  private static Mesh[] getMesh(LineSeg3D edge1, double tloc1,
                         LineSeg3D edge2, double width, double rise, double run) {
    Point3d[] boundary =
      getStairPoints(edge1, tloc1, edge2, width);
    if( boundary == null )
      return null;

    return getMesh(boundary, rise);
  }

  /**
   * Builds the stepped surface from a four-corner boundary whose [0]-[3] and [1]-[2] pairs are the
   * two long sides. The boundary must rise or fall between its ends and rise must be non-zero.
   * Otherwise the step count is zero or infinite. getStairPoints rejects flat boundaries before
   * they reach here.
   */
  public static Mesh[] getMesh(Point3d[] boundary, double rise) {
      Point3d p0 = boundary[0];
      Point3d p1 = boundary[1];
      Point3d p2 = boundary[3];
      Point3d p3 = boundary[2];

      double hdelta = p2.z - p0.z;
      double rdelta = p3.z - p1.z;
      // Steps per side come from the larger height change, rounded up. For example, a 3.0 drop
      // with a rise of 0.18 gives 16.67, so 17 steps, each 3.0/17 ≈ 0.176 high. Both sides then
      // use the same count.
      double numSteps = Math.ceil(Math.abs(Math.max(Math.abs(hdelta), Math.abs(rdelta))/rise));
      hdelta /= numSteps;
      rdelta /= numSteps;

      Point3d p0c = new Point3d(p0.x, p0.y, p0.z + hdelta);
      Point3d p2c = new Point3d(p2.x, p2.y, p2.z - hdelta);
      Point3d p1c = new Point3d(p1.x, p1.y, p1.z + rdelta);
      Point3d p3c = new Point3d(p3.x, p3.y, p3.z - rdelta);


      // A single step is built by hand because the general branch divides by numSteps - 1.
      if( Math.abs(numSteps) == 1 ) {
        Point3d[] verts = new Point3d[]
        {
           p0, p1, p1c, p0c,
           p3, p2
        };
        int[] indexes1 = new int[]
        {
          0, 1, 2, 3,
          3, 2, 4, 5
        };
        Mesh m1 = new Mesh(verts, indexes1, Mesh.POLYTYPE_QUADS);
        int[] indexes2 = new int[]
        {
          1, 2, 2, 4,
          0, 3,
          3, 5
        };
        Mesh m2 = new Mesh(verts, indexes2, Mesh.POLYTYPE_LINESEGS);
        return new Mesh[] { m1, m2 };
      }
      else {
        // Four verts per step
        int numVerts = (int)(numSteps*4);
        int idxACnt = 4*(int)(numSteps*2 - 1);
        int idxBCnt = 4*(int)(numSteps*2 - 1);

        Point3d[] verts = new Point3d[numVerts];
        int[] indexes1 = new int[idxACnt];
        int[] indexes2 = new int[idxBCnt];

        verts[0] = p0;
        verts[1] = p1;
        verts[2] = p1c;
        verts[3] = p0c;
        indexes1[0] = 0;
        indexes1[1] = 1;
        indexes1[2] = 2;
        indexes1[3] = 3;
        indexes2[0] = 0;
        indexes2[1] = 3;
        indexes2[2] = 1;
        indexes2[3] = 2;

        // Generate the sides of each step
        double interval = 1.0/(numSteps - 1);
        int cvOffset = 4;
        int ciOffset = 4;
        for(double s = 1; s < numSteps; ++s, cvOffset += 4, ciOffset += 2*4) {
          double deltaT = s*interval;
          verts[cvOffset] = Util3D.linesegPoint(p0, p2c, deltaT);
          verts[cvOffset+1] = Util3D.linesegPoint(p1, p3c, deltaT);
          verts[cvOffset+2] = Util3D.linesegPoint(p1c, p3, deltaT);
          verts[cvOffset+3] = Util3D.linesegPoint(p0c, p2, deltaT);

          // Each step is linked to the previous step's last two vertices (cvOffset-1, cvOffset-2).
          // This keeps consecutive steps joined into one surface.
          indexes1[ciOffset] = cvOffset-1;
          indexes1[ciOffset+1] = cvOffset-2;
          indexes1[ciOffset+2] = cvOffset+1;
          indexes1[ciOffset+3] = cvOffset;
          indexes1[ciOffset+4] = cvOffset;
          indexes1[ciOffset+5] = cvOffset+1;
          indexes1[ciOffset+6] = cvOffset+2;
          indexes1[ciOffset+7] = cvOffset+3;

          indexes2[ciOffset] = cvOffset-1;
          indexes2[ciOffset+1] = cvOffset;
          indexes2[ciOffset+2] = cvOffset;
          indexes2[ciOffset+3] = cvOffset+3;
          indexes2[ciOffset+4] = cvOffset-2;
          indexes2[ciOffset+5] = cvOffset+1;
          indexes2[ciOffset+6] = cvOffset+1;
          indexes2[ciOffset+7] = cvOffset+2;
        }
        Mesh m1 = new Mesh(verts, indexes1, Mesh.POLYTYPE_QUADS);
        Mesh m2 = new Mesh(verts, indexes2, Mesh.POLYTYPE_LINESEGS);
        return new Mesh[] { m1, m2 };
      }
  }

  public boolean isWalkable(Point3d pnt) {
    return false;
  }

  public Collection<IEgressComp> split(Point3d in1, Point3d in2) {
    return new ArrayList<IEgressComp>(0);
  }

  public void getSearchGeom(SearchGeomCollector collector,
                            long stampMask) {
    getSearchGeom(this, collector, stampMask);
  }

  /**
   * Add searching geoms (same as regular geoms) to the collector.
   *
   * @param source source of the search geometry
   * @param searchGeoms collector receiving the searching geoms
   */
  public void getSearchGeom(IGeomSource source,
                            SearchGeomCollector searchGeoms,
                            long stampMask) {
    Model model = getGeometry();
    SearchGeom searchGeom = new EgressCompSearch(source, model, true);

    searchGeoms.add(searchGeom);
  }

  /*
   * Finds a set of edges that can accomodate
   * a stairwell formed between <i>in1</i> and <i>in2</i>.
   *
   * @return Collection of Object[] { room, edge, relT, relT }
   */
  public static Collection<Object[]> getValidStartingSegs(MerlinData data, Point3d in1, Point3d in2,
                                                       double xyTol, boolean useEdges) {
      double maxAngle =
      DEF_MAX_EDGE_ANGLE.getValue(SI.RADIAN);

      Collection<Object[]> segs =
      getPotentialEdgeLocs(data, in1, xyTol, maxAngle, useEdges);
    if( segs.isEmpty() )
      return Collections.emptyList();

    Collection<Object[]> segs2 =
      getPotentialEdgeLocs(data, in2, xyTol, maxAngle, useEdges);
    if( segs2.isEmpty() )
      return Collections.emptyList();

    Collection<Object[]> mutuallyMatched = new ArrayList<Object[]>();
    for(Object[] desc1 : segs) {
      for(Object[] desc2 : segs2) {
        if( desc1[0] == desc2[0] &&
            desc1[1].equals(desc2[1]) ) {
          LineSeg3D edge = (LineSeg3D)desc1[1];
          double tmin = edge.getT(in1);
          double tmax = edge.getT(in2);
          mutuallyMatched.add(new Object[] { desc1[0], desc1[1], tmin, tmax });
        }
      }
    }

    return mutuallyMatched;
  }

  /**
   * Tries each starting segment against each edge near vertexAnchor, nearest first, and returns
   * the first stair that can be built.
   */
  public static EgressStair findStair(MerlinData data, String name,
                                      Point3d pnt1, Point3d pnt2, Point3d vertexAnchor,
                                      UnitDouble rise, UnitDouble run,
                                      double maxAngle, double xyTol,
                                      boolean staircaseAnchor,
                                      boolean useEdges) {
    Collection<Object[]> rooms =
      getValidStartingSegs(data, pnt1, pnt2, xyTol, useEdges);
    if( rooms.isEmpty() )
      return null;

    Collection<Object[]> rooms2 =
      getPotentialEdgeLocs(data, vertexAnchor, xyTol, maxAngle, useEdges);
    if( rooms2.isEmpty() )
      return null;

    for(Object[] roomStats1 : rooms) {
      for(Object[] roomStats2 : rooms2) {
        EgressStair stair =
          findBoundaryStair(name, (IEgressOccupiable)roomStats1[0],
                            (LineSeg3D)roomStats1[1],
                            ((Double)roomStats1[2]).doubleValue(),
                            ((Double)roomStats1[3]).doubleValue(),
                            (IEgressOccupiable)roomStats2[0], (LineSeg3D)roomStats2[1],
                            rise, run, maxAngle, staircaseAnchor);
        if( stair != null )
          return stair;
      }
    }

    return null;
  }

  public static EgressStair findStair(MerlinData data, String name,
                                      Point3d pnt1, Point3d pnt2,
                                      UnitDouble rise, UnitDouble run, UnitDouble width,
                                      double maxAngle, double xyTol,
                                      boolean staircaseAnchor, boolean useEdges) {
      double tmp = xyTol;
      Collection<Object[]> rooms = getPotentialEdgeLocs(data, pnt1, tmp, maxAngle, useEdges);
    if( rooms.isEmpty() )
      return null;

    Collection<Object[]> rooms2 =
      getPotentialEdgeLocs(data, pnt2, tmp, maxAngle, useEdges);
    if( rooms2.isEmpty() )
      return null;

    for(Object[] roomStats1 : rooms) {
      for(Object[] roomStats2 : rooms2) {
        // Span along the first edge is given by the first length argument
        double w = rise.getValue(Geometry.LENGTH_UNIT)/((LineSeg3D)roomStats1[1]).length();
        double ratio = ((Double)roomStats1[2]).doubleValue();
        double tmin0 = ratio;
        double tmax0 = ratio + w;

        EgressStair stair =
          findBoundaryStair(name, (IEgressOccupiable)roomStats1[0],
                            (LineSeg3D)roomStats1[1], tmin0, tmax0,
                            (IEgressOccupiable)roomStats2[0],
                            (LineSeg3D)roomStats2[1], run, width,
                            maxAngle, staircaseAnchor);
        if( stair != null )
          return stair;
      }
    }

    return null;
  }

   /**
    * Finds a stairway composed of segments on two boundaries.
    *
    * @param start Starting boundary segment the stairway is mounted on
    *   (or part of if originating from an existing stair)
    * @param end Ending boundary the stairway is mounted on
    * @param useExisting Passed through to strut calculation
    * @return Identified stair, NULL if one cannot be created.
    */
  public static EgressStair findBoundaryStair(String name,
                                              IEgressOccupiable start, LineSeg3D edge1,
                                              double tmin, double tmax,
                                              IEgressOccupiable end, LineSeg3D edge2,
                                              UnitDouble rise, UnitDouble run, double maxAngle, boolean useExisting) {
    if( (start instanceof EgressStair) ||
        (end instanceof EgressStair) )
      return null;

    double dist = Util3D.lineAngle(edge1.getDirN(), edge2.getDirN());
    if( dist > maxAngle )
      return null;

    StrutUtil.StrutParam strut = StrutUtil
           .calcStrutParam(edge1, edge2,
                           tmin, tmax,
                           0, useExisting);
    if( strut == null )
      return null;

    Point3d[] boundary =
      getStairPoints(edge1, strut.midt, edge2, strut.width);
    if( boundary == null )
      return null;

    return new EgressStair(name, start, end, edge1,
                           edge2,
                           strut.midt,
                           new UnitDouble(strut.width, Geometry.LENGTH_UNIT),
                           rise, run);
  }

  /**
   * Get room contexts that are near to the point <i>to</i>.
   *
   * @param data Object tree to search in
   * @param to Point to search near
   * @return Collection of index stats, 0 room, 1 edge of room,
   *   2 relative location along edge
   */
  public static Collection<Object[]>
    getPotentialEdgeLocs(MerlinData data, Point3d to,
                         double xyTol, double maxAngle,
                         boolean useEdges) {
    // Collects rooms near the point, then keeps the edges within tolerance, nearest first.
    PointGeomFinder finder =
      new PointGeomFinder(to, xyTol, IEgressOccupiable.class);
    if( !data.geomLocation.getLocator().find(finder, useEdges) )
      return Collections.emptyList();

    return getPotentialEdgeLocs(finder.getResults().keySet(), to, xyTol,
                                maxAngle).values();
  }

  /**
   * Returns {edge, t} for the nearest matching edge of a single room, or null.
   */
  public static Object[] getPotentialEdgeLoc(IEgressOccupiable room,
                                             Point3d to,
                                             double xyTol, double maxAngle) {

    List<IEgressOccupiable> rooms = Arrays.asList(room);
    Collection<Object[]> rv = getPotentialEdgeLocs(rooms, to, xyTol, maxAngle).values();

    if( rv.isEmpty() ) {
      return null;
    }
    else {
      // Loc result is of form (room, edge, t)
      Object[] loc = rv.iterator().next();
      return new Object[] {loc[1], loc[2]};
    }
  }

  /**
   * Returns {room, edge, t} entries keyed by distance to the point.
   */
  private static TreeMap<Double, Object[]>
  getPotentialEdgeLocs(Collection<? extends IEgressOccupiable> rooms, Point3d to,
                       double xyTol, double maxAngle) {
    // The comparator never returns 0, so stairs at equal distances are all kept instead of
    // replacing one another. Iteration order is nearest first. get() and remove() cannot find a
    // key in this map, so only put() and values() are used.
    TreeMap<Double, Object[]> map = new TreeMap<Double, Object[]>(new Comparator<Double>() {
        public int compare(Double v1, Double v2) {
          int comp = v1.compareTo(v2);
          if( comp == 0 )
            return -1;
          else
            return comp;
        }
      });

    for(IEgressOccupiable room : rooms) {
      Collection<LineSeg3D> edges = room.getBoundary();
      for(LineSeg3D edge : edges) {
        // Zero-length edges have no direction and are skipped.
        if( !edge.p1.epsilonEquals(edge.p2, 1.0e-6) ) {
          Vector3d edgeDir = edge.getDir();
          // Edges steeper than maxAngle from horizontal are skipped; the default limit is 12
          // degrees.
          if( theUtil.gt(Util3D.angleWithPlane(stairPlane, edgeDir, 1.0e-6),
                         maxAngle, 1.0e-6) )
            continue;

          double rt =
            Util.clampTIfValid(Inter3D.nearestTOnLine(edge.p1, edgeDir, to),
                               0, 1, 1.0e-6);
          // NaN means the nearest point falls outside the edge by more than the tolerance.
          if( Double.isNaN(rt) )
            continue;

          Point3d edgePnt = Util3D.linePoint(edge.p1, edgeDir, rt);
          // Full 3D distance, so a point on another floor is not matched to the edge even when it
          // lies directly above or below.
          double dist2 = edgePnt.distance(to);
          if( dist2 < xyTol )
            map.put(dist2, new Object[] { room, edge, rt });
        }
      }
    }

    return map;
  }

  public static EgressStair findStair(MerlinData data, String name, Point3d to,
                                      UnitDouble rise, UnitDouble run, UnitDouble width,
                                      double xyTol, ITermCriteria crit,
                                      boolean useEdges) {
    double maxAngle =
      DEF_MAX_EDGE_ANGLE.getValue(SI.RADIAN);

    Collection<Object[]> rooms = getPotentialEdgeLocs(data, to, xyTol, maxAngle, useEdges);
    if( rooms.isEmpty() )
       return null;

    double deltaRise = rise.getValue(Geometry.LENGTH_UNIT);
    for(Object[] roomStats : rooms) {
      // roomStats[1] -> edge, roomStats[2] -> edge loc
      double rt = ((Double)roomStats[2]).doubleValue();;
      double w = deltaRise/((LineSeg3D)roomStats[1]).length();
      EgressStair stair =
        findBoundaryStair(data, name, (IEgressOccupiable)roomStats[0],
                          (LineSeg3D)roomStats[1], rt, rt + w, run, width, crit, true, useEdges);
      if( stair != null )
        return stair;
    }

    return null;
  }

  public static EgressStair findStair(MerlinData data, String name,
                                      Point3d pnt1,
                                      Point3d pnt2,
                                      UnitDouble rise, UnitDouble run, double xyTol,
                                      ITermCriteria crit, boolean useEdges) {
    Collection<Object[]> rooms =
      getValidStartingSegs(data, pnt1, pnt2, xyTol, useEdges);
    if( rooms.isEmpty() )
      return null;

    for(Object[] roomStats : rooms) {
      // roomStats[1] -> edge, roomStats[2-3] -> edge interval
      EgressStair stair =
        findBoundaryStair(data, name, (IEgressOccupiable)roomStats[0],
                          (LineSeg3D)roomStats[1],
                          ((Double)roomStats[2]).doubleValue(),
                          ((Double)roomStats[3]).doubleValue(),
                          rise, run, crit, false, useEdges);
      if( stair != null )
        return stair;
    }

    return null;
  }

   /**
    * Given a rise and run, finds a stairway composed of two segments on a boundary.
    *
    * @param data Data being searched in
    * @param start Starting boundary segment the stairway is mounted on
    * @param edge Segment location of anchoring segment
    * @param tmin Beginning t location of anchoring segment
    * @param tmax Ending t location of anchoring segment
    * @param rise Rise
    * @param run Run
    * @param crit Determines which plane constrains the stairwell
    * @return Identified stair, NULL if one cannot be created.
    */
  public static EgressStair findBoundaryStair(MerlinData data, String name,
                                              IEgressOccupiable start, LineSeg3D edge, double tmin,
                                              double tmax, UnitDouble rise, UnitDouble run,
                                              ITermCriteria crit, boolean lineSegs, boolean useEdges) {
    Point3d[] boundary =
      getBeginningStairPointsFromMid(edge, (tmin + tmax)*0.5,
                            Math.abs(tmin - tmax)*edge.length(),
                            lineSegs, 0, 1);
    if( boundary == null )
        return null;

    // Run through each room, and check if there is a contained floor in that
    // obstructs the boundary.
    double height = rise.getValue(Geometry.LENGTH_UNIT);
    double width = run.getValue(Geometry.LENGTH_UNIT);

    // Check if anchored stairs are even legal
    Point3d[] stairBoundary = getStairPoints(edge, boundary[0], boundary[1], crit, height, width);
    if( stairBoundary == null )
      return null;

    // Squared length of the crit-bounded side. A face wins only if its stair is no longer than the
    // best found so far and is longer than 1e-6 (squared).
    double testDist = stairBoundary[0].distanceSquared(stairBoundary[3]);

    IEgressOccupiable end = null;
    LineSeg3D qpoly = new LineSeg3D(stairBoundary[3], stairBoundary[2]);    

    Collection<IEgressOccupiable> testRooms =
      getPotentialTouchingRooms(data, stairBoundary, useEdges);
    for(IEgressOccupiable test : testRooms) {
      // The starting room never ends its own stair.
      if( test == start ) {
        continue;
      }

      Model testMesh = test.getGeometry();

      for(Face testFace : test.getFaces()) {
        CustomTermCrit ccrit = new CustomTermCrit(testFace.plane);
        Point3d[] tmpBoundary = getStairPoints(edge, boundary[0], boundary[1], ccrit, height, width);
        if( tmpBoundary == null )
          continue;

        Point3d tmpP0 = tmpBoundary[0];
        Point3d tmpP1 = tmpBoundary[1];
        Point3d tmpP2 = tmpBoundary[3];
        Point3d tmpP3 = tmpBoundary[2];
        // A face counts when either far corner of the stair cut at that face's plane lies inside
        // the face.
        boolean insertPntValid = null != testMesh.pointInFace(testFace, tmpP3);
        boolean queryPntValid = null != testMesh.pointInFace(testFace, tmpP2);

        // If anchor point is on object, boundary is valid, check size
        if( insertPntValid || queryPntValid ) {
          double compLength2 = tmpP0.distanceSquared(tmpP2);
          //TODO: Fix whatever isn't scale-free
          if( compLength2 > 1.0e-6 &&
              theUtil.le(compLength2, testDist, 1.0e-6) ) {
            testDist = compLength2;
            end = test;
            qpoly = new LineSeg3D(tmpP2, tmpP3);
          }
        }
      }
    }

    // With no qualifying face, end stays null and the crit-bounded far edge is used. Width is the
    // distance between the starting points and tloc is their midpoint on edge.
    if( qpoly != null ) {
      // Identified other room used in stair, build from contact points
      // and return that.
      double length = boundary[0].distance(boundary[1]);
      Point3d refPoint = Util3D.getMidPoint(boundary[0], boundary[1]);
      double tloc1 = Util3D.tOnLineSeg(edge.p1, edge.p2, refPoint);
      return new EgressStair(name, start, end, edge, qpoly, tloc1,
             new UnitDouble(length, Geometry.LENGTH_UNIT), rise, run);
    }
    else {
      return null;
    }
  }

  /**
   * Get rooms (other than stairs) intersecting a stair boundary
   *
   * @param data Data being searched in
   * @param maxStairPoints Space to search in
   * @return Collection of intersecting rooms
   */
  private static Collection<IEgressOccupiable> getPotentialTouchingRooms(MerlinData data,
                                                               final Point3d[] maxStairPoints,
                                               boolean useEdges) {
    final Set<IEgressOccupiable> rooms = new LinkedIdentityHashSet();
    data.geomLocation.getLocator().find(
      new GeomLocator.GeomFinder(new RTree.IRTreeTest() {
        public int testContainment(AABox aabox) {
          return Inter3D.faceAABoxIsect(1.0e-6, aabox, maxStairPoints)?
            AABox.INTERSECTING : AABox.OUTSIDE;
        }
      },
      new GeomLocator.GeomSearchResult() {
        public boolean boundsWereHit(SearchGeom obj) {
          if( (obj.getSource() instanceof IEgressOccupiable) &&
              !(obj.getSource() instanceof EgressStair) ) {
            rooms.add((IEgressOccupiable)obj.getSource());
          }
          return true;
        }
        public boolean wasGeomFound() {
          return !rooms.isEmpty();
        }
      }),
      useEdges);

    return rooms;
  }

  public boolean add(IEgressComp comp) {
    return false;
  }
  public boolean sub(IEgressComp comp) {
    return false;
  }

  public AABox getBoundingBox() {
    return getMesh()[0].getBoundingBox();
  }

  /**
   * Faces come from the stepped mesh. Edges from the second mesh's boundary go in group 1, and
   * getBoundary and findBoundaries read only that group.
   */
  public Model getGeometry() {
    Mesh[] stairMesh = getMesh();

    ArrayList<ISolid2D> faces = new ArrayList<ISolid2D>();
    stairMesh[0].getFaces(faces, 0);
    List<IParametric3D> bedge = stairMesh[1].getWorldBoundary(0);

    Model model = new Model();
    for(ISolid2D face : faces) {
       model.addFace(0, face.getPlane(), face.getBoundary()
                      .toWorldParms(0));
    }
    model.addEdges(1, bedge);

    return model;
  }

  public Collection<Face> getFaces() {
    return getGeometry().getFaces();
  }

  public List<LineSeg3D> getBoundary() {
    List<LineSeg3D> bedge = new ArrayList<LineSeg3D>();
    for(Face face : getGeometry().getFaces()) {
      for(Iterator<FaceLoop> it = face.edgeLoops.iterator(); it.hasNext(); ) {
        for(EdgeUse edgeUse : (ArrayList<EdgeUse>)it.next().edges) {
          if( edgeUse.edge.partOfGroup(1) )
            bedge.add(new LineSeg3D(edgeUse.v1().loc, edgeUse.v2().loc));
        }
      }
    }

    return bedge;
  }

  public List<IParametric3D> findBoundaries(RTree.IRTreeTest test) {
    List<IParametric3D> list = new ArrayList<IParametric3D>();
    for(Edge edge : (List<Edge>) (List) getGeometry().findEdge(test)) {
      if( edge.partOfGroup(1) ) {
        list.add(edge.curve);
      }
    }

    return list;
  }

  public Collection<? extends IGeom> getDisplayGeom(GeomMeta gMeta) {
    Meta meta = gMeta.get(isVisible(), getColor());
    Meta topMeta = meta.set(EgressMeta.TYPE, EgressMeta.TYPE_STAIR);
    Meta bottomMeta = meta.set(EgressMeta.TYPE, EgressMeta.TYPE_BOUNDARY);

    Mesh[] meshes = getMesh();
    meshes[0].setMeta(topMeta);
    meshes[1].setMeta(bottomMeta);

    return Arrays.asList(meshes);
  }

  public Collection<? extends IPlanarGeom> getInfernoGeom(double tol) {
    Point3d[] boundary = getStairPoints();
    assert boundary != null;

    Plane3d plane = new Plane3d(new Point3d[] {
      boundary[0], boundary[1], boundary[2]
    });
    double dist = plane.distance(boundary[3]);

    // A boundary within 1e-6 of planar becomes one quad. Otherwise it is split along the 0-2
    // diagonal into two triangles.
    if( dist < 1.0e-6 ) {
      ConvexPoly poly = new ConvexPoly(boundary);
      return Arrays.asList(new IPlanarGeom[]
      {
        poly, poly.getBoundary()
      });
    }
    else {
      ConvexPoly tri1 =
        new ConvexPoly(boundary[0], boundary[1], boundary[2]);
      // Invert transform of subpolygon to get local space
      Matrix4d ltwXform = Util.getWorldToLocalXform(tri1.getPlane());
      PolyLine2d edge1 = new PolyLine2d(ShapeUtil.toPath(ltwXform,
                boundary[0], boundary[1], boundary[2]));
      edge1.setPlane(tri1.getPlane());

      ConvexPoly tri2 =
        new ConvexPoly(boundary[0], boundary[2], boundary[3]);
      ltwXform = Util.getWorldToLocalXform(tri2.getPlane());
      PolyLine2d edge2 = new PolyLine2d(ShapeUtil.toPath(ltwXform,
                boundary[2], boundary[3], boundary[0]));
      edge2.setPlane(tri2.getPlane());

      return Arrays.asList(new IPlanarGeom[] { tri1, tri2, edge1, edge2 });
    }
  }

  public Collection<IEgressComp> separate() {
    return Collections.emptyList();
  }

  public Collection<? extends IEgressComp> addBoundary(Point3d in1, Point3d in2, double xyTol) {
      return Arrays.asList(this);
  }

  public UnitDouble getArea() {
    Point3d[] boundary = getStairPoints();
    ConvexPoly poly = new ConvexPoly(boundary);
    return new UnitDouble(poly.getArea(0),
                          Geometry.AREA_UNIT);
  }

  /**
   * Two room handles always; edge-location handles only for sides that are connected to a room.
   */
  public Collection<? extends IHandle> generateManipHandles() {
    List<IHandle> handles = new ArrayList<IHandle>(6);
    handles.add(new RoomHandle(true));
    handles.add(new RoomHandle(false));

    // Add connector related handles
    if(d_conn1 != null) {
      handles.add(new EdgeLocHandle(true, true));
      handles.add(new EdgeLocHandle(true, false));
    }
    if(d_conn2 != null) {
      handles.add(new EdgeLocHandle(false, true));
      handles.add(new EdgeLocHandle(false, false));
    }

    return handles;
  }

  private class RoomHandle extends Handle {
    private final boolean d_edge1Fixed;

    public RoomHandle(boolean edge1Fixed) {
      d_edge1Fixed = edge1Fixed;
    }

    public boolean equals(Object obj) {
      if( !(obj instanceof RoomHandle) )
        return false;

      RoomHandle other = (RoomHandle)obj;
      return super.equals(obj) && d_edge1Fixed == other.d_edge1Fixed;
    }

    /**
     * Sits at the midpoint of the side that moves, which is the side opposite the fixed edge.
     */
    public Point3d getLocation() {
      Point3d[] boundary = EgressStair.this.getStairPoints();
      if( d_edge1Fixed ) {
        return Util3D.getMidPoint(boundary[2], boundary[3]);
      }
      else {
        return Util3D.getMidPoint(boundary[0], boundary[1]);
      }
    }

    /**
     * Works from d_tempStair, the state captured at start(), so each drag is relative to where the
     * drag began and not to the last update.
     */
    public boolean modifyHandleLocation(Vector3d vec, Point3d popPnt, Point3d pushPnt) {
      LineSeg3D edge;
      double tmin, tmax;

      Point3d[] boundary = d_tempStair.getStairPoints();
      edge = d_edge1Fixed? d_tempStair.d_attachedEdge1 :
             d_tempStair.d_attachedEdge2;
      // The fixed side's pair is taken from the boundary, [0],[1] for edge1 and [2],[3] for edge2,
      // and converted to a t range on that edge.
      int idx = d_edge1Fixed? 0 : 2;
      Point3d pnt1 = boundary[idx];
      Point3d pnt2 = boundary[(idx + 1)%4];
      tmin = Inter3D.nearestTOnLineSeg(edge.p1, edge.p2, pnt1);
      tmax = Inter3D.nearestTOnLineSeg(edge.p1, edge.p2, pnt2);

      EgressStair stair = null;
      double maxAngle = DEF_MAX_EDGE_ANGLE.getValue(SI.RADIAN);
      Collection<Object[]> rooms = getPotentialEdgeLocs(EgressStair.this.getDomain(), pushPnt, 1.0e-6,
                                                        DEF_MAX_EDGE_ANGLE.getValue(SI.RADIAN),
                                                        false);
      // First tries to snap the free end onto a room edge near the pushed point. Neither end gets
      // a start room here, so connections are re-established only when the drag finishes.
      if( !rooms.isEmpty() ) {
        // Try existing stair possibilities.  Connect to them
        // if feasible
        for(Object[] roomStats : rooms) {
          stair =
            EgressStair.findBoundaryStair(EgressStair.this.getName(), null, edge, tmin, tmax, (IEgressOccupiable)roomStats[0],
              (LineSeg3D)roomStats[1], d_tempStair.d_rise, d_tempStair.d_run, maxAngle, false);
          if( stair != null )
            break;
        }
      }

      // Try free anchor generation (relative to handle point)
      if( stair == null ) {
        // With no room nearby, the drag is projected onto the vertical plane through the fixed
        // span's midpoint, with its normal along that span. The fixed edge is shifted by that
        // offset and reversed to form the free end. The angle check is off.
        Point3d midPnt = Util3D.getMidPoint(pnt1, pnt2);
        Vector3d wallN = Util3D.vectorN(pnt1, pnt2);
        Point3d movePnt =
          Inter3D.rayPlaneIntersection(popPnt, vec,
                                        new Plane3d(wallN, midPnt),
                                        1.0e-6);
        if( movePnt == null )
          return false;

        vec = Util3D.vector(midPnt, movePnt);
        LineSeg3D freeEdge = edge.transform(Util.translateMat(vec.x, vec.y, vec.z)).reverse();

        stair =
          EgressStair.findBoundaryStair(EgressStair.this.getName(), null, edge, tmin, tmax,
                                        null, freeEdge,
                                        d_tempStair.d_rise, d_tempStair.d_run, Double.MAX_VALUE, true);
        if( stair == null )
          return false;
      }

      // Stairs are built from the fixed edge, so for an edge2 handle the result is flipped back to
      // edge1-first order.
      if( !d_edge1Fixed )
        stair = reverseStair(stair);
      if( stair == null )
        return false;
      EgressStair.this.imprintFrom(stair);

      return true;
    }
  }

  private class EdgeLocHandle extends Handle {
    private final boolean d_edge1;
    private final boolean d_point1;

    public EdgeLocHandle(boolean e1, boolean m) {
      d_edge1 = e1;
      d_point1 = m;
    }

    public boolean equals(Object obj) {
      if( !(obj instanceof EdgeLocHandle) )
        return false;

      EdgeLocHandle other = (EdgeLocHandle)obj;
      return super.equals(obj) && d_edge1 == other.d_edge1 &&
        d_point1 == other.d_point1 ;
    }

    public Point3d getLocation() {
      Point3d[] boundary = EgressStair.this.getStairPoints();
      if( d_edge1 )
        return d_point1? boundary[0] : boundary[1];
      else
        return d_point1? boundary[2] : boundary[3];
    }

    public boolean modifyHandleLocation(Vector3d vec, Point3d popPnt, Point3d pushPnt) {
      // The edges are taken from the temporary stair (d_tempStair)
      LineSeg3D fixedEdge, edge;
      if( d_edge1 ) {
        fixedEdge = d_tempStair.d_attachedEdge1;
        edge = d_tempStair.d_attachedEdge2;
      }
      else {
        fixedEdge = d_tempStair.d_attachedEdge2;
        edge = d_tempStair.d_attachedEdge1;
      }

      // Project movement vector using our movement plane
      Point3d stairBasePntMove = Inter3D
                .rayPlaneIntersection(popPnt, vec,
                                  new Plane3d(0, 0, 1, -fixedEdge.p1.z),
                                  1.0e-6);
      if( stairBasePntMove == null )
        return false;

      // Project movement point from stair-building on edge using proper width
      stairBasePntMove =
        Inter3D.nearestPointOnLine(fixedEdge.p1, fixedEdge.getDirN(),
                                   stairBasePntMove);
        // The span runs from the dragged point in one direction or the other, depending on which
        // end is held. A negative span makes getBeginningStairPointsFromSide extend the stair back
        // toward p1.
        double wfac = d_point1? -1 : 1;

      Point3d[] boundary =
        getBeginningStairPointsFromSide(EgressStair.this.getDomain(),
                                        stairBasePntMove,
                                        wfac*d_tempStair.d_width.getValue(Geometry.LENGTH_UNIT),
                                        true, true);

      if( boundary == null )
        return false;

      double tmin, tmax;
      tmin = Util3D.tOnLineSeg(fixedEdge.p1, fixedEdge.p2, boundary[0]);
      tmax = Util3D.tOnLineSeg(fixedEdge.p1, fixedEdge.p2, boundary[1]);

      // The far edge is the part of the opposite edge that matches the fixed edge, taken from p2
      // back to p1.
      double tmin2 = StrutUtil.getCorrespondingT(fixedEdge, edge,
                                                 fixedEdge.p2, false);
      double tmax2 = StrutUtil.getCorrespondingT(fixedEdge, edge,
                                                 fixedEdge.p1, false);
      Point3d pnt3 =
        Util3D.linePoint(edge.p1, edge.getDir(), tmin2);
      Point3d pnt4 =
        Util3D.linePoint(edge.p1, edge.getDir(), tmax2);
      LineSeg3D tmpEdge = new LineSeg3D(pnt3, pnt4);
      EgressStair stair =
        EgressStair.findBoundaryStair(d_tempStair.getName(),
                                      null, fixedEdge, tmin, tmax, null,
                                      tmpEdge,
                                      d_tempStair.d_rise, d_tempStair.d_run,
                                      Double.MAX_VALUE, true);
      if( stair == null )
          return false;

      if( !d_edge1 )
         stair = reverseStair(stair);

      EgressStair.this.imprintFrom(stair);

      return true;
    }
  }

  private abstract class Handle extends AHandle {
    protected EgressStair d_tempStair;

    public Handle() { }

    public IManipulatable getAttachedObj() {
      return EgressStair.this;
    }

    /**
     * The connections are copied onto the snapshot so that finish() can restore them whether or
     * not the change is committed.
     */
    public void start() {
      d_tempStair = (EgressStair)EgressStair.this.getRestoreObj();
      d_tempStair.d_conn1 = EgressStair.this.d_conn1;
      d_tempStair.d_conn2 = EgressStair.this.d_conn2;
    }

    public void finish(boolean commit) {
      if( !commit )
        EgressStair.this.imprintFrom(d_tempStair);
      // Importantly, reattach connectors.  This eliminates the chance to reconnect as they
      // are not attached during modification.
      EgressStair.this.d_conn1 = d_tempStair.d_conn1;
      EgressStair.this.d_conn2 = d_tempStair.d_conn2;  
      EgressStair.this.markTopoDirty();
      d_tempStair = null;
    }

    /**
     * Rebuilds the stair starting from its second edge, swapping the edges and the rooms. Returns
     * null if that stair cannot be built.
     */
    protected EgressStair reverseStair(EgressStair stair) {
      Point3d[] boundary = stair.getStairPoints();

      double tloc1, tloc2;
      LineSeg3D edge = stair.d_attachedEdge2;
      tloc1 = Util3D.tOnLineSeg(edge.p1, edge.p2, boundary[2]);
      tloc2 = Util3D.tOnLineSeg(edge.p1, edge.p2, boundary[3]);

      stair =
        findBoundaryStair(stair.getName(), stair.d_conn2, stair.d_attachedEdge2, tloc1, tloc2,
                          stair.d_conn1, stair.d_attachedEdge1, stair.d_rise,
                          stair.d_run, Double.MAX_VALUE, false);
      return stair;
    }  
}

  public static class CustomTermCrit implements ITermCriteria {
    static final long serialVersionUID = 1L;

    final public Plane3d d_plane;

    public CustomTermCrit(Plane3d plane) {
      d_plane = plane;
    }

    public boolean equals(Object o) {
      return (o instanceof CustomTermCrit) &&
        d_plane.equals(((CustomTermCrit)o).d_plane);
    }

    public Plane3d getTermPlane(Point3d pnt1, Point3d pnt2,
                                Vector3d stairDir, double rise, double run) {
      return d_plane;
    }
  }

  public static class LengthTermCrit implements ITermCriteria {
    static final long serialVersionUID = 1L;

    final public double d_maxLength;

    public LengthTermCrit(double len) {
      assert len > 0;
      d_maxLength = len;
    }

    public boolean equals(Object obj) {
      return (obj instanceof LengthTermCrit) &&
      d_maxLength == ((LengthTermCrit)obj).d_maxLength;
    }

    /**
     * Plane perpendicular to the sloped step direction, d_maxLength along the slope from pnt1.
     */
    public Plane3d getTermPlane(Point3d pnt1, Point3d pnt2,
                                Vector3d stairDir, double rise, double run) {
      Vector3d vec = new Vector3d(stairDir);
      vec.normalize();
      Point3d pnt = Util3D.add(pnt1, Util3D.scale(vec, d_maxLength));
      return new Plane3d(vec, pnt);
    }
  }

  public static class RunTermCrit implements ITermCriteria {
    static final long serialVersionUID = 1L;

    final public double d_maxRun;

    public RunTermCrit(double run) {
      assert run > 0;
      d_maxRun = run;
    }

    public boolean equals(Object obj) {
      return (obj instanceof RunTermCrit) &&
              d_maxRun == ((RunTermCrit)obj).d_maxRun;
    }

    /**
     * Vertical plane d_maxRun away from pnt1, measured horizontally.
     */
    public Plane3d getTermPlane(Point3d pnt1, Point3d pnt2,
                                Vector3d stairDir, double rise, double run) {
      Vector3d hvec = new Vector3d(stairDir.x, stairDir.y, 0);
      hvec.normalize();
      Point3d pnt = Util3D.add(pnt1, Util3D.scale(hvec, d_maxRun));
      return new Plane3d(hvec, pnt);
    }
  }

  public static class RiseTermCrit implements ITermCriteria {
    static final long serialVersionUID = 1L;

    final public double d_rise;

    public RiseTermCrit(double vert) {
      assert vert > 0;
      d_rise = vert;
    }

    public boolean equals(Object obj) {
      return (obj instanceof RiseTermCrit) &&
              d_rise == ((RiseTermCrit)obj).d_rise;
    }

    public Plane3d getTermPlane(Point3d pnt1, Point3d pnt2,
                                Vector3d stairDir, double rise, double run) {
      // Horizontal plane d_rise above pnt1 for a rising stair, and below it for a falling one. For
      // example, 3.0 above a floor at z=0 gives z=3.0.
      double targetZ = (stairDir.z < 0)? pnt1.z - d_rise :
                              pnt1.z + d_rise;
      return new Plane3d(0, 0, 1, -targetZ);
    }
  }

  public static class StepCountTermCrit implements ITermCriteria {
    static final long serialVersionUID = 1L;

    final public double d_numSteps;

    public StepCountTermCrit(double numSteps) {
      d_numSteps = numSteps;
    }

    public boolean equals(Object obj) {
      return (obj instanceof StepCountTermCrit) &&
              d_numSteps == ((StepCountTermCrit)obj).d_numSteps;
    }

    public Plane3d getTermPlane(Point3d pnt1, Point3d pnt2,
                                Vector3d stairDir, double rise, double run) {
      // Horizontal plane numSteps rises from pnt1. For example, 16 steps of 0.18 give 2.88 above
      // it, and a negative rise places the plane below.
      double targetZ = d_numSteps*rise;
      return new Plane3d(0, 0, 1, -(pnt1.z+targetZ));
    }
  }

  /**
   * Stair term criteria (rise = stair height, run = distance between each stair).  Implementors
   * of this define how to calculate planes that stairs terminate at.  Intent of this is to provide
   * an idiom of defining when to stop building stairs on given the circumstances of the stair
   * end location it is being built to connect to (see EgressStair for details on how these are used).
   */
  public static interface ITermCriteria extends Serializable {
    /**
     * Return plane defining stair termination plane.
     * @param pnt1 Point one defining stair construction line
     * @param pnt2 Point two defining stair construction line
     * @param stairDir Vector denoting direction of the stairway (direction of each step).  Typically its horizontal part is perpendicular to the supporting edge segment
     * @param rise Vertical dist of a single stair
     * @param run Horizontal dist of a single stair
     * @return Plane defining where stairs should terminate
     */
    public Plane3d getTermPlane(Point3d pnt1, Point3d pnt2, Vector3d stairDir,
                                double rise, double run);
  }
}
