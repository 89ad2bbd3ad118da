/*
 * Holds a triangle mesh of vertices, winged edges and tris, and answers spatial queries for points
 * and for circles moving across it. The constructor copies the collections into arrays, collects
 * the boundary edges, and fills an RTree of tri bounding boxes; getTri, getTris and projectToMesh
 * search that tree. The motion queries walk from tri to tri through shared edges. getCrossedEdges
 * follows a segment edge by edge. getBoundaryHit and isPathObstructed sweep a circle of a rounding
 * radius in 2D and stop at boundary edges, and traceMovingSphere combines the first two.
 * shrinkInternalEdgesFromBoundary must run with the needed radii before getShortenedEdges,
 * isEdgeTravellable, getUnobstructedPointOnEdge or getShortcuts, because those look up
 * d_trimmedMeshes by the smallest stored radius not below the one asked for. Merged goal edges and
 * shortcuts are memoized in transient maps that readObject recreates.
 */
package inferno.data2;

import inferno.geom.Inter;
import inferno.geom.Util;
import inferno.sim.KB;
import inferno.sim.path.PathGen;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.NavigableMap;
import java.util.PriorityQueue;
import java.util.Set;
import java.util.SortedMap;
import java.util.Stack;
import java.util.TreeMap;

import javax.vecmath.Point2d;
import javax.vecmath.Point3d;
import javax.vecmath.Vector2d;
import javax.vecmath.Vector3d;

import melvotra.delaunay.GeomTests;
import melvotra.geometry.AABox;
import melvotra.geometry.ARTree;
import melvotra.geometry.Inter2D;
import melvotra.geometry.Inter3D;
import melvotra.geometry.RTree;
import melvotra.geometry.Util3D;
import melvotra.util.IdentityHashSet;
import melvotra.util.LinkedIdentityHashSet;
import melvotra.util.SoftHashMap;
import melvotra.util.theUtil;

public class Mesh implements Serializable {

	static final long serialVersionUID = 1L;

	/**
	 * The three arrays are fixed at construction; d_edges is also indexed by WingedEdge.id in the
	 * SplitEdge arrays, so each edge id must lie in 0..d_edges.length-1.
	 */
	private final Vertex []d_verts;
	private final WingedEdge []d_edges;
	private final Tri []d_tris;
	/**
	 * Subset of d_edges whose isBoundary() was true when the mesh was built.
	 */
	private final WingedEdge []d_boundaryEdges;

	/**
	 * Maps a rounding radius to a SplitEdge array indexed by edge id; a null slot means the edge
	 * has no restriction at that radius, and boundary edges always get null.
	 */
	private NavigableMap<Double, SplitEdge[]> d_trimmedMeshes;

	/**
	 * Kept as the caller's collection, not copied.
	 */
	private final Collection<Edge> d_invalidEdges;

	/**
	 * Keyed by the ANode, or by ALL_NODES when no node is given, because getMergedGoalEdges uses
	 * one sentinel for the unfiltered query.
	 */
	private transient Map<Object, List<MergedEdge>> memo_getMergedGoalEdges;
	/**
	 * Filled per (radius, door edge, node); a miss in getShortcuts triggers regeneration, so
	 * entries that go missing are rebuilt on demand.
	 */
	private transient Map<ShortcutSearchHash, List<PathGen.NodeCrossing>> memo_shortcuts;

	/**
	 * Transient because it only indexes d_tris; readObject rebuilds it from the tris.
	 */
	private transient RTree<Tri> d_triFinder;

	/**
	 * Shared tolerance for plane distance, bounding-box containment, vertex matching and distance
	 * to an edge.
	 */
	private static final double TRI_EPSILON = 1e-6;

	private static Vector3d s_zAxis = new Vector3d(0, 0, 1);

	/**
	 * Lazily computed by getModelExtents; transient, so it is recomputed after deserialization.
	 */
	private transient Double d_cachedModelExtents = null;



	/**
	 * Boundary edges are found by isBoundary() at this moment, so the edges must already be linked
	 * to their tris before the mesh is built.
	 */
	public Mesh(Collection<Vertex> verts, Collection<WingedEdge> edges, Collection<Tri> tris, Collection<Edge> invalidEdges) {
		d_verts = verts.toArray(new Vertex[verts.size()]);
		d_edges = edges.toArray(new WingedEdge[edges.size()]);
		d_tris = tris.toArray(new Tri[tris.size()]);

		d_invalidEdges = invalidEdges;

		//  build boundary edge list as a subset of this.edges
		ArrayList<WingedEdge> boundaryEdges = new ArrayList<WingedEdge>(d_edges.length);
		for (WingedEdge we : d_edges)
			if (we.isBoundary())
				boundaryEdges.add(we);
		d_boundaryEdges = boundaryEdges.toArray(new WingedEdge[boundaryEdges.size()]);

		d_triFinder = new RTree<Tri>();
		for (Tri t : d_tris)
			d_triFinder.insert(t.getBoundingBox(), t);

		d_trimmedMeshes = new TreeMap<Double, SplitEdge[]>();

		// Must come last so that the memo maps exist before any query runs.
		initCacheStructures();
	}

	public Collection<Edge> getInvalidEdges() {
		return d_invalidEdges;
	}


	private void initCacheStructures() {
		memo_getMergedGoalEdges = new HashMap<Object, List<MergedEdge>>();
		memo_shortcuts = new SoftHashMap<ShortcutSearchHash, List<PathGen.NodeCrossing>>();
	}


	/**
	 * The arrays are written by defaultWriteObject, then vertex adjacency, then tri adjacency;
	 * readObject must read them back in exactly this order.
	 */
	private void writeObject(ObjectOutputStream out) throws IOException {
		out.defaultWriteObject();



		//  write out verts
		for (Vertex v : d_verts)
			v.writeAdjacency(out);

		//  write out tris
		for (Tri t : d_tris)
			t.writeAdjacency(out);
	}

	/**
	 * Restores adjacency in the same order it was written, then rebuilds the transient RTree and
	 * memo maps, which default deserialization leaves null.
	 */
	private void readObject(ObjectInputStream in) throws IOException, ClassNotFoundException {
		in.defaultReadObject();

		//  read in verts
		for (Vertex v : d_verts)
			v.readAdjacency(in);

		//  read in tris
		for (Tri t : d_tris)
			t.readAdjacency(in);

		//  rebuild tri bounding box interval tree
		d_triFinder = new RTree<Tri>();
		for (Tri t : d_tris)
			d_triFinder.insert(t.getBoundingBox(), t);


		initCacheStructures();
	}



	/**
	 * Always reports negative infinity.
	 */
	public double dtModified() {
		return Double.NEGATIVE_INFINITY;
	}




	public WingedEdge[] getBoundaryEdges() {
		return d_boundaryEdges;
	}



	/**
	 * Casts the line from oldPos toward boundaryPt against every tri in a linear scan, not through
	 * the RTree, and keeps the hit nearest to oldPos; newPos is overwritten only when something is
	 * hit.
	 */
	public Tri getTri(Point3d newPos, Point3d oldPos, Point3d boundaryPt) {

		// Only the direction matters, so it is normalized; the hit points come from
		// lineTriIntersection.
		final Vector3d d = Inter.normalize(Inter.vector(oldPos, boundaryPt));

		// Keyed by squared distance from oldPos, so the first entry is the nearest hit; two hits
		// at exactly the same distance keep the later tri.
		TreeMap<Double, TriPoint> map = new TreeMap<Double, TriPoint>();


		for (Tri tri : d_tris) {

			Point3d op = lineTriIntersection(oldPos, d, tri);
			if (op != null)
			{
				TriPoint tp = new TriPoint(tri, op);
				map.put(oldPos.distanceSquared(op), tp);
			}

		}

		if (map.isEmpty())
			return null;

		// The lowest key, i.e. the hit closest to oldPos.
		TriPoint tp = map.values().iterator().next();
		newPos.set(tp.p);
		return tp.tri;
	}


	/**
	 * Returns the first tri whose plane test value is within TRI_EPSILON of zero and which
	 * containsExact(p); the one-element array lets the anonymous callbacks write the result.
	 */
	public Tri getTri(final Point3d p) {
		final Tri []rval = {null};

		// Boxes are kept only if they contain p within TRI_EPSILON, so only tris whose bounds
		// surround p reach markIntersecting.
		d_triFinder.find(new RTree.IRTreeTest() {

			@Override
			public int testContainment(AABox box) {
				if (box.contains(p, TRI_EPSILON))
					return AABox.INTERSECTING;
				return AABox.OUTSIDE;
			}
		},
		new ARTree.IRTreeTestResult<Tri>() {

			@Override
			public boolean markInside(Tri tri) {
				// testContainment answers only INTERSECTING or OUTSIDE, so this callback is not
				// expected; the assert flags it when assertions are enabled.
				assert(false);
				return true;
			}

			@Override
			public boolean markIntersecting(Tri tri) {
				// Requires p to lie on the tri's plane within tolerance as well as inside its
				// edges, since a bounding box alone can hold points above or below the tri.
				if (Math.abs(tri.plane.dot(p)) <= TRI_EPSILON
						&& tri.containsExact(p)) {
					rval[0] = tri;
					// Returning false here, where getTris keeps returning true, lets the search
					// stop at the first match.
					return false;
				}
				return true;
			}
		});


		return rval[0];
	}

	/**
	 * Collects every matching tri; a point on a shared edge gives two, and a point on a vertex
	 * gives each tri around it.
	 */
	public List<Tri> getTris(final Point3d p) {
		final List<Tri> rval = new ArrayList<Tri>(2);

		d_triFinder.find(new RTree.IRTreeTest() {

			@Override
			public int testContainment(AABox box) {
				if (box.contains(p, TRI_EPSILON))
					return AABox.INTERSECTING;
				return AABox.OUTSIDE;
			}
		},
		new ARTree.IRTreeTestResult<Tri>() {

			@Override
			public boolean markInside(Tri tri) {
				assert(false);
				return true;
			}

			@Override
			public boolean markIntersecting(Tri tri) {
				if (Math.abs(tri.plane.dot(p)) <= TRI_EPSILON
						&& tri.containsExact(p)) {
					rval.add(tri);
				}
				// Always true so the search visits every candidate box.
				return true;
			}
		});

		return rval;
	}



	/**
	 * Should the boundary specified by the WingedEdge in tri be completely neglected?
	 */
	private static boolean ignoreBoundary(Tri tri, WingedEdge we, Set<Tri> ignoreTris)
	{
		//  if this wall doesn't have zero 2d length, test it against other walls.
		double wallOtherX = we.base.n2.p.x - we.base.n1.p.x;
		double wallOtherY = we.base.n2.p.y - we.base.n1.p.y;

		// A wall with no 2D extent, for example a vertical one, gives no direction to test and is
		// never ignored.
		final double EPS = 1e-9;
		if (theUtil.eq0(wallOtherX, EPS) && theUtil.eq0(wallOtherY, EPS))
			return false;


		//  iterate over the other processed tris sharing an endpoint of the wall
		for (Tri t : ignoreTris) {
			// The set passed in already holds tri itself, because getCloseBoundaries adds each tri
			// before scanning its edges.
			if (t == tri)
				continue;

			// Takes the first vertex of t that matches a wall end in 2D; backwards records whether
			// it matched n1, so the wall vector can be flipped to start from the shared vertex.
			int idx = -1;
			boolean backwards = false;
			for (int i = 0; i < 3; i++) {
				Vertex v = t.v[i];
				if (eq2d(we.base.n1, v)) {
					idx = i;
					backwards = true;
					break;
				}
				else if (eq2d(we.base.n2, v)) {
					idx = i;
					backwards = false;
					break;
				}
			}
			if (idx < 0)
				continue;

			// The edge use at the matched index is measured n1 to n2, and the one two slots on is
			// measured n2 to n1, giving the two edges of t that meet at that vertex.
			WingedEdgeUse myOtherUse = t.eu[idx];
			WingedEdgeUse hisEdge = t.eu[(idx + 2) % 3];

			//  skip if either edge has close to zero 2d length
			double x = myOtherUse.n2().p.x - myOtherUse.n1().p.x;
			double y = myOtherUse.n2().p.y - myOtherUse.n1().p.y;
			double x2 = hisEdge.n1().p.x - hisEdge.n2().p.x;
			double y2 = hisEdge.n1().p.y - hisEdge.n2().p.y;
			if ((theUtil.eq0(x, EPS) && theUtil.eq0(y, EPS)) || (theUtil.eq0(x2, EPS) && theUtil.eq0(y2, EPS)))
				continue;

			// With the shared vertex at n1 the wall is taken as n2 minus n1, otherwise as n1 minus
			// n2, so the wall vector always leaves the shared vertex.
			double wallX;
			double wallY;
			if (backwards) {
				wallX = wallOtherX;
				wallY = wallOtherY;
			}
			else {
				wallX = -wallOtherX;
				wallY = -wallOtherY;
			}

			double a1 = cross2d(wallX, wallY, x, y);
			double a2 = cross2d(wallX, wallY, x2, y2);

			// The wall is ignored when it lies, by the signs of the two cross products within EPS,
			// on the side of the first edge and opposite the second; one such tri is enough.
			if (theUtil.le0(a1, EPS) && theUtil.ge0(a2, EPS))
				return true;
		}
		return false;
	}


	/**
	 * Compares only x and y, so vertices stacked in z count as equal.
	 */
	private static boolean eq2d(Vertex v1, Vertex v2) {
		return theUtil.eq(v1.p.x, v2.p.x, TRI_EPSILON) && theUtil.eq(v1.p.y, v2.p.y, TRI_EPSILON);
	}


	/**
	 * The z component of the 3D cross product; for example (1,0) crossed with (0,1) gives 1, and
	 * reversing the order gives -1.
	 */
	private static double cross2d(double x1, double y1, double x2, double y2) {
		return x1 * y2 - x2 * y1;
	}


	/**
	 * One shared empty result for every query with no close boundary, so callers must not add to
	 * the returned map.
	 */
	private static final SortedMap<Double, WingedEdge> s_emptyBDR = new TreeMap<Double, WingedEdge>();
	/**
	 * Never returns 0, so two boundaries at the same squared distance are both stored rather than
	 * one replacing the other; as a consequence, get() cannot find an entry by its key.
	 */
	private static final Comparator<Double> s_closeEdgeComp = new Comparator<Double>() {
		@Override
		public int compare(Double o1, Double o2) {
			int c = o1.compareTo(o2);
			return c == 0 ? -1 : c;
		}
	};

	/**
	 * Best-first flood from tri, ordered by squared distance to the crossed edge, that returns
	 * every boundary edge within 2D distance d of pt, sorted by squared distance; exit edges are
	 * neither reported nor crossed.
	 */
	public SortedMap<Double, WingedEdge> getCloseBoundaries(Tri tri, Point3d pt, double d) {
		if (d == 0) {
			return s_emptyBDR;
		}

		SortedMap<Double, WingedEdge> rval = null;

		// Squared once so that it can be compared with the squared distances from
		// nearestDistToEdgeSq; d = 0.5 gives 0.25, so an edge 0.4 away (0.16) is close.
		d *= d;
		Set<Tri> processedTris = new IdentityHashSet<Tri>();
		PriorityQueue<QueuedTri> pq = new PriorityQueue<QueuedTri>();
		pq.add(new QueuedTri(tri, 0));

		while (!pq.isEmpty()) {
			Tri t = pq.remove().tri;
			// A tri can be queued more than once through different edges; only its first removal
			// is processed.
			if (!processedTris.add(t))
				continue;

			for (int i = 0; i < 3; i++) {
				//  skip edges to nbrs which have already been processed
				Tri nbr = t.t[i];
				if (nbr != null && processedTris.contains(nbr))
					continue;

				//  skip exit edges
				WingedEdge we = t.eu[i].wedge;
				if (we.isExit())
					continue;

				//  test if we are close to the edge
				double dSq = nearestDistToEdgeSq(pt, we);

				// Written as not-greater so that an edge exactly at distance d counts as close.
				if (!(dSq > d)) {
					if (we.isBoundary()) {
						if (!ignoreBoundary(t, we, processedTris)) {
							if (rval == null)
								rval = new TreeMap<Double, WingedEdge>(s_closeEdgeComp);
							rval.put(dSq, we);
						}
					}
					else if (nbr != null) {
						//  near an interior edge so continue in nbr if it exists
						pq.add(new QueuedTri(nbr, dSq));
					}

				}
			}
		}

		// Never null; an empty search gives the shared s_emptyBDR.
		return rval != null ? rval : s_emptyBDR;
	}


	/**
	 * 2D squared distance from basePt to the edge segment; z is ignored.
	 */
	private static double nearestDistToEdgeSq(Point3d basePt, WingedEdge we) {
		Point3d p1 = we.base.n1.p;
		Point3d p2 = we.base.n2.p;
		return Inter2D.distSqToNearestPtOnLineSeg(
				p1.x, p1.y,
				p2.x, p2.y,
				basePt.x, basePt.y);
	}


	/**
	 * Decides whether a boundary swept into at avgT should be ignored; it is true when the hit
	 * should not count.
	 */
	private static boolean ignoreBoundary(
			Tri tri,
			WingedEdgeUse bdr,
			Point3d bdrPt,
			Vector3d Ndir,
			double roundingRadius,
			double avgT, double eps)
	{
		// With a point, the sign of the midpoint time decides: ahead is a hit, behind is ignored,
		// and at zero (within eps) the boundary is ignored only when the motion runs into the tri
		// across that edge.
		if (roundingRadius == 0) {
			if (theUtil.gt0(avgT, eps))
				return false;
			else if (theUtil.lt0(avgT, eps))
				return true;
			else
				return travellingIntoTri(tri, bdr, Ndir, eps);
		}


		//  check if the trajectory is moving away from the wall normal
		Vector3d wallNorm = Util.getWallNorm(bdr.wedge.base, bdrPt);
		// With a radius, the wall is ignored when the 2D dot product of its normal with the
		// direction is at least zero within TRI_EPSILON, that is, when the motion is parallel to
		// the wall or moving along the normal's side.
		final double dpWithIgnoredBoundary = TRI_EPSILON;
		return theUtil.ge0(wallNorm.x * Ndir.x + wallNorm.y * Ndir.y, dpWithIgnoredBoundary);
	}



	/**
	 * Length of the diagonal of the RTree's overall bounding box, cached after the first call; a
	 * box from (0,0,0) to (3,4,0) gives 5.
	 */
	public double getModelExtents() {
		if (d_cachedModelExtents != null)
			return d_cachedModelExtents;


		AABox modelBB = d_triFinder.getBoundingBox();
		double rval = modelBB.getMin().distance(modelBB.getMax());

		d_cachedModelExtents = rval;
		return rval;
	}

	/**
	 * Sweeps a circle of roundingRadius from pt along vel in 2D and returns the earliest boundary
	 * edge it reaches, as an EdgeCrossing carrying only that edge and its time in units of vel, or
	 * null if there is none before maxT.
	 */
	public EdgeCrossing getBoundaryHit(Tri tri, Point3d pt, Vector3d vel, double roundingRadius, double maxT) {

		double [] ts = new double[2];

		//  processes ALL tris which contact the swept segment

		Set<Tri> processedTris = new IdentityHashSet<Tri>();
		PriorityQueue<QueuedTri> pq = new PriorityQueue<QueuedTri>();
		WingedEdge hitWedge = null;
		double minT = Double.MAX_VALUE;
		pq.add(new QueuedTri(tri, 0));
		// Tris are marked when they are queued, not when they are removed, so each tri is queued
		// at most once.
		processedTris.add(tri);

		// Converts the distance tolerance to time units along vel; a speed of 2 gives 5e-7.
		final double eps2d = TRI_EPSILON / vel.length();

		while (!pq.isEmpty()) {
			Tri t = pq.remove().tri;

			for (int i = 0; i < 3; i++) {
				//  skip edges to nbrs which have already been processed
				Tri nbr = t.t[i];
				if (nbr != null && processedTris.contains(nbr))
					continue;

				// An edge is skipped when the sweep misses it, reaches it only at or after maxT,
				// leaves it before the start, or leaves it exactly at the start while moving into
				// this tri.
				WingedEdgeUse uB = t.eu[i];

				//  comparing against maxT will not deterministically stop the search, but will allow certain
				//  searches to terminate early
				if (!movingSphereLineSegIsect2d(pt, roundingRadius, vel, uB.wedge.base.n1.p, uB.wedge.base.n2.p, ts, TRI_EPSILON)
						|| theUtil.ge(ts[0], maxT, eps2d)
						|| theUtil.lt0(ts[1], eps2d)
						|| (theUtil.eq0(ts[1], eps2d) && travellingIntoTri(t, uB, vel, TRI_EPSILON)))
					continue;

				double avgT = (ts[0] + ts[1]) * .5;
				// Boundary edges are candidate hits and are never crossed; interior edges let the
				// search continue into the next tri.
				if (uB.wedge.isBoundary()) {
					if (!ignoreBoundary(t, uB, pt, vel, roundingRadius, avgT, eps2d)) {
						if (ts[0] < minT) {
							hitWedge = uB.wedge;
							// Lowering maxT to the best hit so far makes later edges fail the maxT
							// test, which prunes the search.
							minT = Math.max(0, ts[0]);		//  t will be 0 if we began the search at a point
							//  on the boundary
							if (minT < maxT)
								maxT = minT;
						}
					}
				}
				else {
					//  never continue through exit edges
					if (nbr != null && !uB.wedge.isExit()) {
						//  enqueue nbr if the crossed edge is an interior edge
						processedTris.add(nbr);
						// The priority is the squared distance from pt to the shared edge, so
						// nearer tris are searched first.
						pq.add(new QueuedTri(nbr, nearestDistToEdgeSq(pt, uB.wedge)));
					}
				}
			}

		}

		// Also null when the earliest boundary lies beyond maxT, which is possible because the
		// maxT test above allows for eps2d.
		if (hitWedge == null || minT > maxT)
			return null;

		// Only the edge and time are filled in; the other fields are null.
		return new EdgeCrossing(null, hitWedge, null, null, null, null, minT);
	}



	/**
	 * Intersects the 2D motion of a circle with a segment, writing entry and exit times in units
	 * of v into ts; the z coordinates are dropped.
	 */
	private static boolean movingSphereLineSegIsect2d(
			Point3d ptA,
			double radius,
			Vector3d v,
			Point3d ptB,
			Point3d ptC,
			double[] ts,
			double eps) {

		// With no radius this is a ray against a segment at z = 0; the single crossing time is
		// copied into both slots.
		if (radius == 0) {
			Point3d isect = Inter.copRayLineSeg(
					new Point3d(ptA.x, ptA.y, 0), new Vector3d(v.x, v.y, 0),
					new Point3d(ptB.x, ptB.y, 0), new Point3d(ptC.x, ptC.y, 0), ts, eps);
			if (isect != null)
				ts[1] = ts[0];
			return isect != null;
		}

		// Otherwise the segment becomes a capsule centered on its midpoint with a unit tangent;
		// for (0,0)-(2,0) this gives center (1,0), tangent (1,0) and length 2.
		double midpointX = (ptB.x + ptC.x) * .5;
		double midpointY = (ptB.y + ptC.y) * .5;
		double tanX = ptC.x - ptB.x;
		double tanY = ptC.y - ptB.y;
		double len = Math.sqrt(tanX * tanX + tanY * tanY);
		double tanZ;
		if (len != 0) {
			double mult = 1 / len;
			tanX *= mult;
			tanY *= mult;
			tanZ = 0;
		}
		else {
			// A segment with no length becomes a vertical capsule of length 1; because the ray
			// stays at z = 0, it behaves like a circle of the radius around that point.
			tanX = tanY = 0;
			len = tanZ = 1;
		}
		if (!Inter3D.rayCapsuleIsect(
				ptA.x, ptA.y, 0, v.x, v.y, 0,
				midpointX, midpointY, 0, tanX, tanY, tanZ, len, radius, ts, eps))
			return false;

		// A grazing contact, where entry and exit times match within eps, does not count.
		return !theUtil.eq(ts[0], ts[1], eps);
	}



	/**
	 * Same test, but the motion is the segment a to b, so the times are fractions of that segment
	 * and come back limited by clampTs to 0..1, or null if the clamped span is empty.
	 */
	private static double[] lineSegCapsuleIsect2d(
			Point3d a,
			Point3d b,
			Point3d c,
			Point3d d,
			double radius,
			double eps) {

		// Using b minus a as the velocity makes time 1 fall exactly on b.
		Vector3d velocity = Inter.vector(a, b);
		double [] ts = new double[2];
		if (!movingSphereLineSegIsect2d(a, radius, velocity, c, d, ts, eps))
			return null;
		melvotra.geometry.Util.clampTs(ts, 0, 1.f);
		// Equal times after clamping mean the capsule lies wholly before a or past b, or only
		// touches the segment.
		if (theUtil.eq(ts[0], ts[1], eps))
			return null;
		assert(ts[0] < ts[1]);
		return ts;
	}



	/**
	 * Follows the segment from startPt along trajectory for maxDist units of trajectory, crossing
	 * edges tri by tri, and returns the last crossing, which links back through parent to the
	 * first. It stops at a boundary, an exit edge, a missing neighbour or the tri that holds the
	 * end point.
	 */
	public EdgeCrossing getCrossedEdges(Tri startTri, Point3d startPt, Vector3d trajectory, double maxDist) {

		// An unbounded search is replaced by 1.5 model extents of travel; with extents 10 and a
		// trajectory of length 2, maxDist becomes 7.5, so the end point is 15 away.
		if (maxDist == Double.MAX_VALUE)
			maxDist = getModelExtents() * 1.5 / trajectory.length();	//  mult by 1.5 to add leeway

		// Crossings are found against this fixed segment, so the ts values from
		// copLineSegLineSegExact are fractions of it.
		Point3d destPt = Util3D.linePoint(startPt, trajectory, maxDist);

		//  check trivially if we are not going to exit!
		if (startTri.containsExact(destPt))
			return null;

		double [] ts = new double[2];

		Set<Tri> processedTris = new IdentityHashSet<Tri>();
		// Depth-first; since the segment is straight, it normally enters each next tri through one
		// edge.
		Stack<EdgeCrossNode> q = new Stack<EdgeCrossNode>();
		q.add(new EdgeCrossNode(startTri, null));

		while (!q.isEmpty()) {
			EdgeCrossNode ecn = q.pop();
			Tri tri = ecn.tri;
			if (!processedTris.add(tri))
				continue;

			for (int i = 0; i < 3; i++) {
				//  skip edges to nbrs which have already been processed
				Tri nbr = tri.t[i];
				if (nbr != null && processedTris.contains(nbr))
					continue;

				WingedEdgeUse uB = tri.eu[i];

				// Uses exact orientation tests so that a segment through a vertex or along an edge
				// is not missed through rounding.
				if (copLineSegLineSegExact(
						startPt, destPt,
						uB.wedge.base.n1.p, uB.wedge.base.n2.p,
						ts)) {

					// Converts the fraction of the segment back to units of trajectory, so t is
					// comparable with the times from getBoundaryHit.
					double t = ts[0] * maxDist;
					double s = ts[1];

					// Boundaries are tested with the zero-radius rule: a crossing behind the start
					// is ignored, and one exactly at the start is ignored only when the motion
					// goes into this tri.
					if (!uB.wedge.isBoundary() ||
							!ignoreBoundary(tri, uB, startPt, trajectory, 0, t, 0)) {

						Point3d pFound = Util3D.linesegPoint(uB.wedge.base.n1.p, uB.wedge.base.n2.p, s);


						//  if we did not exit through a boundary and there is a
						//  neighbor tri, enqueue the nbr to continue searching
						Tri destTri = nbr == null ? tri : nbr;

						// Each crossing gets its own copy of trajectory, because finalizeCrossing
						// rewrites the velocities along the chain.
						EdgeCrossing ec = new EdgeCrossing(ecn.crossing, uB.wedge, pFound, destTri, destPt, new Vector3d(trajectory), t);

						//  if we are exiting a boundary (using the correct criteria), stop the search
						if (nbr != null && !uB.wedge.isBoundary() && !uB.wedge.isExit() && !nbr.containsExact(destPt)) {
							q.push(new EdgeCrossNode(nbr, ec));
						}
						else {
							finalizeCrossing(ec);
							return ec;
						}
					}
				}
			}
		}

		// Reached only when no edge of any visited tri meets the segment as required.
		System.err.println("Could not finish edge crossing");
		return null;
	}


	/**
	 * Projects the end point and the last crossing's velocity onto the final tri's plane, then
	 * gives each earlier crossing the velocity that carries its entry point to the next crossing's
	 * entry point in the time between them.
	 */
	private static void finalizeCrossing(EdgeCrossing ec) {
		//  project the endpoint and the velocity in z
		Util.projectAlongZ(ec.destPt, ec.destPt, ec.enterLoc.tri.plane);

		Util.projectAlongZEq(ec.enterLoc.tri.plane, ec.tangentVel);

		EdgeCrossing p = ec, p2;
		while ((p2 = p.parent) != null) {
			// For example, a parent entered at (0,0,0) at t = 1 and a child entered at (4,0,1) at
			// t = 3 give the parent a velocity of (2,0,0.5); a zero or negative gap gives a zero
			// velocity.
			double dt = p.t - p2.t;
			if (dt > 0) {
				p2.tangentVel.sub(p.enterLoc.p, p2.enterLoc.p);
				p2.tangentVel.scale(1 / dt);
			}
			else
				p2.tangentVel.set(0, 0, 0);
			p = p2;
		}
	}


	/**
	 * Intersects segment AB with segment CD in 2D using exact orientation signs; on success ts[0]
	 * is the fraction along AB and ts[1] the fraction along CD, both in 0..1.
	 */
	private static boolean copLineSegLineSegExact(Point3d ptA, Point3d ptB, Point3d ptC, Point3d ptD, double[] ts) {
		//  test if seg A falls in C...D
		double cTest1 = GeomTests.orient2d(ptC.x, ptC.y, ptD.x, ptD.y, ptA.x, ptA.y);
		// Each value has the sign of the side of line CD on which the point lies, and is exactly
		// zero on the line.
		double cTest2 = GeomTests.orient2d(ptC.x, ptC.y, ptD.x, ptD.y, ptB.x, ptB.y);

		//  no crossing if both endpoints are strictly on the same side, or both are colinear
		if ((cTest1 < 0 && cTest2 < 0) ||
				(cTest1 > 0 && cTest2 > 0) ||
				(cTest1 == 0 && cTest2 == 0))
			return false;

		//  test if seg C falls in A...B
		double cTest3 = GeomTests.orient2d(ptA.x, ptA.y, ptB.x, ptB.y, ptC.x, ptC.y);
		double cTest4 = GeomTests.orient2d(ptA.x, ptA.y, ptB.x, ptB.y, ptD.x, ptD.y);

		// Both zero would put C and D on line AB and so A and B on line CD, which the test above
		// has already rejected.
		assert(cTest3 != 0 || cTest4 != 0);


		if (!((cTest3 >= 0 && cTest4 <= 0) || (cTest3 <= 0 && cTest4 >= 0)))
			return false;


		//  a crossing has occurred, calculate it...


		//  (t is for the A-B seg, s is for the C-D seg)
		double []tsTemp = Inter2D.isectLineLine(
				new Point2d(ptA.x, ptA.y),
				new Vector2d(ptB.x - ptA.x, ptB.y - ptA.y),
				new Point2d(ptC.x, ptC.y),
				new Vector2d(ptD.x - ptC.x, ptD.y - ptC.y),
				0);

		// Null when the floating-point solve finds the lines parallel.
		if (tsTemp == null)
			return false;


		// When an end lies exactly on the other line its fraction is set to 0 or 1 directly, so
		// rounding in the solve cannot move it; other values are clamped because rounding can push
		// them slightly outside the segment.
		if (cTest1 == 0) {
			ts[0] = 0;
		}
		else if (cTest2 == 0) {
			ts[0] = 1;
		}
		else {
			//  clamp to the segment
			if (tsTemp[0] < 0)
				ts[0] = 0;
			else if (tsTemp[0] > 1)
				ts[0] = 1;
			else
				ts[0] = tsTemp[0];
		}

		if (cTest3 == 0) {
			ts[1] = 0;
		}
		else if (cTest4 == 0) {
			ts[1] = 1;
		}
		else {
			//  clamp to the winged edge
			if (tsTemp[1] < 0)
				ts[1] = 0;
			else if (tsTemp[1] > 1)
				ts[1] = 1;
			else
				ts[1] = tsTemp[1];
		}

		return true;
	}



	/**
	 * Gets the intersection point of the ray with the tri, or null if it misses the tri.
	 */
	private static Point3d lineTriIntersection(Point3d pos, Vector3d velocity, Tri tri)
	{
		// Intersects the line with the tri's plane first, then keeps the point only if it lies
		// inside the tri.
		Point3d intersection = Inter.linePlane(pos, velocity, tri.plane, 0);
		if (intersection == null)
			return null;

		return tri.containsExact(intersection) ? intersection : null;
	}



	/**
	 * The destination has no known tri, so the search recognizes it by geometry instead of by
	 * identity.
	 */
	public boolean isPathObstructed(TriPoint p, Point3d pf, double roundingRadius) {
		return isPathObstructed(p, new TriPoint(null, pf), roundingRadius);
	}



	/**
	 * Unpacks the two TriPoints for the private search.
	 */
	public boolean isPathObstructed(TriPoint p1, TriPoint p2, double roundingRadius) {
		return isPathObstructed(p1.tri, p1.p, p2.tri, p2.p, roundingRadius);
	}



	/**
	 * The 2D cross product of the edge direction with vel says which side of the edge the motion
	 * heads to; the sign of the tri normal's z decides which side counts as into the tri.
	 */
	public static boolean travellingIntoTri(Tri destTri, WingedEdgeUse uB, Vector3d vel, double eps) {
		Vector3d tan = uB.edgeDir();

		//  project velocity onto normal side
		double d = tan.x * vel.y - vel.x * tan.y;
		// For example, an edge direction of (1,0) and vel of (0,1) give d = 1, which is into the
		// tri when its normal points up; a d within eps is treated as not into the tri.
		if (!theUtil.eq0(d, eps))
			return d > 0 && destTri.normal.z > 0 || d < 0 && destTri.normal.z < 0;

		//  if d (the projection of vel onto the passed in edge) is within eps,
		//  then it is so small in magnitude that the path should not be forced to an exclusively
		//  short upper hit time which does not take vel into account
		return false;
	}

	/**
	 * Tests whether the straight path from startPt to destPt, swept by a circle of roundingRadius,
	 * is obstructed by a boundary before reaching destPt. Boundaries the path moves away from are ignored.
	 */
	private boolean isPathObstructed(Tri startTri, Point3d startPt, Tri destTri, Point3d destPt, double roundingRadius)
	{
		// The path is taken in 2D along the start tri's plane, and ts are distances along the unit
		// direction; the search keeps the nearest of the destination and the first boundary hit,
		// and the path is obstructed only when a boundary comes first.
		double [] ts = new double[2];


		final Set<Tri> traversedTris = new LinkedIdentityHashSet<Tri>();

		// Projected onto the start tri's plane so the direction follows the surface and not a
		// straight 3D chord.
		Vector3d direction = Util3D.vector(startPt, destPt);
		Util.projectAlongZEq(startTri.plane, direction);
		// A zero-length path cannot be obstructed.
		if (direction.dot(direction) == 0)
			return false;
		// A unit direction makes the times from movingSphereLineSegIsect2d equal 2D distances.
		direction.normalize();

		double minT_2d = Double.POSITIVE_INFINITY;
		Tri minTri_2d = null;


		// Depth-first; tris are marked when removed, so a tri reached twice may be searched again,
		// which only repeats work.
		Stack<Tri> q = new Stack<Tri>();
		q.add(startTri);

		while (!q.isEmpty()) {
			Tri tri = q.pop();
			traversedTris.add(tri);

			// With a known destination tri this is an identity test; otherwise the point must lie
			// on the tri's plane and inside its corners within TRI_EPSILON.
			boolean ptInTri;
			if (destTri != null)
				ptInTri = tri == destTri;
			else
				ptInTri = Inter.pointOnPoly(destPt, tri.plane, TRI_EPSILON, tri.v[0].p, tri.v[1].p, tri.v[2].p);

			if (ptInTri)
			{
				// Distance of the destination along the path; a nearer destination overrides any
				// later boundary.
				double t_2d = Util3D.tOnLine(startPt, direction, destPt);

				if (t_2d < minT_2d)
				{
					minT_2d = t_2d;
					minTri_2d = tri;
				}
			}


			for (int i = 0; i < 3; ++i) {
				Tri nbr = tri.t[i];
				WingedEdgeUse uB = tri.eu[i];

				//  skip edges to nbrs which have already been processed, and exit edges
				if (nbr != null && traversedTris.contains(nbr))
					continue;
				if (uB.wedge.isExit())
					continue;

				// Same skip rules as getBoundaryHit, with the nearest event so far playing the
				// part of maxT.
				if (!movingSphereLineSegIsect2d(startPt, roundingRadius, direction, uB.wedge.base.n1.p, uB.wedge.base.n2.p, ts, TRI_EPSILON)
						|| theUtil.ge(ts[0], minT_2d, TRI_EPSILON)
						|| theUtil.lt0(ts[1], TRI_EPSILON)
						|| (theUtil.eq0(ts[1], TRI_EPSILON) && travellingIntoTri(tri, uB, direction, TRI_EPSILON)))
					continue;

				double avgT = (ts[0] + ts[1]) * .5;
				if (uB.wedge.isBoundary()) {
					// A boundary hit that is both nearer and not ignored clears minTri_2d, which
					// marks the nearest event as an obstruction.
					if (ts[0] < minT_2d && !ignoreBoundary(tri, uB, startPt, direction, roundingRadius, avgT, TRI_EPSILON)) {
						minTri_2d = null;
						minT_2d = ts[0];
					}
				}
				else {
					assert(nbr != null);
					q.add(nbr);
				}
			}
		}

		//  the destination was reached before any boundary hit

		if (minTri_2d != null)
			return false;

		// Neither the destination nor a boundary was found along the path.
		if (Double.isInfinite(minT_2d))
			return false;


		return true;
	}



	/**
	 * Moves a circle from start along vel and returns the time at which it first touches a
	 * boundary, writing the touching position into out, or returns positive infinity when there is
	 * no hit.
	 */
	public double traceMovingSphere (
			TriPoint out,
			TriPoint start,
			double roundingRadius,
			Vector3d vel,
			double maxDist
	) {
		// The velocity is flattened onto the start tri's plane so that distances match the surface
		// walk in getCrossedEdges.
		vel = Util.projectAlongZ(start.tri.plane, vel);


		//  find the edge being crossed first
		EdgeCrossing ec = getCrossedEdges(start.tri, start.p, vel, maxDist);

		if (ec != null) {
			//  trim maxDist to hit the edge if it ends the search
			if (ec.edge.isBoundary() || ec.edge.isExit()) {
				// A crossing chain that ends at a boundary or exit caps the sweep, because
				// movement cannot continue past it.
				maxDist = ec.t;
			}
		}

		EdgeCrossing ec2 = getBoundaryHit(start.tri, start.p, vel, roundingRadius, maxDist);
		// With no hit, out is left untouched.
		if (ec2 == null)
			return Double.POSITIVE_INFINITY;
		else
			while (ec != null && ec.t >= ec2.t)
				ec = ec.parent;

		TriPoint pt;
		Vector3d velocity;
		double t;

		// Walks back to the last crossing before the hit time; with crossings at t = 1 and t = 3
		// and a hit at 2, the position comes from the t = 1 crossing advanced by one unit of its
		// velocity.
		if (ec == null) {
			pt = start;
			velocity = vel;
			t = 0;
		}
		else {
			pt = ec.enterLoc;
			velocity = ec.tangentVel;
			t = ec.t;
		}

		// The loop above keeps only crossings with t below ec2.t, so dt is zero only when no
		// crossing remains and the hit happens at time 0.
		double dt = ec2.t - t;


		// At zero time the circle is touching a boundary where it stands, so out is the start.
		if (dt != 0) {
			out.p = Util3D.add(pt.p, Util3D.scale(velocity, dt));
			out.tri = pt.tri;
		}
		else
			out.set(start.tri, start.p);

		return ec2.t;
	}



	/**
	 * Uses the precomputed SplitEdge for the nearest stored radius not below roundingRadius.
	 */
	public boolean isEdgeTravellable(WingedEdge edge, double roundingRadius) {
		SplitEdge [] shrunkEdges = getShortenedEdges(roundingRadius);
		assert(shrunkEdges != null);

		SplitEdge splitEdge = shrunkEdges[edge.id];
		// No entry means nothing at this radius cuts the edge; boundary edges always have no
		// entry.
		if (splitEdge == null)
			return true;

		return splitEdge.splits.length > 0;
	}


	/**
	 * Returns pt when the edge is unrestricted, the nearest allowed point on it otherwise, or null
	 * when the edge is fully blocked.
	 */
	public TriPoint getUnobstructedPointOnEdge(double roundingRadius, TriPoint pt, WingedEdge traversedEdge) {
		SplitEdge [] shrunkEdges = getShortenedEdges(roundingRadius);
		assert(shrunkEdges != null);

		SplitEdge splitEdge = shrunkEdges[traversedEdge.id];
		if (splitEdge == null)
			return pt;

		// The result keeps pt's tri even when the point has moved along the edge.
		Point3d closestPt = splitEdge.findClosest(pt.p);
		return closestPt == null ? null : new TriPoint(pt.tri, closestPt);
	}






	/**
	 * Finds the tri straight below boundaryPt, preferring the one at the smallest vertical
	 * distance, and returns it with the projected point.
	 */
	public TriPoint projectToMesh(Point3d boundaryPt) {
		// The box test checks only x and y, so every tri whose footprint covers the point is a
		// candidate whatever its height.
		PtBBIntersectTest test = new PtBBIntersectTest(boundaryPt);
		PtBBIntersectResult result = new PtBBIntersectResult(boundaryPt);

		d_triFinder.find(test, result);

		// No tri lies under the point in the direction searched.
		if (result.ptMap.isEmpty()) {
			System.err.println("projectToMesh failed for " + boundaryPt);
			return null;
		}

		// The map is keyed by vertical distance, so the first value is the nearest tri.
		return result.ptMap.values().iterator().next();
	}



	/**
	 * Points from newSrc to newDest with a length equal to that leg plus goalDir's length; from
	 * (0,0,0) to (3,4,0) with a goalDir of length 2, it gives (4.2,5.6,0).
	 */
	private static Vector3d addToGoalDir(Point3d newSrc, Point3d newDest, Vector3d goalDir) {
		Vector3d addVec = Inter.vector(newSrc, newDest);
		double newLen = addVec.length() + goalDir.length();
		Vector3d rval = new Vector3d(addVec);
		rval.normalize();
		rval.scale(newLen);
		return rval;
	}
	

	/**
	 * Empties path: the top point sets the direction from endPt, and the length is the total
	 * distance from endPt through every popped point in order.
	 */
	private static Vector3d calcGoalDir(Point3d endPt, Stack<Point3d> path) {
		assert(!path.isEmpty());

		//  direction points from endPt to the first path point
		Point3d srcPt = path.pop();
		Vector3d goalDir = new Vector3d();
		goalDir.sub(srcPt, endPt);

		double dist = goalDir.length();

		//  for all others, sum dist from the previous point
		while (!path.isEmpty()) {
			// Each popped point extends the distance from the previous one.
			Point3d destPt = path.pop();
			dist += srcPt.distance(destPt);
			srcPt = destPt;
		}

		goalDir.normalize();
		goalDir.scale(dist);
		return goalDir;
	}


	private static final Vector3d ZERO_VEC = new Vector3d(0, 0, 0);
	/**
	 * Chooses a direction from startPt that crosses the edge edgePt1 to edgePt2 toward the goal,
	 * with a length that estimates the total distance; goalVec1 and goalVec2 lead from each
	 * endpoint to the goal.
	 */
	private static Vector3d dirToGoalThroughEdge(Point3d startPt, Point3d edgePt1, Point3d edgePt2, Vector3d goalVec1, Vector3d goalVec2, double goalTest) {

		// A goal vector equal to the origin means that endpoint has no goal direction.
		boolean hasGoal1 = !goalVec1.equals(ZERO_PT);
		boolean hasGoal2 = !goalVec2.equals(ZERO_PT);

		// With no goal at either end, the target is the nearest point on the edge.
		if (!hasGoal1 && !hasGoal2) {
			Point3d ptNear = Inter.nearPointOnLineSeg(startPt, edgePt1, edgePt2);
			Vector3d rval = new Vector3d();
			rval.sub(ptNear, startPt);
			return rval;
		}

		// An endpoint without a goal vector is itself taken as the target.
		if (!hasGoal1) {
			Vector3d rval = new Vector3d();
			rval.sub(edgePt1, startPt);
			return rval;
		}

		if (!hasGoal2) {
			Vector3d rval = new Vector3d();
			rval.sub(edgePt2, startPt);
			return rval;
		}

		// The two goal vectors must not point in opposing directions.
		assert(goalVec1.dot(goalVec2) >= 0);

		Point3d goalPt1 = new Point3d();
		goalPt1.add(edgePt1, goalVec1);

		Point3d goalPt2 = new Point3d();
		goalPt2.add(edgePt2, goalVec2);

		Stack<Point3d> path = new Stack<Point3d>();
		
		// The path stack ends up with the far goal point at the bottom and the point to aim at on
		// top.
		if (goalPt1.equals(goalPt2)) {
			path.push(goalPt1);
		}
		else {
			Point3d isect = new Point3d();
			// When the two goal rays meet near the edge side of goalPt1, the route goes through
			// the meeting point to goalPt1; otherwise it aims at the point between the two goal
			// points that is nearest to startPt. The tolerance scales with the squared edge
			// length.
			if (Inter.lineLineProximity(
					edgePt1, goalVec1, edgePt2, goalVec2, isect, null,
					goalTest * edgePt1.distanceSquared(edgePt2)))
				if (edgePt1.distance(isect) <= goalVec1.length()) {
					path.push(goalPt1);
					path.push(isect);
				}
				else
					path.push(Inter.nearPointOnLineSeg(startPt, goalPt1, goalPt2));
			else
				path.push(Inter.nearPointOnLineSeg(startPt, goalPt1, goalPt2));
		}


        //  does line goal straddle the startPt relative to the connecting line?
		Point3d pointToStraddle = path.peek();
        Point3d isect = new Point3d();
        // If the straight line from startPt to the target crosses the edge, aim at that crossing;
        // the length counts the full remaining path.
        if (Inter.lineSegLineSegProximity(edgePt1, edgePt2, startPt, pointToStraddle, isect, null, 0)) {
        	path.push(isect);
        	return calcGoalDir(startPt, path);
        }
        
        //  otherwise go through one of the edge endpoints
        Vector3d goalDir1 = addToGoalDir(startPt, edgePt1, goalVec1);
        // Otherwise the route passes one of the edge endpoints, and the shorter estimate wins; a
        // tie goes to edgePt1.
        Vector3d goalDir2 = addToGoalDir(startPt, edgePt2, goalVec2);


        //  chose the shortest one
        return goalDir1.lengthSquared() <= goalDir2.lengthSquared()
        	? goalDir1 : goalDir2;
	}

	/**
	 * A vertex that ends any boundary edge of its tris blocks merging, so merged goal edges never
	 * run past a wall corner.
	 */
	private static boolean isEdgeMergeableVert(Vertex v) {
		for (Tri t : v.t)
			for (WingedEdgeUse eu : t.eu)
				if ((eu.wedge.base.n1 == v || eu.wedge.base.n2 == v)
						&& eu.wedge.isBoundary())
					return false;
		return true;
	}


	/**
	 * Joins two edges that share a vertex, are collinear within 1e-9 and meet at a mergeable
	 * vertex, returning their outer ends; (A,B) and (B,C) give (A,C). Otherwise it returns null.
	 */
	private static Vertex [] mergeEdges(Vertex [] boundary1, Vertex [] boundary2) {
		Vertex v1 = null;
		// The shared vertex is matched by identity, not by position.
		if (boundary1[0] == boundary2[0] || boundary1[0] == boundary2[1])
			v1 = boundary1[0];
		else if (boundary1[1] == boundary2[0] || boundary1[1] == boundary2[1])
			v1 = boundary1[1];
		else
			return null;

		if (!isEdgeMergeableVert(v1))
			return null;

		Vector3d dir1 = Inter.normalize(Util3D.vectorN(boundary1[0].p, boundary1[1].p));
		Vector3d dir2 = Inter.normalize(Util3D.vectorN(boundary2[0].p, boundary2[1].p));
		// The absolute value accepts either orientation, since the two edges may be stored in
		// opposite directions.
		double dp = Math.abs(dir1.dot(dir2));
		if (!theUtil.eq(dp, 1, .000000001))
			return null;

		// The ends not shared are the ends of the merged span.
		Vertex v3 = v1 == boundary1[0] ? boundary1[1] : boundary1[0];
		Vertex v4 = v1 == boundary2[0] ? boundary2[1] : boundary2[0];

		return new Vertex[] {v3, v4};
	}



	/**
	 * Scans every edge for exit doors, keeping only those whose data names node, or all of them
	 * when node is null.
	 */
	public List<WingedEdge> getGoalEdges(ANode node) {
		List<WingedEdge> rval = new ArrayList<WingedEdge>();

		for (WingedEdge familyEdge : d_edges) {
			EdgeData wed = familyEdge.data;
			//  an exit door edge marks a goal edge
			if ((node == null || node == wed.node) && wed.type == EdgeData.EDGE_EXIT_DOOR)
				rval.add(familyEdge);
		}

		return rval;
	}

	/**
	 * Replaces the contents of rval with the goal edges for node.
	 */
	private void getGoalEdges(List<WingedEdge> rval, ANode node) {
		rval.clear();
		rval.addAll(getGoalEdges(node));
	}



	/**
	 * Tris around pt: all tris of a vertex it sits on, the tri and its neighbour when pt is on an
	 * edge, else srcTri alone.
	 */
	public Tri[] getTouchingTris(Tri srcTri, Point3d pt) {
		//  check each corner
		for (Vertex v : srcTri.v)
			if (pt.epsilonEquals(v.p, TRI_EPSILON))
				return v.t;

		//  check interior edges
		for (int i = 0; i < 3; i++) {
			WingedEdgeUse eu = srcTri.eu[i];
			WingedEdge we = eu.wedge;

			// A boundary edge has no neighbour, so only srcTri is returned.
			if (Inter.nearDistToLineSeg(pt, we.base.n1.p, we.base.n2.p) < TRI_EPSILON) {
				Tri adjTri = we.getAdjTri(srcTri);
				if (adjTri != null)
					return new Tri[] { srcTri, adjTri };
				else
					return new Tri[] { srcTri };
			}
		}

		return new Tri[] {srcTri};
	}

	/**
	 * Edges through pt: one edge per tri at a vertex, one or two TriEdges for an edge, or an empty
	 * array inside the tri.
	 */
	public TriEdge[] getTouchingEdges(Tri srcTri, Point3d pt) {
		//  check vertices
		for (Vertex v : srcTri.v) {
			if (pt.epsilonEquals(v.p, TRI_EPSILON)) {
				//  attain the outgoing leaves of this vertex
				TriEdge []rval = new TriEdge[v.t.length];
				for (int i = 0; i < v.t.length; i++) {
					Tri t = v.t[i];

					WingedEdge we;
					// Takes the edge use at the same slot as the vertex in each tri.
					if (v == t.v[0])
						we = t.eu[0].wedge;
					else if (v == t.v[1])
						we = t.eu[1].wedge;
					else
						we = t.eu[2].wedge;
					rval[i] = new TriEdge(t, we);
				}
				return rval;
			}
		}

		//  check interior edges
		for (int i = 0; i < 3; i++) {
			WingedEdgeUse eu = srcTri.eu[i];
			WingedEdge we = eu.wedge;

			if (Inter.nearDistToLineSeg(pt, we.base.n1.p, we.base.n2.p) < TRI_EPSILON) {
				Tri adjTri = we.getAdjTri(srcTri);
				TriEdge te1 = new TriEdge(srcTri, we);
				if (adjTri != null) {
					TriEdge te2 = new TriEdge(adjTri, we);
					return new TriEdge[] { te1, te2 };	//  interior edge hit
				}
				else
					return new TriEdge[] { te1 };		//  boundary edge hit
			}
		}

		return new TriEdge[] {};	//  no touching edges - interior hit
	}

	/**
	 * Nodes of the touching tris, without duplicates and in the order first met.
	 */
	public ANode[] getTouchingNodes(Tri srcTri, Point3d pt) {

		//  get the base tris
		Tri [] tris = getTouchingTris(srcTri, pt);

		//  build a list of resulting nodes
		ArrayList<ANode> nodes = new ArrayList<ANode>();
		for (Tri t : tris)
			if (!nodes.contains(t.node))
				nodes.add(t.node);

		return nodes.toArray(new ANode[nodes.size()]);
	}


	/**
	 * Greedily joins the goal edges of node into collinear runs, caches the result per node, and
	 * returns the cached list itself.
	 */
	public List<MergedEdge> getMergedGoalEdges(ANode node) {
		// A HashMap needs a real key for the all-nodes case, so ALL_NODES stands for null.
		Object key = node != null ? node : ALL_NODES;

		List<MergedEdge> rval = memo_getMergedGoalEdges.get(key);

		//  build rval if necessary
		if (rval == null) {
			// A LinkedList lets merged edges be removed while iterating.
			LinkedList<WingedEdge> edges = new LinkedList<WingedEdge>();
			getGoalEdges(edges, node);

			rval = new ArrayList<MergedEdge>();

			while (!edges.isEmpty()) {
				WingedEdge edge = edges.removeFirst();
				Vertex []currEdge = new Vertex[] {edge.base.n1, edge.base.n2};

				//  setup a list of merged wedges
				ArrayList<WingedEdge> wedges = new ArrayList<WingedEdge>(1);
				wedges.add(edge);

				//  pull the rest that will merge
				for (Iterator<WingedEdge> i = edges.iterator(); i.hasNext(); ) {
					WingedEdge testEdge = i.next();
					Vertex [] testBdry = new Vertex[] {testEdge.base.n1, testEdge.base.n2};
					Vertex [] merged = mergeEdges(currEdge, testBdry);
					if (merged != null) {
						wedges.add(testEdge);
						i.remove();
						// After each merge the scan restarts, because the run's new ends may now
						// join edges passed over; with AB, CD and BC collinear, AB joins BC to
						// give AC, then CD to give AD.
						i = edges.iterator();
						currEdge = merged;
					}
				}

				MergedEdge me = new MergedEdge(wedges.toArray(new WingedEdge[wedges.size()]), new Point3d[] {currEdge[0].p, currEdge[1].p});
				rval.add(me);
			}

			((ArrayList<MergedEdge>)rval).trimToSize();

			memo_getMergedGoalEdges.put(key, rval);
		}

		return rval;
	}


	public Vertex []getVerts() { return d_verts; }
	public WingedEdge [] getEdges() { return d_edges; }
	public Tri [] getTris() { return d_tris; }



	/**
	 * Returns the cached shortcuts from boundary within node for the stored radius closest above
	 * roundingRadius; radii 0.3 and 0.5 with a request of 0.4 use 0.5.
	 */
	public List<PathGen.NodeCrossing> getShortcuts(KB kb, ANode node, WingedEdge boundary, double roundingRadius) {


		//  find the entry for the smallest trimmed radius not below roundingRadius
		double nearestRadius = d_trimmedMeshes.ceilingKey(roundingRadius);
		ShortcutSearchHash ssh = new ShortcutSearchHash(nearestRadius, boundary, node);
		List<PathGen.NodeCrossing> css = memo_shortcuts.get(ssh);
		// A miss computes shortcuts for this boundary at that radius for both adjacent nodes, then
		// reads the cache again.
		if (css == null) {
			generateShortcuts(kb, boundary, nearestRadius, memo_shortcuts);
			css = memo_shortcuts.get(ssh);
		}

		// Still empty when boundary is not a door, both its tris share a node, or node is not next
		// to it.
		return css == null ? Collections.<PathGen.NodeCrossing>emptyList() : css;
	}



	public void generateShortcuts(KB kb, Collection<Double> radii) {
		for (Double d : radii) {
			double r = d;
			for (WingedEdge edge : d_edges) {
				// Only edges with the lowest type bit set get shortcuts; goal edges, exit doors, have
				// it.
				if ((edge.data.type & EdgeData.EDGE_DOOR) != 0) {
					// These radii are stored as exact keys, while getShortcuts looks up the
					// ceiling in d_trimmedMeshes, so prefetched entries match only when both use
					// the same radii.
					generateShortcuts(kb, edge, r, memo_shortcuts);
				}
			}
		}
	}


	/**
	 * For each node next to a door edge, gathers the shortcuts from that door to each other door
	 * of the node and stores them under (radius, boundary, node) in results.
	 */
	private void generateShortcuts(KB kb, WingedEdge boundary, double roundingRadius, Map<ShortcutSearchHash, List<PathGen.NodeCrossing>> results) {
		if ((boundary.data.type & EdgeData.EDGE_DOOR) == 0)
			return;

		//  if both adjacent tris belong to the same node, no processing is required
		Tri[] adjTris = boundary.getAdjTris();
		// A door inside one node joins nothing, so it has no shortcuts.
		if (adjTris.length > 1 && adjTris[0].node == adjTris[1].node)
			return;

		for (Tri nodeTri : adjTris) {

			//  build list of all potential transitions potential from this node
			ArrayList<PathGen.NodeCrossing> results_ = new ArrayList<PathGen.NodeCrossing>();
			// The door itself is skipped, since a shortcut needs two different doors.
			for (WingedEdge door : nodeTri.node.getDoorEdges()) {
				if (door == boundary)
					continue;

				results_.addAll(PathGen.generateShortcuts(kb, this, boundary, door, roundingRadius));
			}

			results_.trimToSize();
			// Empty results share the immutable empty list, so cached lists must not be modified.
			List<PathGen.NodeCrossing> rval = results_.isEmpty() ? (List)Collections.emptyList() : results_;

			ShortcutSearchHash ssh = new ShortcutSearchHash(roundingRadius, boundary, nodeTri.node);
			results.put(ssh, rval);
		}
	}


	private static final Vector3d s_zVec = new Vector3d(0,0,1);



	/**
	 * roundingRadius must not exceed the largest radius stored by shrinkInternalEdgesFromBoundary,
	 * since the lookup takes the smallest stored radius at or above it.
	 */
	public SplitEdge [] getShortenedEdges(double roundingRadius) {
		Map.Entry<Double,SplitEdge[]> me = d_trimmedMeshes.ceilingEntry(roundingRadius);
		return me.getValue();
	}

	/**
	 * Stores one SplitEdge array per radius under that exact radius.
	 */
	public void shrinkInternalEdgesFromBoundary(Collection<Double> roundingRadii) {
		for (Double d : roundingRadii) {
			SplitEdge [] splitEdges = shrinkInternalEdgesFromBoundary(d);
			d_trimmedMeshes.put(d, splitEdges);
		}
	}



	private SplitEdge [] shrinkInternalEdgesFromBoundary(double roundingRadius) {
		//  first try with 5 inches of extra clearance, falling back to the plain radius
		double roundingRadius__ = roundingRadius + melvotra.geometry.Util.inchesToMeters(5);
		// Slots for boundary edges stay null.
		SplitEdge []rval = new SplitEdge[d_edges.length];

		for (WingedEdge we : d_edges) {
			if (we.isBoundary()) continue;
			SplitEdge pre;

			// First tries the radius plus 5 inches of clearance, for example 0.3 m becoming 0.427
			// m; only when that blocks the edge entirely is the plain radius used.
			pre = shrinkInternalEdgeFromBoundary(we, roundingRadius__);
			if (pre != null && !pre.isTravellable())
				pre = shrinkInternalEdgeFromBoundary(we, roundingRadius);
			rval[we.id] = pre;
		}
		return rval;
	}



	/**
	 * Point at fraction t from n1 to n2.
	 */
	private static Point3d pOnEdge(WingedEdge we, double t) {
		return Util3D.linesegPoint(we.base.n1.p, we.base.n2.p, t);
	}


	/**
	 * Finds the parts of interior edge we that a circle of radius r can stand on without
	 * overlapping a boundary, by flooding out from its tris and testing each boundary edge against
	 * the span of we still open.
	 */
	private SplitEdge shrinkInternalEdgeFromBoundary(WingedEdge we, double r)
	{
		// Sorted by fraction along we; each boundary hit adds markers at its entry and its exit.
		Map<Double, List<WingedEdge>> rval = new TreeMap<Double, List<WingedEdge>>();

		// ts0..ts1 is the part of we still open, and pt1..pt2 are its ends; the ends move inward
		// when a hit touches them.
		double ts0 = 0, ts1 = 1;
		Point3d pt1 = we.base.n1.p;
		Point3d pt2 = we.base.n2.p;


		Stack<Tri> q = new Stack<Tri>();
		Set<WingedEdge> processedEdges = new IdentityHashSet<WingedEdge>();
		Set<Tri> processedTris = new IdentityHashSet<Tri>();
		if (we.t1 != null)
			q.add(we.t1);
		if (we.t2 != null)
			q.add(we.t2);
		while (!q.isEmpty()) {
			Tri t = q.pop();
			if (!processedTris.add(t)) continue;

			for (int i = 0; i < 3; ++i) {
				WingedEdgeUse uB = t.eu[i];
				// Each edge is tested once, and we itself never blocks.
				if (uB.wedge == we || !processedEdges.add(uB.wedge)) continue;

				// Fractions here are of the current pt1..pt2 span, not of the whole edge.
				double [] ts = lineSegCapsuleIsect2d(pt1, pt2, uB.wedge.base.n1.p, uB.wedge.base.n2.p, r, TRI_EPSILON);

				if (ts == null)
					continue;


				if (uB.wedge.isBoundary()) {
					//  scale the bdr hit from the ts0..ts1 range to the whole edge and put into rval
					double t0 = ts[0] * (ts1 - ts0) + ts0;
					// Maps back to the whole edge; with the open span 0.2..1, hit fractions 0.5..1
					// become 0.6..1.
					double t1 = ts[1] * (ts1 - ts0) + ts0;
					// Exact ends are kept exact, so later comparisons with 0 and 1 do not fail
					// through rounding.
					if (ts[0] == 0)
						t0 = 0;
					if (ts[1] == 1)
						t1 = 1;
					addShrinkMarkers(rval, uB.wedge, t0, t1);

					// A hit that touches an end of the open span trims it; ts0 is updated first,
					// so a hit over the whole span sets ts1 equal to ts0 and ends the search.
					if (ts[0] == 0) {
						ts0 = ts[1] * (ts1 - ts0) + ts0;
						pt1 = pOnEdge(we, ts0);
					}
					if (ts[1] == 1) {
						ts1 = ts[0] * (ts1 - ts0) + ts0;
						pt2 = pOnEdge(we, ts1);
					}

					// Nothing is left open, so the edge is fully blocked.
					if (ts0 >= ts1) {
						return new SplitEdge(we, new double[0]);
					}
				}

				// The flood continues only across edges that came within r of the open span, since
				// others were skipped above.
				Tri nbr = t.t[i];
				if (nbr != null)
					q.add(nbr);
			}

		}

		return convertToSplitEdge(we, rval);
	}


	/**
	 * The boundary is listed at both fractions; if they are equal, it appears twice in one list.
	 */
	private static void addShrinkMarkers(Map<Double, List<WingedEdge>> map, WingedEdge we, double t1, double t2) {
		List<WingedEdge> l = map.get(t1);
		if (l == null) {
			l = new LinkedList<WingedEdge>();
			map.put(t1, l);
		}
		l.add(we);

		l = map.get(t2);
		if (l == null) {
			l = new LinkedList<WingedEdge>();
			map.put(t2, l);
		}
		l.add(we);
	}


	private static double length2d(WingedEdge we) {
		Point3d p1 = we.base.n1.p;
		Point3d p2 = we.base.n2.p;
		double dx = p1.x - p2.x;
		double dy = p1.y - p2.y;
		return Math.sqrt(dx * dx + dy * dy);
	}


	private static double [] preShrinkEdge(WingedEdge we, double r) {
		boolean bdrVert1 = isBoundaryVert(we.base.n1);
		boolean bdrVert2 = isBoundaryVert(we.base.n2);
		double len = length2d(we);
		if (!bdrVert1 && !bdrVert2)
			return new double[] {0, 1};

		//  pull each boundary endpoint in by r
		double t0 = 0, t1 = 1;
		double dt = r / len;
		if (bdrVert1)
			t0 += dt;
		if (bdrVert2)
			t1 -= dt;

		if (t0 >= t1)
			return null;
		return new double[] {t0, t1};
	}


	private static boolean isBoundaryVert(Vertex v) {
		for (Tri t : v.t)
			for (WingedEdgeUse eu : t.eu)
				if (eu.wedge.isBoundary()
						&& (eu.wedge.base.n1 == v || eu.wedge.base.n2 == v))
					return true;
		return false;
	}


	/**
	 * Turns the sorted entry and exit markers into alternating start and end fractions of open
	 * spans; returns null when no marker exists or the whole edge stays open.
	 */
	private static SplitEdge convertToSplitEdge(WingedEdge we, Map<Double, List<WingedEdge>> markers) {
		if (markers.isEmpty())
			return null;

		//  drop markers falling inside spans that are already blocked, keeping only the outer ends
		Set<WingedEdge> openBdrs = new IdentityHashSet<WingedEdge>();
		// openBdrs flips each boundary in and out; a key is kept only if it opens a blocked run
		// from empty or closes one to empty. With A at 0.2 and 0.5, B at 0.4 and 0.7, and C at 0.9
		// and 1, the keys left are 0.2, 0.7, 0.9 and 1.
		for (Iterator<Map.Entry<Double, List<WingedEdge>>> i = markers.entrySet().iterator(); i.hasNext(); ) {
			boolean wasEmpty = openBdrs.isEmpty();
			for (WingedEdge bdr : i.next().getValue())
				if (!openBdrs.add(bdr))
					openBdrs.remove(bdr);
			if (!wasEmpty && !openBdrs.isEmpty())
				i.remove();
		}
		assert(openBdrs.isEmpty());

		//  the travellable spans lie between the blocked spans
		List<Double> splits = new ArrayList<Double>();
		// Keys now alternate block start and block end, so the open spans are 0 to the first key,
		// the gaps between each end and the next start, and the last key to 1; the example gives
		// [0, 0.2, 0.7, 0.9].
		double [] ts = theUtil.toDoubleArray(markers.keySet());
		if (ts[0] != 0) {
			splits.add(0.0);
			splits.add(ts[0]);
		}
		for (int i = 1; i < ts.length - 1; i += 2) {
			splits.add(ts[i]);
			splits.add(ts[i + 1]);
		}
		if (ts[ts.length - 1] != 1) {
			splits.add(ts[ts.length - 1]);
			splits.add(1.0);
		}

		double [] rval = theUtil.toDoubleArray(splits);
		// A single span from 0 to 1 is no restriction at all, which is reported as null.
		if (rval.length == 2 && rval[0] == 0 && rval[1] == 1)
			return null;
		return new SplitEdge(we, rval);
	}



	/**
	 * Cache key for shortcuts: radius, door edge and node.
	 */
	private static class ShortcutSearchHash {
		public final double radius;
		public final WingedEdge edge;
		public final ANode node;



		public ShortcutSearchHash(double radius, WingedEdge edge, ANode node) {
			this.radius = radius;
			this.edge = edge;
			this.node = node;
		}


		@Override
		public int hashCode() {
			// The sum is consistent with equals, since all three parts take part in both.
			return theUtil.hashCode(radius) + edge.hashCode() + node.hashCode();
		}


		@Override
		public boolean equals(Object obj) {
			if (obj == this)
				return true;
			assert(obj instanceof ShortcutSearchHash);
			ShortcutSearchHash ssh = (ShortcutSearchHash) obj;
			// The radius must match exactly, so 0.5 and a value differing only in its last bits
			// are different keys; the node is compared by identity.
			return radius == ssh.radius && edge.equals(ssh.edge) && node == ssh.node;
		}

	}




	/**
	 * sourceEdges are the goal edges joined in one collinear run, and mergedEdge holds the run's
	 * two end points.
	 */
	public static class MergedEdge {
		public final WingedEdge []sourceEdges;
		public final Point3d []mergedEdge;

		public MergedEdge(WingedEdge []sourceEdges_, Point3d []mergedEdge_) {
			sourceEdges = sourceEdges_;
			mergedEdge = mergedEdge_;
		}
	}

	/**
	 * Open spans on a winged edge at one rounding radius.
	 */
	public static class SplitEdge implements Serializable {
		static final long serialVersionUID = 1L;

		public final WingedEdge wedge;
		/**
		 * Pairs of fractions from n1 toward n2, such as [0, 0.2, 0.7, 0.9], in increasing order;
		 * an empty array means the edge is blocked.
		 */
		public final double [] splits;

		public SplitEdge(WingedEdge inedge, double [] csplits) {
			wedge = inedge;
			splits = csplits;
		}

		public Point3d get(double t) {
			return Util3D.linesegPoint(wedge.base.n1.p, wedge.base.n2.p, t);
		}

		/**
		 * Fraction along the edge for a point; the inverse of get(double).
		 */
		public double get(Point3d p) {
			return Util3D.tOnLineSeg(wedge.base.n1.p, wedge.base.n2.p, p);
		}

		public boolean isTravellable() {
			return splits.length > 0;
		}

		/**
		 * Returns tp itself when its point already lies in an open span.
		 */
		public TriPoint findClosest(TriPoint tp) {
			Point3d pt = findClosest(tp.p);
			return pt == null ? null : tp.p == pt ? tp : new TriPoint(tp.tri, pt);
		}


		/**
		 * Returns pt when its fraction lies in an open span, the nearest span end when it does
		 * not, or null when nothing is open.
		 */
		public Point3d findClosest(Point3d pt) {
			if (splits.length == 0)
				return null;

			double t = get(pt);
			if (splits.length == 2) {
				if (t < splits[0])
					return get(splits[0]);
				else if (t > splits[1])
					return get(splits[1]);
				return pt;
			}

			//  find in splits
			int idx = Arrays.binarySearch(splits, t);
			// An exact hit on a span end counts as inside.
			if (idx >= 0)
				return pt;

			idx = -1 - idx;
			// An odd insertion point lies between a start and its end, so pt is inside a span;
			// with [0, 0.2, 0.7, 0.9], t = 0.1 gives 1.
			if (idx % 2 != 0)
				return pt;

			// An even insertion point lies in a gap; t = 0.5 gives 2, whose ends 0.2 and 0.7 are
			// 0.3 and 0.2 away, so 0.7 wins, and t = 0.95 gives 4, which clamps to 0.9.
			double tt;
			//  before the first span, after the last span, or between two spans
			if (idx == 0)
				tt = splits[idx];
			else if (idx == splits.length)
				tt = splits[idx - 1];
			else {
				double dist1 = t - splits[idx - 1];
				double dist2 = splits[idx] - t;
				tt = dist1 <= dist2 ? splits[idx - 1] : splits[idx];
			}

			return get(tt);
		}


	}


	/**
	 * One edge crossing in a chain of crossings along a path.
	 */
	public static class EdgeCrossing implements Comparable<EdgeCrossing> {
		/**
		 * The crossing made before this one, or null for the first.
		 */
		public final EdgeCrossing parent;
		public final WingedEdge edge;
		public final TriPoint enterLoc;
		/**
		 * Replaced by finalizeCrossing with the velocity that reaches the next crossing.
		 */
		public final Vector3d tangentVel;
		public final Point3d destPt;
		/**
		 * Time in units of the trajectory vector; the natural order of crossings follows it.
		 */
		public final double t;

		public EdgeCrossing(
				EdgeCrossing parent,
				WingedEdge edge,
				Point3d enterPt,
				Tri tri,
				Point3d destPt,
				Vector3d velocity,
				double t
		) {
			this.parent = parent;
			this.enterLoc = new TriPoint(tri, enterPt);
			this.destPt = destPt;
			this.edge = edge;
			this.t = t;
			this.tangentVel = velocity;
		}


		@Override
		public int compareTo(EdgeCrossing rhs) {
			return Double.compare(t, rhs.t);
		}

		/**
		 * Counts the chain, then fills the array from the back, so the first crossing comes first;
		 * c3 with parents c2 and c1 gives [c1, c2, c3].
		 */
		public List<EdgeCrossing> flatten() {
			int n = 0;
			EdgeCrossing p = this;
			while (p != null) {
				p = p.parent;
				++n;
			}
			EdgeCrossing []rval = new EdgeCrossing[n];
			p = this;
			int i = n - 1;
			while (p != null) {
				rval[i--] = p;
				p = p.parent;
			}
			return Arrays.asList(rval);
		}




	}

	/**
	 * Projects the point straight down onto each candidate tri, recording each hit by its vertical
	 * distance.
	 */
	private static class PtBBIntersectResult implements ARTree.IRTreeTestResult<Tri> {

		public final Map<Double, TriPoint> ptMap;
		private final Point3d d_pt;

		public PtBBIntersectResult(Point3d pt) {
			d_pt = pt;
			ptMap = new TreeMap<Double, TriPoint>();
		}

		@Override
		public boolean markInside(Tri tri) {
			assert(false);
			return true;
		}

		@Override
		public boolean markIntersecting(Tri tri) {
			//  project the point straight down onto the tri and record its z distance;
			//  stop once a tri at the point's height is found

			boolean rval = true;

			Point3d pt = Mesh.lineTriIntersection(d_pt, Z_NEG, tri);
			if (pt != null) {
				double dz = Math.abs(pt.z - d_pt.z);
				ptMap.put(dz, new TriPoint(tri, pt));
				// A tri at the point's own height within TRI_EPSILON is enough, so the search can
				// stop there.
				if (dz <= TRI_EPSILON)
					rval = false;
			}

			return rval;
		}

	}

	/**
	 * Accepts boxes whose x and y ranges hold the point within TRI_EPSILON, whatever its z.
	 */
	private static class PtBBIntersectTest implements RTree.IRTreeTest {

		private final Point3d d_pt;

		public PtBBIntersectTest(Point3d pt) {
			d_pt = pt;
		}

		@Override
		public int testContainment(AABox box) {
			Point3d boxMax = box.getMax();
			Point3d boxMin = box.getMin();

			if (theUtil.ge(d_pt.x, boxMin.x, TRI_EPSILON)
					&& theUtil.le(d_pt.x, boxMax.x, TRI_EPSILON)
					&& theUtil.ge(d_pt.y, boxMin.y, TRI_EPSILON)
					&& theUtil.le(d_pt.y, boxMax.y, TRI_EPSILON))
				return AABox.INTERSECTING;
			return AABox.OUTSIDE;
		}

	}

	/**
	 * A tri with a priority value; the PriorityQueue removes the smallest first.
	 */
	private static class QueuedTri implements Comparable<QueuedTri> {

		public final Tri tri;
		public final double criteria;

		public QueuedTri(Tri tri, double criteria) {
			this.tri = tri;
			this.criteria = criteria;
		}

		@Override
		public int compareTo(QueuedTri rhs) {
			return Double.compare(criteria, rhs.criteria);
		}

	}

	/**
	 * A tri waiting to be searched with the crossing that led into it, null for the start tri.
	 */
	private static class EdgeCrossNode {
		public final Tri tri;
		public final EdgeCrossing crossing;

		public EdgeCrossNode(Tri t, EdgeCrossing c) {
			tri = t;
			crossing = c;
		}
	}



	/**
	 * Straight down, used by projectToMesh.
	 */
	private static final Vector3d Z_NEG = new Vector3d(0, 0, -1);
	private static final Point3d ZERO_PT = new Point3d(0, 0, 0);
	/**
	 * Identity-only sentinel key for goal edges over all nodes.
	 */
	private static final Object ALL_NODES = new Object();









}
