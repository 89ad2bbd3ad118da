package merlin.data;

import java.awt.geom.Rectangle2D;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;

import javax.vecmath.Matrix4d;
import javax.vecmath.Point2d;
import javax.vecmath.Point3d;
import javax.vecmath.Vector3d;

import merlin.EntryPointFactory;
import merlin.Intl;
import merlin.actions.Undo;
import merlin.data.stat.ICurve;
import merlin.geom.AgentOverlapDetector;
import merlin.geom.Geometry;
import merlin.unitsystem.SIUS;
import merlin.unitsystem.UnitSystem;

import org.jscience.physics.units.SI;

import melvotra.geometry.AABox;
import melvotra.geometry.Plane3d;
import melvotra.geometry.Util;
import melvotra.geometry.Util3D;
import melvotra.geometry.nmt.EdgeUse;
import melvotra.geometry.nmt.Face;
import melvotra.geometry.nmt.FaceLoop;
import melvotra.geometry.nmt.Model;
import melvotra.geometry.nmt.Triangulation;
import melvotra.units.UnitDouble;

/**
 * Occupants of a fixed set of rooms. Area, area per occupant and spacing are worked out on first
 * use from the rooms and occupants captured at construction. Placement is done by the static
 * populate methods.
 */
public class Occupancy  {

  /** Occupants are spaced either in a uniform grid or randomly. */
  public static final int OCCSPAC_UNIFORM = OccupancySpec.OCCSPAC_UNIFORM;
  public static final int OCCSPAC_RANDOM = OccupancySpec.OCCSPAC_RANDOM;

  /** Default timeout for random placement searches. */
  public static final UnitDouble DEF_SEARCH_TIMEOUT = new UnitDouble(0.125, SI.SECOND);

  /** Default maximum number of times populateRandomly can fail sequentially before it just gives up. */
  public static final int DEF_MAX_NUM_TRIES = 200;


  // TODO readjust occupants to fill area if  
  // willUnderOccupy

  final private Collection <? extends IEgressOccupiable> d_rooms;
  private Collection <EgressAgent> d_occupants;
  private UnitDouble d_totalArea;
  private OccArea d_occDensity = null;
  private Integer d_spacing = null;

  public Occupancy(IEgressOccupiable... rooms) {
    this(Arrays.asList(rooms));
  }

  /**
   * The rooms collection is kept by reference. The occupant list is a snapshot taken now, sized to
   * the exact total so it never has to grow.
   */
  public Occupancy(Collection <? extends IEgressOccupiable> rooms) {
    d_rooms = rooms;

    int numOcc = 0;
    for (IEgressOccupiable room: d_rooms)
      numOcc += room.getOccupants().size();
    d_occupants = new ArrayList<EgressAgent> (numOcc);
    for (IEgressOccupiable room: d_rooms)
      d_occupants.addAll(room.getOccupants());
  }

  /**
   *  Change the number of occupants in this occupancy.  Before any (?) setting is changed,
   *  all agents in this occupancy are removed from data.
   * @param data
   * @param newData
   * @param profile
   */
  public void apply(MerlinData data, OccupancySpec newData, OccProfile profile) {

    // Agents are rebuilt only when the count, the area per occupant or the spacing differs from
    // what this occupancy has now.
    boolean clearAgents = false;
    boolean spreadChar = false;

    // determine if number of agents in this occupancy should change.
    IOccCount occCount = newData.getOccCount();

    // instanceof: HACK!
    if (occCount instanceof ConstOccCount) {
      // A constant count is compared with the current number. Any other count is taken to be an
      // OccArea and compared with the cached area per occupant.
      if (((ConstOccCount)occCount).count != getNumOccupants())
        clearAgents = true;
    } else if (!((OccArea)occCount).equals(getOccDensity()))
      clearAgents = true;

    // getSpacing always reports random spacing, so a spec asking for uniform spacing always forces
    // a rebuild.
    if (getSpacing() != newData.getSpacing())
      clearAgents = true;

    // Updates stay paused across deletion and repopulation, and are resumed at the end of this
    // method.
    data.pauseUpdates();

    if (clearAgents) {
      for (EgressAgent agent: d_occupants)
        EntryPointFactory.get(EgressAgent.class).delete(data, agent);

      // The fixed seed makes the random layout come out the same each time the same spec is
      // applied.
      Random rand = new Random(0);
      d_occupants = populate(data, rand, d_rooms, newData, profile, true);
      // If non-overlapping placement fell short of a constant count, that result is dropped and
      // the rooms are refilled with overlap allowed. The same random stream continues, so the
      // result is still repeatable.
      if ((newData.getOccCount() instanceof ConstOccCount) && (d_occupants.size() <
                                                               ((ConstOccCount)newData.getOccCount()).count))
        d_occupants = populate(data, rand, d_rooms, newData, profile, false);
      distributeAgents(d_occupants, data);
    }
    
    if (clearAgents == false && spreadChar == true) 
      distributeChar(d_occupants, data.occNameGen);

    data.resumeUpdates();
  }

  // don't pay for these till needed
  public int getNumOccupants() {
    return d_occupants.size();
  }

  // don't pay for this till needed
  public UnitDouble getRoomArea() {
    // Summed once; later calls return the cached total.
    if (d_totalArea == null) {
      d_totalArea = new UnitDouble(0.0, SI.METER.pow(2));
      for (IEgressOccupiable room: d_rooms)
        d_totalArea = d_totalArea.add(room.getArea());
    }
    return d_totalArea;
  }

  // don't pay for these till needed
  public OccArea getOccDensity() {
    return getOccDensity(null); 
  }

  // don't pay for these till needed
  public OccArea getOccDensity(OccAreaMgr occAreaMgr) {
    // TODO? rooms with disparate densities, or rooms with 0 occupants?  
    if (d_occDensity == null) {
      // Area per occupant: 50 of area over 10 occupants gives 5. With no occupants it is infinite,
      // which populateFromAreas treats as placing nobody.
      double d = d_occupants.isEmpty() ? Double.POSITIVE_INFINITY : getRoomArea().getValue(SIUS.unit(UnitSystem.AREA)) / d_occupants.size();
      UnitDouble arg = new UnitDouble(d, SIUS.unit(UnitSystem.OCC_DENSITY));
      // Computed once, so a manager passed on any later call is ignored.
      d_occDensity = (occAreaMgr == null) ? new OccArea(arg) : occAreaMgr.get(arg);
    }
    return d_occDensity;
  }

  // don't pay for these till needed
  public int getSpacing() {
    // TODO? rooms with disparate densities
    if (d_spacing == null)
      d_spacing = OCCSPAC_RANDOM;
    return d_spacing;
  }

  /**
   * Per-face data for uniform placement: the transform from the face's grid coordinates into the
   * face's model space, and the outer loop's bounds in grid coordinates.
   */
  private static class FacePopulateInfo {
    public FacePopulateInfo(Model model, Face face, Matrix4d gridToFaceXform, Rectangle2D localFaceBounds) {
      this.model = model;
      this.face = face;
      this.gridToFaceXform = gridToFaceXform;
      this.localFaceBounds = localFaceBounds;
    }

    public final Model model;
    public final Face face;
    public final Matrix4d gridToFaceXform;
    public final Rectangle2D localFaceBounds;
  }

  /**
   *  Scale factor from the square root of the area per occupant to the grid column width
   *  of a hexagonal packing.
   */
  private static final double kd = 2 / Math.pow(12, 1./4);

  /**
   * A grid cell is width by height, with width = sqrt(a)·kd and height = width·kh, so each cell
   * covers exactly a. For a = 1, width ≈ 1.0746 and height ≈ 0.9306.
   */
  private static final double kh = Math.sqrt(3)/2;

  /**
   * One triangle of a face tessellation, flattened into its plane's local 2D coordinates, with its
   * bounding box and area.
   */
  private static class Tri {
    private final Plane3d plane;
    private final Point2d p1, p2, p3;  // points on local x-y Plane
    private final double area;
    private final Rectangle2D bounds;

    /* 
     * points are on the 0-z 2-d plane
     * any points outside the verts bounds will be considered outside
     * this surface
     */
    public Tri(Plane3d curPlane, Triangulation tesselation, int i) {
      plane = new Plane3d(curPlane);
      final Matrix4d toZerothPlane = Util.getWorldToLocalXform(curPlane);
      // tris holds three vertex indices per triangle, starting at i.
      p1 = Util3D.xform2d(toZerothPlane, tesselation.verts[tesselation.tris[i + 0]]);
      p2 = Util3D.xform2d(toZerothPlane, tesselation.verts[tesselation.tris[i + 1]]);
      p3 = Util3D.xform2d(toZerothPlane, tesselation.verts[tesselation.tris[i + 2]]);
      area = Geometry.triArea(p1, p2, p3);

      // The else-if chains are enough: min starts equal to max, so one point can never both lower
      // the min and raise the max.
      double minX, minY, maxX, maxY;
      minX = maxX = p1.x;  minY = maxY = p1.y;
      if (p2.x < minX)      minX = p2.x;
      else if (p2.x > maxX) maxX = p2.x;
      if (p2.y < minY)      minY = p2.y;
      else if (p2.y > maxY) maxY = p2.y;
      if (p3.x < minX)      minX = p3.x;
      else if (p3.x > maxX) maxX = p3.x;
      if (p3.y < minY)      minY = p3.y;
      else if (p3.y > maxY) maxY = p3.y;
      bounds = new Rectangle2D.Double(minX, minY, maxX - minX, maxY - minY);
    }

    /**
     * Only a zero-width or zero-height box counts as empty. A slanted zero-area triangle passes,
     * but its zero area gives it no weight when triangles are picked.
     */
    public boolean isEmpty() {
      // it's a degenerate triangle
      return bounds.getWidth() == 0.0 || bounds.getHeight() == 0.0;
    }

    public boolean contains(double x, double y) {
      Point2d point = new Point2d(x, y);
      // the point is inside when no two side crosses have opposite signs
      final double crs12 = Geometry.cross(p1, p2, point);
      final double crs23 = Geometry.cross(p2, p3, point);
      // A point exactly on an edge gives a zero cross product and counts as inside. The test works
      // for either winding.
      if (crs12 > 0 && crs23 < 0 || crs12 < 0 && crs23 > 0)
        return false;
      final double crs31 = Geometry.cross(p3, p1, point);
      if (crs23 > 0 && crs31 < 0 || crs23 < 0 && crs31 > 0)
        return false;
      if (crs31 > 0 && crs12 < 0 || crs31 < 0 && crs12 > 0)
        return false;
      return true;
    }
  }

  private static class TriSet {
    public List<Tri> tris = new ArrayList<Tri>();
    public double area = 0.0;
  }



  private static TriSet getTris(Face face) {
    final TriSet rval = new TriSet();
          
    final Plane3d plane = face.plane;
    final Triangulation tesselation = face.triangulate(0);

    // Three indices per triangle, so i steps by 3.
    for (int i = 0; i < tesselation.tris.length; i += 3) {
      Tri tri = new Tri(plane, tesselation, i);
      rval.tris.add(tri);
      rval.area += tri.area;
    }
    return rval;
  }

  // give each occupant the next generated name
  public static void distributeChar(Collection<EgressAgent> occs, IOccNameGen seq) { 
    if (occs.isEmpty())
      return;

    // Names are handed out in the collection's iteration order.
    for (EgressAgent oc: occs) 
      oc.setName(seq.nextName(false));
  }

  /**
   * Populate the provided rooms with occupants.
   *
   * @param data           Model
   * @param rand           Random number generator
   * @param rooms          Rooms in which this occupancy is distributed.
   * @param spec           Occupant count and spacing.
   * @param profile        Occupant profile..
   * @param clrOccupants   If true, new occupants may not overlap each other, other agents or walls.
   * @return               The occupants placed by this call.
   */
  public static Collection <EgressAgent> populate(MerlinData data, Random rand,
                                                  Collection <? extends IEgressOccupiable> rooms,
                                                  OccupancySpec spec, OccProfile profile,
                                                  boolean clrOccupants) {

    return populate(data, rand, rooms, spec, profile, DEF_SEARCH_TIMEOUT, DEF_MAX_NUM_TRIES, clrOccupants);
  }

  /**
   * Populate the provided rooms with occupants.
   *
   * @param data           Model
   * @param rand           Random number generator
   * @param rooms          Rooms in which this occupancy is distributed.
   * @param spec           Occupant count and spacing.
   * @param profile        Occupant profile..
   * @param timeout        Search timeout; not used by the placement itself.
   * @param maxSeqFails    Give up random placement after this many failed attempts in a row.
   * @param clrOccupants   If true, new occupants may not overlap each other, other agents or walls.
   * @return               The occupants placed by this call.
   */
  public static Collection <EgressAgent> populate(MerlinData data, Random rand,
                                                  Collection <? extends IEgressOccupiable> rooms,
                                                  OccupancySpec spec, OccProfile profile,
                                                  UnitDouble timeout, int maxSeqFails, boolean clrOccupants) {
    // The timeout is truncated to whole milliseconds: 0.125 s becomes 125.
    return populate(data, rand, rooms, spec, profile, (long) timeout.getValue(SI.MILLI(SI.SECOND)), maxSeqFails, clrOccupants);
  }

  private static Collection <EgressAgent> populate(MerlinData data, Random rand,
                                                   Collection <? extends IEgressOccupiable> rooms,
                                                   OccupancySpec spec, OccProfile profile,
                                                   long timeout, int maxSeqFails, boolean clrOccupants) {
    List <Model> roomAreas = new ArrayList <Model> ();
    for (IEgressOccupiable room: rooms) {
      roomAreas.add(room.getGeometry());
    }
    return populateFromAreas(data, rand, roomAreas, spec, profile,
                             timeout, maxSeqFails, clrOccupants);
  }

  /**
   * Populate the provided areas with occupants.
   * 
   * @param data           Model
   * @param rand           Random number generator
   * @param areas          Areas in which this occupancy is distributed.
   * @param spec           Occupant count and spacing.
   * @param profile        Occupant profile..
   * @param clrOccupants   If true, new occupants may not overlap each other, other agents or walls.
   * @return               The occupants placed by this call.
   */
  public static Collection <EgressAgent> populateAreas(MerlinData data, Random rand,
                                                       Collection <Model> areas,
                                                       OccupancySpec spec, OccProfile profile,
                                                       boolean clrOccupants) {

    return populateAreas(data, rand, areas, spec, profile, DEF_SEARCH_TIMEOUT, DEF_MAX_NUM_TRIES, clrOccupants);
  }

  /**
   * Populate the provided areas with occupants.
   * 
   * @param data           Model
   * @param rand           Random number generator
   * @param areas          Areas in which this occupancy is distributed.
   * @param spec           Occupant count and spacing.
   * @param profile        Occupant profile..
   * @param timeout        Search timeout; not used by the placement itself.
   * @param maxSeqFails    Give up random placement after this many failed attempts in a row.
   * @param clrOccupants   If true, new occupants may not overlap each other, other agents or walls.
   * @return               The occupants placed by this call.
   */
  public static Collection <EgressAgent> populateAreas(MerlinData data, Random rand,
                                                       Collection <Model> areas,
                                                       OccupancySpec spec, OccProfile profile,
                                                       UnitDouble timeout, int  maxSeqFails, boolean clrOccupants) {
    return populateFromAreas(data, rand, areas, spec, profile, (long) timeout.getValue(SI.MILLI(SI.SECOND)), maxSeqFails, clrOccupants);
  }
       
  /**
   * Populate the provided areas with occupants.
   * 
   * @param data           Model
   * @param rand           Random number generator
   * @param areas          Areas in which this occupancy is distributed.
   * @param spec           Occupant count and spacing.
   * @param profile        Occupant profile..
   * @param timeout        Search timeout; not used by the placement itself.
   * @param maxSeqFails    Give up random placement after this many failed attempts in a row.
   * @param clrOccupants   If true, new occupants may not overlap each other, other agents or walls.
   * @return               The occupants placed by this call.
   */
  private static Collection <EgressAgent> populateFromAreas(MerlinData data,Random rand,
                                                            Collection <Model> areas,
                                                            OccupancySpec spec, OccProfile profile,
                                                            long timeout, int maxSeqFails, boolean clrOccupants) {
    IOccCount occCount = spec.getOccCount();
    // Nothing is placed for no areas, a zero count, or an infinite area per occupant (what
    // getOccDensity reports for an empty occupancy). The empty list returned is immutable.
    if (areas.isEmpty() || (occCount instanceof ConstOccCount && ((ConstOccCount)occCount).count == 0) ||
        (occCount instanceof OccArea && ((OccArea)occCount).getArea().isInfinite()))
      return Collections.EMPTY_LIST;

    List <Tri> tris = new ArrayList <Tri> ();
    double totalArea = 0;
    for (Model room: areas) {
      // Every face of every model contributes triangles. totalArea is the sum of their flattened
      // areas.
      for (Face face: (Collection<Face>) (Collection) room.getFaces()) {
        TriSet tess = getTris(face);
        totalArea += tess.area; 
        tris.addAll(tess.tris);
      }
    }

    long numOccs;
    if (occCount instanceof ConstOccCount)
      numOccs = ((ConstOccCount)occCount).count;
    else
      numOccs = Math.round(totalArea / ((OccArea)occCount).getArea().getValue(SIUS.unit(UnitSystem.OCC_DENSITY)));
    // Clamped so the later int casts cannot wrap. A zero area per occupant makes the quotient
    // infinite, and Math.round then returns Long.MAX_VALUE.
    numOccs = Math.min(numOccs, Integer.MAX_VALUE);   // cast to int

    // Keyed by location, so a second occupant at an equal OccLocation is refused. Insertion order
    // is kept, so names follow placement order.
    Map <OccLocation, EgressAgent> occupants = new LinkedHashMap <OccLocation, EgressAgent> ();
    if (spec.getSpacing() == OCCSPAC_UNIFORM) {
      populateUniformly(data, occupants, profile, spec, areas, totalArea, numOccs, clrOccupants);
    } else {
      populateRandomly(data, rand, occupants, profile, tris, totalArea, (int)numOccs, timeout, maxSeqFails, clrOccupants);
    }

    // distribute characteristics.
    Collection <EgressAgent> occs = occupants.values();
    // Replaces the placeholder name that addOccupant gives each agent.
    distributeChar(occs, data.occNameGen);

    // A view of the map's values, in placement order.
    return occs;
  }

  /** calls populateRandomly(data, occupants, profile, tri) NUMOCCS times. */
  private static void populateRandomly(MerlinData data,
                                       Random random,
                                       Map <OccLocation, EgressAgent> occupants,
                                       OccProfile profile,
                                       List<Tri> tris,
                                       double totalArea,
                                       int numOccs,
                                       long timeout,
                                       int  maxSeqFails,
                                       boolean enforceNonOverlap) {
    if (tris.size() == 0)
      return;

    // cumulative area fractions, for choosing triangles weighted by area
    final TriChoice tric[] = new TriChoice[tris.size()];
    // Each TriChoice stores where its slice of [0, 1) starts. Areas 3, 4 and 3 out of 10 give
    // starts 0, 0.3 and 0.7.
    double range = 0;
    for (int i = 0; i < tris.size(); i++) {
      Tri tri = tris.get(i);
      tric[i] = new TriChoice(tri, range);
      range += tri.area / totalArea;
    }
    final AgentOverlapDetector agentOverlapDetector = new AgentOverlapDetector(data);

    Point3d pt3d = new Point3d();
    long startRunTime = System.currentTimeMillis();
    int numSeqFails = 0;
    TriChoice search = new TriChoice(null, 0);
    // Ends when numOccs agents are placed or maxSeqFails attempts fail in a row, so fewer may be
    // placed.
    for (int i = 0; i < numOccs;) {  // NOTE: i continue until we can't populate anymore triangles.
      search.listPos = random.nextDouble();
      // A miss returns -(insertion point)-1, and -2-si turns that into the slice holding the draw.
      // A draw of 0.5 has insertion point 2, si = -3, and -2-(-3) = 1. The first start is 0 and
      // draws are never negative, so the index never drops below 0.
      int si = Arrays.binarySearch(tric, search);
      if (si < 0) 
        si = -2-si; // answer is in next slot, instead of this one.
      if (populateRandomly(data, random, occupants, profile, tric[si].tri, agentOverlapDetector,
                           enforceNonOverlap)) {
        i++;

        // Only failures in a row count; any success resets the counter.
        numSeqFails = 0;
        startRunTime = System.currentTimeMillis();
      } else {
        numSeqFails++;
        long runTime = System.currentTimeMillis() - startRunTime;
        if (numSeqFails >= maxSeqFails)
          break;
      }
    }
  }

  /**
   * Tries up to 10 random points within the triangle's bounds and places an occupant
   * at the first one that lies inside the triangle.
   *
   * @return Whether we added an Occupant.
   */
  private static boolean populateRandomly(MerlinData data,
                                          Random random,
                                          Map <OccLocation, EgressAgent> occupants,
                                          OccProfile profile,
                                          Tri tri,
                                          AgentOverlapDetector agentOverlapDetector,
                                          boolean enforceNonOverlap) {
    if (tri.isEmpty()) 
      return false; // degenerate triangles

    Rectangle2D bounds = tri.bounds;
    double minX = bounds.getMinX(), minY = bounds.getMinY();
    double width = bounds.getWidth(), height = bounds.getHeight();
    // can use same xform for all agents
    final Matrix4d toWorld = Geometry.getLocalToWorldXform(tri.plane);

    final Point3d pt3d = new Point3d();
    // Rejection sampling in the box. A triangle covers at most half its bounding box, so each draw
    // misses at least half the time, and ten misses in a row happen with probability at least
    // 1/1024.
    for (int i = 0; i < 10; i++) {
      double x, y;
      x = minX + random.nextDouble()*width;
      y = minY + random.nextDouble()*height;

      if (tri.contains(x, y)) {
        // Local points lie at z = 0 on the plane; toWorld takes them back to model space.
        pt3d.set(x, y, 0);
        toWorld.transform(pt3d);
        // The first point found inside decides the result. If addOccupant refuses it, no other
        // point is tried.
        return addOccupant(data, occupants, profile, agentOverlapDetector, enforceNonOverlap,
                           pt3d);
      }
    }
    return false;  // try a different triangle.  These don't have much area anyway
  }

  private static class TriChoice implements Comparable<TriChoice> {
    public TriChoice(Tri tri, double listPos) {
      this.tri = tri;
      this.listPos = listPos;
    }
    public final Tri tri;
    public double listPos;

    public int compareTo(TriChoice other) {
      // listpos are between 0 and 1, so avoid overflow.
      return Double.compare(this.listPos, other.listPos);
    }
  }


  /**
   * Choose occupant spacing such that no occupants are too
   * close too each other.  Diameter the maximum possible physical
   * diameter of each occupant.
   */
  public static double calcMinOccDensityNoOverlap(OccProfile profile) {
    // small fudge factor from circle-packing doesn't guarantee no overlap
    double buffer = 1e-3;
    // Uses the largest diameter the profile's curve allows, plus the buffer.
    double diameter = ((ICurve) profile.getProperty(OccProfile.PROP_DIAMETER)).getMax().getValue(
        Geometry.LENGTH_UNIT);
    return calcMinOccDensityNoOverlap(diameter + buffer);
  }

  /**
   * Area per occupant for hexagonally packed circles of this diameter: r²·√12. A diameter of 0.5
   * gives r = 0.25 and about 0.2165. Passed through kd, that gives a grid width of exactly 0.5, so
   * the circles just touch.
   */
  private static double calcMinOccDensityNoOverlap(double diameter) {
    double circleR = diameter * 0.5;
    return circleR * circleR * Math.sqrt(12);
  }

  /** 
   * Uniform spacing: each face is covered with a staggered grid and an occupant is
   * placed at each grid point that lies in the face.
   */  
  private static void populateUniformly(MerlinData data, Map <OccLocation, EgressAgent> occupants,
                                        OccProfile profile, OccupancySpec spec,
                                        Collection <Model> areas, double totalRoomArea, long numOccupants,
                                        boolean enforceNonOverlap) {
    double minOccDensity, occDensity;
    double diameter =
      ((ICurve) profile.getProperty(OccProfile.PROP_DIAMETER)).getMax().
      getValue(Geometry.LENGTH_UNIT);

    // First calculate info about all faces.
    List <FacePopulateInfo> faces = new ArrayList <FacePopulateInfo> (areas.size());
    for (Model area: areas) {
      for (Face face: (Collection<Face>) (Collection) area.getFaces()) {
        faces.add(calcFacePopInfo(area, face, diameter * 0.5));
      }
    }

    // now actually calculate
    occDensity = totalRoomArea / numOccupants;
    minOccDensity = calcMinOccDensityNoOverlap(profile);

    if ((spec.getOccCount() instanceof ConstOccCount)) {
      // For a constant count the grid is rebuilt up to 35 times, shrinking the area per occupant
      // by 2% each time. After 34 shrinks it is about 0.503 of the start, a grid width about 71%
      // of the start.
      int maxNumTries = 35;

      for (int i = 0; i < maxNumTries; i++) {
        // With non-overlap on, shrinking stops at the packing minimum. The == test below works
        // because the value is assigned exactly.
        if (enforceNonOverlap && (occDensity < minOccDensity))
          // if user overrides and turns off non-overlap, we 
          // might as well put how ever many they ask for.
          occDensity = minOccDensity;
        // Each try starts from empty, so only the last try's agents are kept.
        occupants.clear();
        populateUniformly(occupants, data, profile, faces, occDensity, enforceNonOverlap, (int)numOccupants);
        if ((occupants.size() == (int)numOccupants) ||
            (enforceNonOverlap && (occDensity == minOccDensity)))
          break;

        // HACK.  Can make linear estimate, but that's overkill.
        occDensity *= .98;
      }

    } else {
      if (enforceNonOverlap && (occDensity < minOccDensity))
        occDensity = minOccDensity;

      // An area-based count fills the whole grid with no limit.
      populateUniformly(occupants, data, profile, faces, occDensity, enforceNonOverlap, Integer.MAX_VALUE);
    }
  }

  /**
   * The grid's x axis runs along the longest outer edge, so rows line up with that side.
   */
  private static FacePopulateInfo calcFacePopInfo(Model area, Face face, double radius) {
    // if there's a longest side, try to make the grid's x-axis along this edge.
    
    // first, find whose tangent to use for grid xform.  
    EdgeUse longestEdgeUse = null;
    FaceLoop outerLoop = face.outerLoop();
    {
      double longestLength = 0;
      if (outerLoop != null) {
        for (EdgeUse eu: (ArrayList<EdgeUse>) (ArrayList) outerLoop.edges) {
          double length = eu.edge.curve.length();
          if (length > longestLength) {
            longestEdgeUse = eu;
            longestLength = length;
          }
        }
      }
    }

    // next, calculate xform
    Matrix4d gridToFace;
    // With no outer loop, or only zero-length edges, the plane's own local frame is used instead.
    if (longestEdgeUse != null) {
      Vector3d coordX = longestEdgeUse.getTangent(0); coordX.normalize();
      Vector3d coordZ = Util3D.normalize(face.plane.getNormal());
      Vector3d coordY = Util3D.cross(coordZ, coordX);

      // take middle of starting edge, shift "into" room a little
      Point3d point = longestEdgeUse.curve().get(0.5);
      // The origin is the edge's midpoint, moved back a radius along the edge and a radius plus
      // 1e-6 along y, so the first row is not placed on the edge line itself.
      point.sub(Util3D.scale(coordX, radius));
      point.add(Util3D.scale(coordY, radius+1e-6));

      // Translation times rotation. The axis vectors form the rotation's columns, so grid points
      // are turned into the face's axes and then moved to the origin.
      gridToFace = new Matrix4d(1, 0, 0, point.x,
                                0, 1, 0, point.y,
                                0, 0, 1, point.z,
                                0, 0, 0, 1);        
      gridToFace.mul(new Matrix4d(coordX.x, coordY.x, coordZ.x, 0,
                                  coordX.y, coordY.y, coordZ.y, 0,
                                  coordX.z, coordY.z, coordZ.z, 0,
                                  0, 0, 0, 1));        
    } else gridToFace = Geometry.getLocalToWorldXform(face.plane);

    Matrix4d faceToGrid = new Matrix4d();
    faceToGrid.invert(gridToFace);

    // bounds of the outer loop's verts in grid coordinates
    AABox bounds = new AABox();
    if (outerLoop != null)
      for (EdgeUse eu: (ArrayList<EdgeUse>) (ArrayList) outerLoop.edges) 
        bounds.add(Util3D.xform(faceToGrid, eu.v1().loc));

    // Grid z is dropped; the rectangle takes the box's x extent and its depth as y.
    Rectangle2D.Double localFaceBounds = new Rectangle2D.Double(bounds.getMinX(), bounds.getMinY(),
                                                                bounds.getWidth(), bounds.getDepth());

    FacePopulateInfo fpi = new FacePopulateInfo(area, face, gridToFace, localFaceBounds); 
    return fpi;
  }

  /**
   * Uniformly distribute the occupants.
   */
  private static void populateUniformly(Map <OccLocation, EgressAgent> occupants, MerlinData data,
                                        OccProfile profile, 
                                        Collection <FacePopulateInfo> faces, 
                                        double occDensity, boolean enforceNonOverlap, int occLimit) {

    // grid cell size is based on a hexagonal circle packing arrangement
    double width = Math.sqrt(occDensity) * kd;
    double height = width * kh;

    // basic approach is to divide each face into columns and rows
    AgentOverlapDetector agentOverlapDetector = new AgentOverlapDetector(data);
    for (FacePopulateInfo face: faces) {
      populateUniformly(occupants, data, profile, face, width, height,
                        agentOverlapDetector, occLimit, enforceNonOverlap);
      // Checked between faces, so the remaining faces are skipped once the limit is reached.
      if (occupants.size() == occLimit)
        return;
    }
  }


  /** Populate one face with a staggered grid of occupants, laid out in the
   *  face's grid coordinates.
   * 
   * @return always true.
   */
  private static boolean populateUniformly(Map <OccLocation, EgressAgent> occupants,
                                           MerlinData data, OccProfile profile,
                                           FacePopulateInfo face, double width, double height,
                                           AgentOverlapDetector agentOverlapDetector, int occLimit,
                                           boolean enforceNonOverlap) {
    double width2 = 0.5 * width;
    Rectangle2D bounds = face.localFaceBounds; 
    Matrix4d toWorld = face.gridToFaceXform;
    Point3d pt3d = new Point3d();

    // we could try to calc beforehand
    long minNBase = (long)Math.floor(bounds.getMinX() / width);
    long minMBase = (long)Math.floor(bounds.getMinY() / height);
    long maxNBase = (long)Math.ceil(bounds.getMaxX() / width);
    long maxMBase = (long)Math.ceil(bounds.getMaxY() / height);

    // An inverted range, as from infinite or NaN bounds, leaves nothing to place on this face.
    if (!(minNBase <= maxNBase) || !(minMBase <= maxMBase))
      return true; // must be NAN or INFINITE.

    for (long m = minMBase; m <= maxMBase; m++) {
      double staggerX = 0;
      // Java's % keeps the sign, so negative odd rows give -1 and are staggered as well.
      if (m % 2 != 0) // stagger if it's an odd row
        staggerX += width2; 
      double y = height * m;
      // for each dx
      for (long n = minNBase; n <= maxNBase; n++) {
        pt3d.set(staggerX + width * n, y, 0);
        toWorld.transform(pt3d);

        // Grid points fill the bounding rectangle, so each one is tested against the face itself.
        if (face.model.pointInFace(face.face, pt3d) != null) {
          // add new occupant
          if (addOccupant(data, occupants, profile, agentOverlapDetector, enforceNonOverlap, pt3d)) {

              // The limit is checked after every attempt, placed or not, so the count never goes
              // past occLimit.
              if (occupants.size() == occLimit)
                return true;
          }
          else {
            if (occupants.size() == occLimit)
              return true;
          }
        } // if offSurface ...
      } // for n...
    } // for m...      

    return true;
  } // populateUniformly()...


  /**
   * Returns false and adds nothing when the location has no room, hits a wall, or equals a
   * location already taken. With non-overlap on, it also refuses touching an existing agent or one
   * placed earlier in this run.
   */
  private static boolean addOccupant(MerlinData data, Map <OccLocation, EgressAgent> occupants,
                                     OccProfile profile, AgentOverlapDetector agentOverlapDetector,
                                     boolean enforceNonOverlap, Point3d pt3d) {
    UnitDouble diameter = ((ICurve) profile.getProperty(OccProfile.PROP_DIAMETER)).getMax();
    double radius = diameter.getValue(Geometry.LENGTH_UNIT) * 0.5;
    
    OccLocation occ = null;
    if (enforceNonOverlap) {
      // The agent check below uses occ.point, the location found, not the requested point.
      occ = data.findValidOccLocation(pt3d, diameter, true, true, true);

      if ((occ.room == null) ||
          (occ.isOverlappingAgents() || occ.overlapsWalls))
        // would this point Overlap with any wall?  check!
        return false;

      // now check if it would overlap with any agents
      final Collection <EgressAgent> overlaps =
        agentOverlapDetector.detectOverlap(occ.point, radius);
      if (!overlaps.isEmpty())
        return false;
    } else {
      occ = data.findValidOccLocation(pt3d, diameter, false, true, true);
      if ((occ.room == null) || occ.overlapsWalls)
        return false;
    }

    // TODO off mesh/ out of zone
    if (occupants.containsKey(occ))
      return false;

    // okay, there was no Overlap, so add it 
    EgressAgent occupant = new EgressAgent(profile);
    // Placeholder name; callers rename placed agents through distributeChar.
    occupant.setName(Intl.__("Occupant"));
    occupant.setLocation(occ);

    // The detector also records this agent, so later candidates in the same run are checked
    // against it.
    occupants.put(occ, occupant);

    // cache who we've put in here
    agentOverlapDetector.add(occupant);
    return true;
  }

  /**
   * Adds the agents as one new group in a single undo step and selects the group. It then
   * refreshes the topology of every agent in data, not only the new ones. Empty input records no
   * undo step.
   */
  public static void distributeAgents(Collection <EgressAgent> agents, MerlinData data) {
    if (agents.isEmpty())
      return;

    Undo.begin(Intl.__("New Occupants"));

    // add to list.
    EgressAgentComp setOfAgents = new EgressAgentComp(Intl.__("Occupant Group"));
    // Each undo entry is recorded before the change it reverses.
    Undo.insertUndoEntry_delete(data, setOfAgents, agents);
    setOfAgents.addAll(agents);
    Undo.insertUndoEntry_delete(data, data.agents, setOfAgents);
    data.agents.add(setOfAgents);

    data.selection.set(setOfAgents); 

    Undo.end(data);
    for (Iterator it = data.agents.getDeepMembers(EgressAgent.class).iterator(); it.hasNext();)
      ((EgressAgent) it.next()).updateTopo();
  }
} // Occupancy class
