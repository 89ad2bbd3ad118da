/*
 * Finds walking routes across a triangle mesh and turns them into point lists. getPath hands off
 * to getPathSP, which runs a search to get a chain of MTSearchNode crossings, collects the edges
 * those crossings pass through, and string-pulls them into a short list of points. The search is
 * either plain A* over triangles (getPathAStar) or a hierarchical search (getPathHPAStar) that
 * strings together per-node shortcut sub-paths, each itself found by A*. The only instance state
 * is the hierarchical search's seed cache. Static helpers prune an existing path by visibility,
 * measure a point list, and turn points into splines.
 */
package inferno.sim.path;

import inferno.data2.ANode;
import inferno.data2.Mesh;
import inferno.data2.Tri;
import inferno.data2.TriEdge;
import inferno.data2.TriPoint;
import inferno.data2.WingedEdge;
import inferno.geom.Inter;
import inferno.sim.KB;
import inferno.sim.Spline;
import inferno.util.Util;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;
import java.util.SortedSet;
import java.util.TreeSet;

import javax.vecmath.Point3d;
import javax.vecmath.Vector3d;

import melvotra.util.IdentityHashSet;
import melvotra.util.theUtil;

public class PathGen implements Serializable {
    static final long serialVersionUID = 1L;
    
    
    /**
     * Key of the seed cache used by getPathHPAStar, together with d_lastGoal and d_lastRadius.
     * Goal and radius are transient, so after deserialization d_lastGoal is null and the cache
     * misses for any non-null goal until a new search stores one.
     */
    private Point3d d_lastSearchLoc = new Point3d(Double.POSITIVE_INFINITY, 0, 0);
    private TreeSet<MTSearchNode> d_lastSeedNodes;
    private transient IPathGoal d_lastGoal;
    private transient double d_lastRadius;
    /**
     * Nanosecond totals added to on every getPathSP call. They are static, so they sum the time of
     * all PathGen instances.
     */
    public static long s_elapsedSPTime = 0;
    public static long s_elapsedPathTime = 0;
    
    
    /**
     * Builds one four-point Spline per consecutive pair of points, so n points give n-1 splines
     * and fewer than two give an empty list. Each control point sits one fifth of the segment
     * length from its end. For from=(0,0,0) and to=(10,0,0) that offset is 2.
     */
    public static List<Spline> toSplines(List<Point3d> pts) {
        ArrayList<Spline> splines = new ArrayList<Spline>();
        for(int i=0; i<pts.size()-1; i++) {
            Point3d from = pts.get(i);
            Point3d to = pts.get(i+1);
            double dist = from.distance(to) / 5;
            Point3d cp1 = null;
            // The first segment has no earlier tangent, so its first control point is the start
            // point itself.
            if(i == 0) {
                cp1 = from;
            } else {
                // The spline added in the previous iteration is always present here. The point its
                // q returns at 0.95 sets the direction in which cp1 leaves `from`, continuing the
                // previous curve past `from`.
                Point3d prev = splines.get(splines.size()-1).q(0.95);
                Vector3d v = new Vector3d(from);
                v.sub(prev);
                v.normalize();
                v.scale(dist);
                v.add(from);
                cp1 = new Point3d(v);
            }
            Point3d cp2 = null;
            // For the last segment cp2 is the end point. Otherwise cp2 is placed on the side of
            // `to` away from the point after it, pts[i+2].
            if(i+2 == pts.size()) {
                cp2 = to;
            } else {
                Vector3d v = new Vector3d(to);
                v.sub(pts.get(i+2));
                v.normalize();
                v.scale(dist);
                v.add(to);
                cp2 = new Point3d(v);
            }
            splines.add(new Spline(from, cp1, cp2, to));
        }
        return splines;
    }
    /**
     * Copies each TriPoint's position into a new list. The Point3d objects themselves are added,
     * not copies of them.
     */
    public static List<Point3d> extractPoints(KB kb, List<TriPoint> trips) {
        List<Point3d> pts = new ArrayList<Point3d>();
        for(TriPoint trip : trips) {
            pts.add(trip.p);
        }
        return pts;
    }
    /**
     * Returns the index of the farthest later point reachable from pivotIndex, or -1 for an empty
     * path. When the pivot is second to last, the search range pivotIndex+2..size-1 would be
     * empty, so the last index is returned directly. For 5 points and pivot 3 the result is 4.
     */
    public static int getFarthestVisiblePoint(KB kb, Path fullPath, double unitRadius, int pivotIndex) {
        ArrayList<IPathSeek> fullPathPts = fullPath.getPoints();
        if(fullPathPts.isEmpty()) {
            return -1;
        }
        Mesh geomMesh = kb.getGeomMesh();
        IPathSeek pivot = fullPathPts.get(pivotIndex);
        TriPoint pivotLoc = pivot.getSeekPt();
        if(pivotIndex == fullPathPts.size()-2) {
            return fullPathPts.size()-1;
        }
        return getFarthestVisiblePoint(fullPathPts, pivotIndex, new PathVisComparator(geomMesh, unitRadius));
    }
    private static int getFarthestVisiblePoint(ArrayList<IPathSeek> fullPath, int pivotIndex, Comparator<IPathSeek> cmp) {
        // PathVisComparator never returns 0, so the search never reports a match and the result is
        // always negative. That is why the assert holds.
        int index = Util.binarySearch(fullPath, pivotIndex+2, fullPath.size()-1, fullPath.get(pivotIndex), cmp);
        assert index < 0;
        // Maps the negative search result back to an index. For example, a result of -6 gives -2 -
        // (-6) = 4.
        return -2 - index;
    }
    /**
     * Builds a new Path that keeps the first point and then, from each kept point, jumps to the
     * farthest point still visible from it. Returns null for an empty path, and for a one-point
     * path, since the loop never runs and only one point is kept.
     */
    public static Path getPrunedPath(KB kb, Path fullPath, double unitRadius) {
        ArrayList<IPathSeek> fullPathPts = fullPath.getPoints();
        if(fullPathPts.isEmpty()) {
            return null;
        }
        // from each pivot, jump to the farthest visible point
        ArrayList<IPathSeek> pts = new ArrayList<IPathSeek>();
        pts.add(fullPathPts.get(0)); // initially, always include the first point
        int pivotIndex = 0;
        Mesh geomMesh = kb.getGeomMesh();
        PathVisComparator cmp = new PathVisComparator(geomMesh, unitRadius);
        int lastIndex = fullPathPts.size()-1;
        while(pivotIndex < lastIndex) {
            int nextIndex = getFarthestVisiblePoint(fullPathPts, pivotIndex, cmp);
            pts.add(fullPathPts.get(nextIndex));
            pivotIndex = nextIndex;
        }
        if(pts.size() < 2) {
            return null;
        }
        return new Path(pts);
    }
    /**
     * Sums the straight-line distances between consecutive points. A null or empty list gives
     * Double.MAX_VALUE, so a missing path measures as infinitely long, and a single point gives 0.
     * For (0,0,0), (3,4,0), (3,4,2) the result is 5 + 2 = 7.
     */
    public static double pathLength(List<TriPoint> trips) {
        if(trips == null || trips.size() == 0) {
            return Double.MAX_VALUE;
        } else if(trips.size() == 1) {
            return 0;
        }
        double dist = 0;
        Iterator<TriPoint> it = trips.iterator();
        TriPoint lastTrip = it.next();
        while(it.hasNext()) {
            TriPoint cur = it.next();
            dist += lastTrip.p.distance(cur.p);
            lastTrip = cur;
        }
        return dist;
    }
    
    public ArrayList<TriPoint> getPath(KB kb, Tri startTri, Point3d startPt, IPathGoal goal, double unitRadius, double agentMaxRadius, double maxPathLength) {
        return getPathSP(kb, startTri, startPt, goal, unitRadius, agentMaxRadius, maxPathLength);
    }
    /**
     * Searches the nav mesh instead of the geometry mesh. When the two meshes differ, each
     * resulting point is re-bound to the geometry-mesh triangle containing it.
     */
    private List<TriPoint> getPathNM(KB kb, Tri startTri, Point3d startPt, IPathGoal goal, double unitRadius, double agentMaxRadius, double maxPathLength) {
        MTSearchNode node = getPath(kb, kb.getNavMesh(), startTri, startPt, goal, unitRadius, agentMaxRadius, maxPathLength);
        if(node == null) {
            return null;
        }
        List<TriPoint> trips = getPathTriPoints(node);
        if(kb.getNavMesh() != kb.getGeomMesh()) {
            trips = findTriPoints(trips, kb.getGeomMesh());
        }
        return trips;
    }
            
    /**
     * Looks up, for each point, the triangle of m that contains it, keeping the point's position.
     * The assert requires every point to lie on m.
     */
    private static List<TriPoint> findTriPoints(List<TriPoint> involved, Mesh m) {
        ArrayList<TriPoint> trips = new ArrayList<TriPoint>(involved.size());
        for(TriPoint trip : involved) {
            Tri tri = m.getTri(trip.p);
            assert tri != null;
            trips.add(new TriPoint(tri, trip.p));
        }
        return trips;
    }
    

    /**
     * Walks from the end node up through its parents. Each crossing prepends its points, so the
     * list comes out in start-to-end order. A null end yields an empty list because the loop never
     * runs.
     */
    private static ArrayList<TriPoint> getPathTriPoints(MTSearchNode end) {
        if(end == null) {
            new ArrayList<TriPoint>(0);
        }
        ArrayList<TriPoint> involved = new ArrayList<TriPoint>();
        MTSearchNode cur = end;
        while(cur != null) {
            cur.crossing.prependCrossedPoints(involved);
            cur = cur.parent;
        }
        return involved;
    }
    private static ArrayList<TriEdge> getPathEdgePoints(MTSearchNode end) {
        ArrayList<TriEdge> involved = new ArrayList<TriEdge>();
        getPathEdgePoints(end, involved);
        return involved;
    }
    /**
     * Appends to the front of `involved` the edges of every crossing from end back to the root, so
     * anything already in the list stays after them.
     */
    private static void getPathEdgePoints(MTSearchNode end, List<TriEdge> involved) {
        MTSearchNode cur = end;
        while(cur != null) {
            cur.crossing.prependCrossedEdges(involved);
            cur = cur.parent;
        }
    }
    

    /**
     * Returns null when the search finds no node, or when string pulling finds no walkable point
     * on a crossed edge. The two stages are timed separately into the static counters.
     */
    public ArrayList<TriPoint> getPathSP(KB kb, Tri startTri, Point3d startPt, IPathGoal goal, double unitRadius, double agentMaxRadius, double maxPathLength) {
        Mesh m = kb.getGeomMesh();
        long startTime = System.nanoTime();
        MTSearchNode endNode = getPath(kb, m, startTri, startPt, goal, unitRadius, agentMaxRadius, maxPathLength);
        long elapsedPathTime = System.nanoTime() - startTime;
        s_elapsedPathTime += elapsedPathTime;
        if(endNode == null) {
            return null;
        }
        ArrayList<TriEdge> involved = getPathEdgePoints(endNode);
        startTime = System.nanoTime();
        ArrayList<TriPoint> trips = stringPull(kb, m, involved, new TriPoint(startTri, startPt), goal, unitRadius, maxPathLength);
        long elapsedSPTime = System.nanoTime() - startTime;
        s_elapsedSPTime += elapsedSPTime;
        return trips;
    }
    /**
     * Turns the crossed edges into a point list that starts at startTrip and ends on the last
     * crossed edge. Points within 1e-6 of the previously added one are dropped.
     */
    private static ArrayList<TriPoint> stringPull(KB kb, Mesh m, ArrayList<TriEdge> involved, TriPoint startTrip, IPathGoal goal, double unitRadius, double maxPathLength) {
        assert involved.size() >= 1;
        ArrayList<TriPoint> trips = new ArrayList<TriPoint>();
        TriPoint lastTrip = startTrip;
        trips.add(lastTrip);
        // Only reachable with assertions off; the path is then just the start point.
        if(involved.isEmpty()) {
            return trips;
        }
        Mesh.SplitEdge[] shortcutClearances = m.getShortenedEdges(unitRadius);
        // The last edge is left out of the backward walk because endTrip is already placed on it.
        int maxIncInvolvedIndex = involved.size()-2;
        int startInvolvedIndex = 0;
        TriEdge endTriEdge = involved.get(involved.size()-1);
        TriPoint endTripCenter = new TriPoint(endTriEdge.tri, endTriEdge.edge.base.midpoint());
        // The path is aimed at the middle of the last edge, moved onto its walkable part. If no
        // walkable part is found, the whole path fails.
        TriPoint endTrip = getWalkablePointOnEdge(shortcutClearances, endTriEdge.edge, endTripCenter);
        if(endTrip == null) {
            return null;
        }
        // Each pass draws a segment from the last kept point toward endTrip and cuts it at the
        // farthest crossed edge it meets. Once startInvolvedIndex passes maxIncInvolvedIndex the
        // inner walk is empty and endTrip itself comes back. For 3 edges, passes 0 and 1 test
        // edges and pass 2 returns endTrip.
        for(; startInvolvedIndex < involved.size(); startInvolvedIndex++) {
            TriPoint nextTrip = stringPullNext(kb, m, involved, startInvolvedIndex, maxIncInvolvedIndex, lastTrip, endTrip, shortcutClearances);
            if(nextTrip == null) {
                return null;
            }
            if(!nextTrip.p.epsilonEquals(lastTrip.p, 1e-6)) {
                trips.add(nextTrip);
                lastTrip = nextTrip;
            }
        }
        return trips;
    }
    private static TriPoint stringPullNext(KB kb, Mesh m, ArrayList<TriEdge> involved, int incStartIndex, int incEndIndex, TriPoint lastTrip, TriPoint endTrip, Mesh.SplitEdge[] shortcutClearances) {
        // check path arriving at endTrip starting from lastTrip, walking the involved edges backwards;
        // where the segment meets an edge, snap the point onto the walkable part of that edge
        TriPoint nextTrip = new TriPoint(endTrip.tri, new Point3d(endTrip.p));
        // Walking from the far end, the first edge met by the segment becomes the new target.
        // Later edges are tested against the shortened segment.
        for(int i=incEndIndex; i>=incStartIndex; i--) {
            TriEdge edge = involved.get(i);
            WingedEdge we = edge.edge;
            if(Inter.lineSegLineSegProximity(
                    lastTrip.p, nextTrip.p, we.base.n1.p, we.base.n2.p, null, nextTrip.p, 1e-9)) {
                nextTrip.tri = edge.tri;
                // The target has collapsed onto the current point, so there is no shorter segment
                // to refine and the point is returned as it is.
                if(lastTrip.p.equals(nextTrip.p)) {
                    return nextTrip;
                }
                nextTrip = getWalkablePointOnEdge(shortcutClearances, we, nextTrip);
                if(nextTrip == null) {
                    return null;
                }
            }
        }
        return nextTrip;
    }
    
    
    /**
     * Clearances are indexed by edge id. A null entry leaves the point unchanged; otherwise the
     * entry's findClosest picks the point to use.
     */
    private static TriPoint getWalkablePointOnEdge(Mesh.SplitEdge[] shortcutClearances, WingedEdge we, TriPoint nextPt) {
        Mesh.SplitEdge clearance = shortcutClearances[we.id];
        if(clearance == null) {
            return nextPt;
        }
        return clearance.findClosest(nextPt);
    }
    /**
     * Adds one start node per edge that src touches, each a zero-length crossing into that edge's
     * triangle. If src touches no edge, one edgeless crossing in srcTri is added instead. Returns
     * the advanced counter because the int argument is a copy.
     */
    private static int getStartNodes(Mesh geomMesh, int idCounter, Point3d src, Tri srcTri, IPathGoal goal, Collection<MTSearchNode> expandNodes) {
        // initialize expandNodes with crossings from srcPt within corresponding srcTri
        TriEdge[] touchingEdges = geomMesh.getTouchingEdges(srcTri, src);
        if(touchingEdges.length == 0) {
            expandNodes.add(new MTSearchNode(idCounter++, null, new TriCrossing(srcTri, null, src, src), goal));
        } else {
            for(TriEdge te : touchingEdges) {
                expandNodes.add(new MTSearchNode(idCounter++, null, new TriCrossing(te.tri, te.edge, src, src), goal));
            }
        }
        return idCounter;
    }
    /**
     * Tests the point on the edge nearest the source. The one-element or empty array lets callers
     * loop without a null check, so an obstructed edge adds no node.
     */
    private static TriPoint[] getEdgeTestPoints(Mesh m, Point3d src, Tri tri, WingedEdge we, double clearanceRadius) {
        Point3d exitPt = Inter.nearPointOnLineSeg(src, we.base.n1.p, we.base.n2.p);
        TriPoint testPt = m.getUnobstructedPointOnEdge(clearanceRadius, new TriPoint(tri, exitPt), we);
        return (testPt != null ? new TriPoint[] {testPt} : new TriPoint[0]);
            
    }
    /**
     * Like getEdgeTestPoints, but starts from the edge midpoint rather than from the point nearest
     * a source.
     */
    private static TriPoint[] getShortcutEdgeTestPoints(KB kb, Mesh geomMesh, Tri nodeTri, WingedEdge clearEdge, double clearanceRadius) {
        TriPoint testPt = geomMesh.getUnobstructedPointOnEdge(clearanceRadius, new TriPoint(nodeTri, clearEdge.base.midpoint()), clearEdge);
        return (testPt != null ? new TriPoint[] {testPt} : new TriPoint[0]);
            
    }
    /**
     * An edge is a shortcut target only if the mesh says it can be travelled at this clearance.
     * The target is then the whole edge as an EdgeGoal.
     */
    private static List<IPathGoal> getShortcutGoals(KB kb, Mesh geomMesh, WingedEdge testEdge, double clearanceRadius) {
        if(!geomMesh.isEdgeTravellable(testEdge, clearanceRadius)) {
            return Collections.emptyList();
        }
        return Arrays.asList((IPathGoal)new EdgeGoal(testEdge));
    }
    
    /**
     * Finds clear sub-paths from the midpoint area of goalEdge to the whole of shortcutEdge. The
     * search uses unitRadius for both radius arguments and no length limit. Each found path is
     * wrapped as a NodeCrossing. The result is empty when shortcutEdge is not travellable or no
     * start point on goalEdge is clear.
     */
    public static Collection<NodeCrossing> generateShortcuts(KB kb, Mesh m, WingedEdge goalEdge, WingedEdge shortcutEdge, double unitRadius) {
        // Starts from the triangle on side t1 of goalEdge, falling back to t2 when t1 is null.
        TriPoint[] goalPoints = getShortcutEdgeTestPoints(kb, m, goalEdge.t1 != null ? goalEdge.t1 : goalEdge.t2, goalEdge, unitRadius);
        List<IPathGoal> shortcutGoals = getShortcutGoals(kb, m, shortcutEdge, unitRadius);
        if(shortcutGoals.isEmpty()) {
            return Collections.emptyList();
        }
        Collection<NodeCrossing> shortcuts = new ArrayList<NodeCrossing>();
        for(TriPoint goalPoint : goalPoints) {
            for(IPathGoal shortcutGoal : shortcutGoals) {
                MTSearchNode pathNode = getPathAStar(kb, m, goalPoint.tri, goalPoint.p, shortcutGoal, unitRadius, unitRadius, Double.MAX_VALUE);
                if(pathNode != null) {
                    shortcuts.add(new NodeCrossing(pathNode));
                }
            }
        }
        return shortcuts;
        
    }
    /**
     * Builds the key used to remember which edge-and-point arrivals the hierarchical search has
     * already expanded.
     */
    private static EdgePoint getEdgePoint(ICrossing node) {
        return new EdgePoint(node.destEdge(), node.destPt());
    }
    private MTSearchNode getPath(KB kb, Mesh m, Tri startTri, Point3d startLoc, IPathGoal goal, double unitRadius, double agentMaxRadius, double maxPathLength) {
        // The use_hpa flag in the KB parameters chooses between the hierarchical and the plain
        // triangle search.
        if(kb.getParams().use_hpa) {
            return getPathHPAStar(kb, m, startTri, startLoc, goal, unitRadius, agentMaxRadius, maxPathLength);
        } else {
            return getPathAStar(kb, m, startTri, startLoc, goal, unitRadius, agentMaxRadius, maxPathLength);
        }
    }

    /**
     * Best-first search over whole mesh nodes. Each step either follows a precomputed shortcut
     * across a node or, in the goal's node, runs A* to the goal. The result is a chain of
     * MTSearchNode objects whose crossings are mostly NodeCrossing sub-paths. It returns null when
     * startTri is null, when the straight-line distance to the goal exceeds maxPathLength, or when
     * the frontier runs dry.
     */
    private MTSearchNode getPathHPAStar(KB kb, Mesh m, Tri startTri, Point3d src, IPathGoal goal, double unitRadius, double agentMaxRadius, double maxPathLength) {
        if(startTri == null || goal.distance(src) > maxPathLength) {
            return null;
        }
        assert startTri != null;
        ANode[] initNodes = m.getTouchingNodes(startTri, src);
        
        // if goal is on the srcNode's circumference, simply search for the goal in A*
        for(ANode initNode : initNodes) {
            // If the goal lies in a node touching the start, there is no door to cross, so plain
            // A* is used.
            if(goal.isReached(initNode)) {
                return getPathAStar(kb, m, startTri, src, goal, unitRadius, agentMaxRadius, maxPathLength);
            }
            
        }
        // seed the search with paths from src to the door edges of the touching nodes
        int idCounter = 0;
        Set<EdgePoint> examinedNodes = new HashSet<EdgePoint>();

        TreeSet<MTSearchNode> frontier;
        // Seeds depend on src, goal and radius, so a repeat search with the same ones reuses them. They are cloned
        // both on store and on reuse because the search loop consumes the frontier. The infinite x
        // in the initial location means the first call never matches.
        if(src.equals(d_lastSearchLoc) && goal == d_lastGoal && unitRadius == d_lastRadius) {
            // TreeSet.clone is shallow, so the seed nodes themselves are shared between searches.
            // Their fields are final, so one search cannot change another's seeds.
            frontier = (TreeSet<MTSearchNode>)d_lastSeedNodes.clone();
        } else {
            frontier = new TreeSet<MTSearchNode>();
            d_lastSearchLoc.set(src);
            d_lastGoal = goal;
            d_lastRadius = unitRadius;
            for(ANode initNode : initNodes) {
                // Each seed is an A* path from src to one door edge of a touching node, kept only
                // when that door can be travelled at unitRadius.
                for(WingedEdge shortcutEdge : initNode.getDoorEdges()) {
                    for(IPathGoal shortcutGoal : getShortcutGoals(kb, m, shortcutEdge, unitRadius)) {
                        MTSearchNode pathNode = getPathAStar(kb, m, startTri, src, shortcutGoal, unitRadius, agentMaxRadius, maxPathLength);
                        if(pathNode == null) {
                            continue;
                        }
                        NodeCrossing relShortcut = new NodeCrossing(pathNode);
                        frontier.add(new MTSearchNode(idCounter++, null, relShortcut, goal));
                    }
                }
            }
            d_lastSeedNodes = (TreeSet<MTSearchNode>)frontier.clone();
        }
        int nodesConsidered = frontier.size();
        while(!frontier.isEmpty()) {
            MTSearchNode node = frontier.first();
            frontier.remove(node);
            Tri curTri = node.crossing.destTri();
            if(goal.isReached(curTri, node.crossing.destEdge(), node.crossing.destPt())) {
                return node;
            }
            // In the goal's node, shortcuts that end on the goal are preferred. Only when none
            // exists does the search fall back to a fresh A* from the current point to the goal.
            if(goal.isReached(curTri.node)) {
                boolean useShortcut = false;
                for(NodeCrossing shortcut : m.getShortcuts(kb, node.crossing.destTri().node, node.crossing.destEdge(), unitRadius)) {
                    if(goal.isReached(shortcut.destTri(), shortcut.destEdge(), shortcut.destPt())) {
                        nodesConsidered++;
                        frontier.add(new MTSearchNode(idCounter++, node, shortcut, goal));
                        useShortcut = true;
                    }
                }
                if(!useShortcut) {
                    MTSearchNode pathNode = getPathAStar(kb, m, node.crossing.destTri(), node.crossing.destPt(), goal, unitRadius, agentMaxRadius, maxPathLength);
                    if(pathNode != null) {
                        nodesConsidered++;
                        frontier.add(new MTSearchNode(idCounter++, node, new NodeCrossing(pathNode), goal));
                    }
                }
            } else if(curTri != null && (node.crossing.destEdge() == null || examinedNodes.add(getEdgePoint(node.crossing)))) {
                // keep only the shortcuts whose start is closest to the current point
                List<NodeCrossing> shortcuts = m.getShortcuts(kb, node.crossing.destTri().node, node.crossing.destEdge(), unitRadius);
                double minDist = Double.MAX_VALUE;
                ArrayList<NodeCrossing> closeShortcuts = new ArrayList<NodeCrossing>(shortcuts.size());
                Point3d source = node.crossing.destPt();
                for(NodeCrossing shortcut : shortcuts) {
                    Point3d shortcutPt = shortcut.srcPt();
                    // Squared distances are compared, and ties keep every tied shortcut. For
                    // squared distances 4, 9, 4, the first and third are kept.
                    double testDist = source.distanceSquared(shortcutPt);
                    if(testDist == minDist) {
                        closeShortcuts.add(shortcut);
                    } else if(testDist < minDist) {
                        closeShortcuts.clear();
                        closeShortcuts.add(shortcut);
                        minDist = testDist;
                    }
                }
                for(NodeCrossing shortcut : closeShortcuts) {
                    WingedEdge shortcutEdge = shortcut.destEdge();
                    if(examinedNodes.contains(getEdgePoint(shortcut))) {
                        continue;
                    }
                    // The distance is measured from the search origin src, not from the current
                    // point. Edges at or beyond maxPathLength from the start are never entered.
                    double distToLineSeg = Inter.nearDistToLineSeg(src, shortcutEdge.base.n1.p, shortcutEdge.base.n2.p);
                    if(distToLineSeg >= maxPathLength) {
                        continue;
                    }
                    nodesConsidered++;
                    frontier.add(new MTSearchNode(idCounter++, node, shortcut, goal));
                }
            }
        }
        return null;
    }

    
    /**
     * A* in which each node is an arrival point on a triangle edge and triangles form the closed
     * set. The cost is straight-line travel between arrival points, and the heuristic is
     * goal.distance. Returns the node that reaches the goal, or null when startTri is null, the
     * goal is farther than maxPathLength in a straight line, or no route exists.
     */
    private static MTSearchNode getPathAStar(KB kb, Mesh m, Tri startTri, Point3d src, IPathGoal goal, double unitRadius, double agentMaxRadius, double maxPathLength) {
        if(startTri == null || goal.distance(src) > maxPathLength) {
            return null;
        }
        assert startTri != null;
        SortedSet<MTSearchNode> expandedNodes = new TreeSet<MTSearchNode>();
        Set<Tri> examinedTris = new IdentityHashSet();
        int idCounter = 0;
        MTSearchNode goalNode = null;
        idCounter = getStartNodes(m, idCounter, src, startTri, goal, expandedNodes);
        while(!expandedNodes.isEmpty()) {
            MTSearchNode node = expandedNodes.first();
            expandedNodes.remove(node);
            Tri src2 = node.crossing.destTri();
            // The goal test comes before the closed-set check, so a node that reaches the goal
            // wins even inside an already expanded triangle.
            if(goal.isReached(src2, node.crossing.destEdge(), node.crossing.destPt())) {
                goalNode = node;
                break;
            } else if(!examinedTris.add(src2)) {
                continue;
            }
            for(int baseWedge = 0; baseWedge < 3; baseWedge++) {
                WingedEdge we = src2.eu[baseWedge].wedge;
                if(we.isBoundary()) {
                    continue;
                }
                // With no neighbour across a non-boundary edge, the crossing stays in the same
                // triangle. That triangle is already expanded, so such a node only matters if it
                // reaches the goal.
                Tri nextTri = src2.t[baseWedge];
                if(nextTri == null) {
                    nextTri = src2;
                } else if(examinedTris.contains(nextTri)) { // been there, done that
                    continue;
                }
                // Like getPathHPAStar, this measures the edge's distance from the search origin
                // src rather than from the current point.
                if(Inter.nearDistToLineSeg(src, we.base.n1.p, we.base.n2.p) > maxPathLength) {
                    continue;
                }
                Point3d source = node.crossing.destPt();
                for(TriPoint testPt : getEdgeTestPoints(m, node.crossing.destPt(), src2, we, unitRadius)) {
                    expandedNodes.add(new MTSearchNode(idCounter++, node, new TriCrossing(nextTri, we, source, testPt.p), goal));
                }
            }
            
        }
        return goalNode;
    }

    
    /**
     * A search target. The ANode test is used at the mesh-node level, the exact test ends a
     * search, and distance is the heuristic that is added to g.
     */
    public interface IPathGoal {
        boolean isReached(ANode node);
        /** Returns true if the trip is within epsilon of the goal */
        boolean isReached(Tri tri, WingedEdge edge, Point3d pt);
        double distance(Point3d pt);
    }
    /**
     * A target at one point. The nodes list holds the mesh nodes touching that point, for the
     * node-level test.
     */
    public static class PointGoal implements IPathGoal, Serializable {
        public final List<ANode> nodes;
        public final Point3d point;
        
        static final long serialVersionUID = 1L;
        public PointGoal(Mesh m, TriPoint tp) {
            point = tp.p;
            nodes = Arrays.asList(m.getTouchingNodes(tp.tri, tp.p));
        }
        @Override
        public boolean isReached(ANode node) {
            return nodes.contains(node);
        }
        @Override
        public double distance(Point3d pt) {
            return point.distance(pt);
        }
        @Override
        public boolean isReached(Tri tri, WingedEdge edge, Point3d pt) {
            return pt.epsilonEquals(point, 1e-6);
        }
    }
    /**
     * A target along a line segment. Any point on it ends the search, and the heuristic is the
     * distance to the segment's nearest point.
     */
    public static class EdgeGoal implements IPathGoal, Serializable {
        static final long serialVersionUID = 1L;
        
        public final List<ANode> nodes;
        public final Point3d p1, p2;
        public EdgeGoal(WingedEdge we) {
            nodes = getNodes(we);
            p1 = we.base.n1.p;
            p2 = we.base.n2.p;
        }
        /**
         * Allows a segment different from any single edge, with nodes gathered from every given
         * edge.
         */
        public EdgeGoal(Point3d p1, Point3d p2, WingedEdge... edges) {
            nodes = getNodes(edges);
            this.p1 = p1;
            this.p2 = p2;
        }
        @Override
        public double distance(Point3d pt) {
            return Inter.nearPointOnLineSeg(pt, p1, p2).distance(pt);
        }

        @Override
        public boolean isReached(Tri tri, WingedEdge edge, Point3d pt) {
            return Inter.isPointOnLineSeg(pt, p1, p2, 1e-9);
        }

        @Override
        public boolean isReached(ANode node) {
             return nodes.contains(node);
        }
        /**
         * Collects the distinct nodes on either side of the edges. t2's node is skipped when it
         * equals t1's node or is already listed, and null sides are skipped.
         */
        private static List<ANode> getNodes(WingedEdge... edges) {
            ArrayList<ANode> nodes = new ArrayList<ANode>();
            for(WingedEdge we : edges) {
                if(we.t1 != null && !nodes.contains(we.t1.node)) {
                    nodes.add(we.t1.node);
                }
                if(we.t2 != null && (we.t1 == null || we.t2.node != we.t1.node) && !nodes.contains(we.t2.node)) {
                    nodes.add(we.t2.node);
                }
            }
            nodes.trimToSize();
            return nodes;
        }
    }
    
    /**
     * One step of a path. Its dest methods describe where the step arrives, and distToDest is its
     * cost. The prepend methods put the step's own edges or points at the front of a list, so
     * walking parents from the end builds start-to-end order.
     */
    private interface ICrossing {
        Tri destTri();
        WingedEdge destEdge();
        Point3d destPt();
        void prependCrossedEdges(List<TriEdge> trips);
        void prependCrossedPoints(List<TriPoint> trips);
        double distToDest();
    }
    /**
     * A straight move from srcpt to destpt that arrives in tri through edge. The edge is null for
     * a start crossing with no touching edge.
     */
    private static class TriCrossing implements ICrossing, Serializable {
        static final long serialVersionUID = 1L;

        private final Tri tri;
        private final WingedEdge edge;
        private final Point3d srcpt, destpt;
        
        public TriCrossing(Tri tri, WingedEdge edge, Point3d srcpt, Point3d destpt) {
            this.tri = tri;
            this.edge = edge;
            this.srcpt = srcpt;
            this.destpt = destpt;
        }
        @Override
        public double distToDest() {
            return srcpt.distance(destpt);
        }
        @Override
        public void prependCrossedEdges(List<TriEdge> trips) {
            // The null check drops edgeless start crossings, and the front check keeps one edge
            // from being listed twice in a row.
            if(edge != null && (trips.size() <= 0 || !edge.equals(trips.get(0).edge))) {
                trips.add(0, new TriEdge(tri, edge));
            }
        }
        @Override
        public void prependCrossedPoints(List<TriPoint> trips) {
            trips.add(0, new TriPoint(tri, destpt));
        }
        @Override
        public Tri destTri() {
            return tri;
        }
        @Override
        public WingedEdge destEdge() {
            return edge;
        }
        @Override
        public Point3d destPt() {
            return destpt;
        }
        /**
         * Ignores srcpt: crossings with the same triangle, edge and arrival point are equal.
         */
        public boolean equals(Object obj) {
            if(obj == this) {
                return true;
            }
            if(!(obj instanceof TriCrossing)) {
                return false;
            }
            TriCrossing n = (TriCrossing)obj;
            return tri.equals(n.tri) && theUtil.equal(edge, n.edge) && destpt.equals(n.destpt);
        }
    }
    /**
     * A whole sub-path from a nested A* search, used as one step. The source is taken from the
     * root node and the arrival from the final node.
     */
    public static class NodeCrossing implements ICrossing, Serializable {
        static final long serialVersionUID = 1L;

        private final MTSearchNode startNode, goalNode;
        
        /**
         * Follows parent links up to the root, so startNode is the first node of the sub-path.
         */
        public NodeCrossing(MTSearchNode goal) {
            goalNode = goal;
            MTSearchNode start = goalNode;
            while(start.parent != null) {
                start = start.parent;
            }
            startNode = start;
        }
        @Override
        public Tri destTri() {
            return goalNode.crossing.destTri();
        }
        @Override
        public WingedEdge destEdge() {
            return goalNode.crossing.destEdge();
        }
        @Override
        public Point3d destPt() {
            return goalNode.crossing.destPt();
        }
        /** Returns the first tri containing this crossings source point */
        public Tri srcTri() {
            return startNode.crossing.destTri();
        }
        /** Returns the first point in this crossings */
        public Point3d srcPt() {
            return startNode.crossing.destPt();
        }
        @Override
        public double distToDest() {
            // Uses the final node's f. At a reached goal the heuristic is near zero, since an
            // EdgeGoal point lies on its segment and a PointGoal point is within 1e-6, so this is
            // about the sub-path's length.
            return goalNode.f;
        }
        public void prependCrossedEdges(List<TriEdge> trips) {
            getPathEdgePoints(goalNode, trips);
        }
        public void prependCrossedPoints(List<TriPoint> trips) {
            trips.addAll(0, getPathTriPoints(goalNode));
        }
        public boolean equals(Object obj) {
            if(obj == this) {
                return true;
            }
            if(!(obj instanceof NodeCrossing)) {
                return false;
            }
            NodeCrossing n = (NodeCrossing)obj;
            return goalNode.equals(n.goalNode);
        }
    }
    /**
     * A search node: the crossing that reached it, a link to the node it came from, g as the cost
     * so far, and f as g plus the goal's distance from the arrival point.
     */
    private static class MTSearchNode implements Comparable<MTSearchNode>, Serializable {
        static final long serialVersionUID = 1L;

        public final int id; 
        public final MTSearchNode parent;
        public final double g, f;
        public final ICrossing crossing;
        
        public MTSearchNode(int id, MTSearchNode parent, ICrossing crossing, IPathGoal goal) {
            this.id = id;
            this.parent = parent;
            this.crossing = crossing;
            if(parent == null) {
                g = crossing.distToDest();
            } else {
                g = parent.g + crossing.distToDest();
            }
            
            double predictedDist = goal.distance(crossing.destPt());
            this.f = g + predictedDist;
        }
        
        /**
         * Counts the nodes from this one back to the root, including itself. The cost grows with
         * depth because the chain is walked each time.
         */
        public int getPathCount() {
            int count = 1;
            MTSearchNode cur = parent;
            while(cur != null) {
                count++;
                cur = cur.parent;
            }
            return count;
        }
        /**
         * Orders by f. On a tie it puts the node with the shorter chain first, for example 3
         * before 5, and then the lower id. It returns 0 only for equal nodes, so a TreeSet keeps
         * every node that differs.
         */
        @Override
        public int compareTo(MTSearchNode o) {
            int cdiff = Double.compare(f, o.f);
            if(cdiff == 0) {
                if(equals(o)) {
                    return 0;
                }
                int localPathCount = getPathCount();
                int otherPathCount = o.getPathCount();
                assert id != o.id;
                return localPathCount == otherPathCount ? Integer.signum(id-o.id) : Integer.signum(localPathCount - otherPathCount);
            }
            return cdiff;
        }
        @Override
        public boolean equals(Object obj) {
            if(obj == this) {
                return true;
            }
            if(!(obj instanceof MTSearchNode)) {
                return false;
            }
            MTSearchNode n = (MTSearchNode)obj;
            // Parents are compared with equals, so comparing two nodes recurses up both chains.
            return g == n.g && f == n.f && crossing.equals(n.crossing) && theUtil.equal(parent, n.parent);
        }
        @Override
        public String toString() {
            if(parent == null) {
                return "Node[f=" + roundDown(f) + " pt=" + crossing.destPt().toString() + "]";
            }
            return "..." + "Node[f=" + roundDown(f) + " pt=" + crossing.destPt().toString() + "]";
        }
        /**
         * Cuts to two decimals toward zero. For example, 3.14159 gives 3.14 and -1.239 gives
         * -1.23.
         */
        private double roundDown(double n) {
            return ((int)(n * 100)) / (double)100;
        }
    }
    /**
     * Key for the set of expanded arrivals: equal when the edge is the same object and the points
     * have equal coordinates.
     */
    private static class EdgePoint implements Serializable{
        static final long serialVersionUID = 1L;
        public WingedEdge edge;
        public Point3d p;
        
        public EdgePoint(WingedEdge _edge, Point3d _p) {
            edge = _edge;
            p = _p;
        }
        public int hashCode() {
            return edge.hashCode() + p.hashCode();
        }
        public boolean equals(Object o) {
            if(o == this) {
                return true;
            }
            assert(o instanceof EdgePoint);
            EdgePoint e = (EdgePoint)o;
            return e.edge == edge && e.p.equals(p);
        }
    }
    /**
     * Orders path points for getFarthestVisiblePoint's binary search. It returns -1 only when o1
     * lies on o2's triangle plane within 1e-6 and the mesh reports no obstruction between them at
     * d_minRadius; otherwise it returns 1.
     */
    private static class PathVisComparator implements Comparator<IPathSeek> {
        private final Mesh d_geomMesh;
        private final double d_minRadius;

        public PathVisComparator(Mesh geomMesh, double minPathRadius) {
            d_geomMesh = geomMesh;
            d_minRadius = minPathRadius;
        }
        @Override
        public int compare(IPathSeek o1, IPathSeek o2) {
            if(o2.getSeekPt().tri.getPlane().distance(o1.getSeekPt().p) < 1e-6) {
                if(!d_geomMesh.isPathObstructed(o2.getSeekPt(), o1.getSeekPt(), d_minRadius)) {
                    // comparator is inverted since this is used in a binary search
                    return -1;
                }
            }
            return 1;
        }
    }
}
