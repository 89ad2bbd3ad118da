/*
 * Builds a constrained Delaunay triangulation of 2-D points by inserting them one at a time inside
 * a large enclosing triangle, then classifies the result into regions and can refine and color it.
 * Callers add points and 0-based constraint edges, then call one of the triangulate methods. init
 * builds the enclosing triangle; each point is located by a sampled walk (findTriangle2, then
 * findTriangle), inserted with split or splitEdge, and fixed up by edge swaps, after which each
 * constraint is forced in by swapping away the edges that cross it. classify floods regions
 * bounded by constraint edges and lets a TriangulateFilter drop levels by giving them color 0, and
 * getOutput and findOutputTriangle report only triangles with nonzero color. Adjacency lives in
 * Handle objects (a triangle plus a rotation) stored in each Triangle, and vertex, triangle and
 * edge ids are 1-based positions in the three vectors.
 */
package melvotra.delaunay;

import java.io.BufferedWriter;
import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.PriorityQueue;
import java.util.Random;
import java.util.Stack;
import java.util.TreeMap;
import java.util.TreeSet;
import java.util.Vector;

import javax.vecmath.Point2d;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import org.junit.Test;

/**
 * Holds the input points, the constraint edges and the live triangle graph. The test methods build
 * their mesh on the instance they run on, so JUnit's fresh instance per test method gives each
 * test an empty mesh.
 */
public class Mesh {
	/**
	 * Bit flags for the options argument of triangulate; they can be OR-ed, e.g. OPTION_REFINE |
	 * OPTION_COLOR_DISPLAY is 3 and enables both refinement and display coloring.
	 */
	public static final int OPTION_REFINE = 0x01;
	public static final int OPTION_COLOR_DISPLAY = 0x02;
	
	/**
	 * Vertices in insertion order; a vertex's id is its position plus one, so d_verts.get(id-1)
	 * returns it. init appends the three enclosing-triangle corners after the input points.
	 */
	Vector<Vertex> d_verts = new Vector<Vertex>();
	/**
	 * Triangles of the mesh, excluding the outside triangle; a triangle's id is its position plus
	 * one. init clears it, and during triangulation triangles are only rewritten in place by
	 * split, splitEdge and swap, never removed.
	 */
	Vector<Triangle> d_tris = new Vector<Triangle>(25000);
	/**
	 * Constraint edges holding 1-based vertex ids, as converted by addEdge.
	 */
	Vector<Edge> d_edges = new Vector<Edge>();

	/**
	 * Triangle lying beyond the enclosing triangle, with the same corners in reverse order. It is
	 * bonded to all three outer edges but is not in d_tris, so walks stop when they reach it.
	 */
	Handle d_outside;
	/**
	 * Corners of the enclosing triangle; initAndMarkBoundary treats any triangle touching one of
	 * them as exterior.
	 */
	Vertex d_infV1, d_infV2, d_infV3;
	/**
	 * Created with a fixed seed by triangulate, so walk starting points repeat from run to run;
	 * findTriangle2 needs it to be set.
	 */
	Random d_random;
	/**
	 * Lazily built map from triangle id to 0-based output index; null means it must be rebuilt,
	 * and init resets it to null.
	 */
	TreeMap<Integer, Integer> d_resultTriIxMap; 
	
	public static final double DEF_MIN_ANGLE = 32;

	/**
	 * Minimum angle threshold in degrees. checkQuality compares squared cosines against cos2min,
	 * which avoids square roots; for 32 degrees cosmin is about 0.848 and cos2min about 0.719.
	 */
	double minAngle = DEF_MIN_ANGLE;
	double cosmin = Math.cos(minAngle*Math.PI/180.0);
	double cos2min = cosmin * cosmin;
	/**
	 * Number of triangles sampled when choosing a walk start. findTriangle2 only ever raises it,
	 * so it persists across calls on the same mesh.
	 */
	private int SAMPLES = 0;

	/**
	 * Appends a vertex and uses the new size as its id, so the first vertex gets id 1; code that
	 * indexes d_verts by id must subtract one.
	 */
	public Vertex newVertex(double x, double y) {
		Vertex v = new Vertex(x,y); 
		d_verts.add(v);
		v.id = d_verts.size();
		return v;
	}

	/**
	 * Adds a triangle to d_tris with a 1-based id and returns a handle in orientation 0, so A, B
	 * and C are the arguments in order; its neighbors stay unset until bond is called.
	 */
	public Handle newTriangle(Vertex a, Vertex b, Vertex c) {
		Triangle t = new Triangle(a, b, c);
		d_tris.add(t);
		t.id = d_tris.size();
		return new Handle(t, 0);
	}

	public void addPoint(double x, double y) {
		newVertex(x, y);
	}
	
	/**
	 * Values are read as x,y pairs. With an odd count and assertions off, the bound m < length-1
	 * skips the last value; e.g. five values add two points.
	 */
	public void addPoints(double... points) {
		assert(points.length % 2 == 0);
		for (int m=0; m < points.length-1; m += 2)
			addPoint(points[m], points[m+1]);
	}
	
	public void addPoints(Collection<? extends Point2d> points) {
		for (Point2d pt : points)
			newVertex(pt.x, pt.y);
	}

	/** Add an edge -- vertices are 0-based. */
	public void addEdge(int v1, int v2) {
		// Stores both indices plus one so they match the 1-based vertex ids. The indices are not
		// checked here; an out-of-range index fails only later, when triangulate looks the vertex
		// up.
		d_edges.add(new Edge(v1+1, v2+1));
	}
	
	/** Add an edge -- vertices are 0-based. */
	public void addEdges(int... edges) {
		assert(edges.length % 2 == 0);
		// As in addPoints, an odd trailing index is dropped when assertions are off.
		for (int m=0; m < edges.length-1; m+=2) 
			addEdge(edges[m], edges[m+1]);
	}
	
	/** Add an edge -- vertices are 0-based. */
	public void addEdges(List<Integer> edges) {
		// A null list adds nothing; values are taken in pairs, and a final unpaired value is
		// ignored.
		if (edges == null) return;
		Iterator<Integer> it = edges.iterator();
		while (it.hasNext())
		{
			int ix1 = it.next();
			if (it.hasNext())
			{
				int ix2 = it.next();
				addEdge(ix1, ix2);
			}
		}
		
	}
	
	/**
	 * Measures the smallest angle of a triangle with nonzero color and queues the triangle if that
	 * angle is below minAngle. The smallest angle lies opposite the shortest side, so the code
	 * picks that side and takes the squared cosine of the opposite angle from a dot product.
	 * Example: (0,0),(1,0),(1,0.363) has shortest side bc with squared length 0.131769; the angle
	 * at a gives cos2 = 1/(1*1.131769) = 0.884, which is above 0.719, so the triangle is queued
	 * with key 0.131769. Returns cos2, or 0 for color-0 triangles, which are never queued.
	 */
	private double checkQuality(PriorityQueue<QTri> badTriQ, Handle tri) {
		if (tri.tri.color == 0)
			return 0;
		final Point2d a = tri.getA().pt;
		final Point2d b = tri.getB().pt;
		final Point2d c = tri.getC().pt;
		final double dxab = a.x-b.x;
		final double dyab = a.y-b.y;
		final double dxbc = b.x-c.x;
		final double dybc = b.y-c.y;
		final double dxca = c.x-a.x;
		final double dyca = c.y-a.y;
		final double dxab2 = dxab*dxab;
		final double dyab2 = dyab*dyab;
		final double dxbc2 = dxbc*dxbc;
		final double dybc2 = dybc*dybc;
		final double dxca2 = dxca*dxca;
		final double dyca2 = dyca*dyca;
		final double ab2 = dxab2+dyab2;
		final double bc2 = dxbc2+dybc2;
		final double ca2 = dxca2+dyca2;
		
		double cos2, min2;
		// On ties the later branches are taken; any of the tied sides is equally short, so the
		// angle chosen is still a smallest one.
		if (ab2 < bc2 && ab2 < ca2) {
			min2 = ab2;
			// The angle at c lies between sides ca and bc. Squaring drops the sign of the dot
			// product, which does no harm because a triangle's smallest angle is at most 60
			// degrees.
			double C = dxca*dxbc+dyca*dybc;
			cos2 = C*C/(ca2*bc2);
		} else if (bc2 < ca2) {
			min2 = bc2;
			double A = dxab*dxca+dyab*dyca;
			cos2 = A*A/(ab2*ca2);
		} else {
			min2 = ca2;
			double B = dxbc*dxab+dybc*dyab;
			cos2 = B*B/(bc2*ab2);
		}

		// A larger squared cosine means a smaller acute angle, so this holds when the angle is
		// below minAngle.
		if (cos2 > cos2min)
		{
			// The vertex snapshot lets refine recognise entries made stale by later splits or
			// swaps. The key is the squared shortest side, so bad triangles with the shortest
			// sides leave the queue first.
			badTriQ.offer(new QTri(tri.tri, tri.tri.v[0], tri.tri.v[1], tri.tri.v[2], min2)); 
		}
		return cos2;
	}
	
	/** Checks whether vertex c could encroach segment ab.
	 * @return 0 if c is outside the diametral circle of ab, 1 if on or in circle 
	 */
	private int encroachSeg(Point2d a, Point2d b, Point2d c) {
		// The dot product of c->a and c->b is positive exactly when angle acb is acute, i.e. when
		// c lies outside the circle that has ab as its diameter; zero (on the circle) and negative
		// count as encroaching. E.g. for a=(-1,0), b=(1,0), c=(0,0.9) the dot is -1+0.81 = -0.19,
		// so 1 is returned.
		final double v1x = a.x-c.x;
		final double v1y = a.y-c.y;
		final double v2x = b.x-c.x;
		final double v2y = b.y-c.y;
		
		final double dot = v1x*v2x+v1y*v2y;
		if (dot > 0) return 0;
		return 1;
	}
	
	/**
	 * Inserts the circumcenters of bad triangles until the queue is empty. A popped entry is
	 * skipped if its triangle's vertices no longer match the snapshot, if its circumcenter
	 * encroaches any constraint segment, or if the point falls in a color-0 triangle, on a vertex
	 * or outside the mesh. Otherwise the point is inserted with split or splitEdge, and the same
	 * star sweep as in triangulate restores the Delaunay property without flipping constrained
	 * edges. Returns false if a swap is refused.
	 */
	private boolean refine() {
		// create queue of bad triangles
		PriorityQueue<QTri> badTriQ = new PriorityQueue<QTri>();
		int origVerts = d_verts.size();
		// Seeds the queue with every current bad triangle; checkQuality leaves out color-0
		// triangles.
		for (Triangle tri : d_tris)
		{
			double ratio = checkQuality(badTriQ, new Handle(tri, 0));
		}
		while (!badTriQ.isEmpty())
		{
			QTri qtri = badTriQ.remove();
			Triangle tri = qtri.tri;
			// Triangles are rewritten in place, so the same Triangle object may now hold different
			// corners; comparing them with the snapshot detects this.
			if (tri.v[0] != qtri.a || tri.v[1] != qtri.b || tri.v[2] != qtri.c)
				continue; // outdated triangle
			Point2d ctr = circumcenter(new Handle(tri, 0));
			// check new point c against segments
			boolean skip=false;
			// Linear scan over all constraints for each candidate. A circumcenter inside any
			// segment's diametral circle is dropped rather than inserted, and the segment is not
			// split.
			for (Edge edg : d_edges)
			{
				// Edge ids are 1-based, so one is subtracted to index d_verts.
				Point2d a = d_verts.get(edg.v1-1).pt; // TODO: change d_edges to not +1
				Point2d b = d_verts.get(edg.v2-1).pt;
				if (encroachSeg(a, b, ctr) == 1) {
					skip=true;
					break;
				}
			}
			if (skip) continue;
			// insert new point
			Vertex v = newVertex(ctr.x, ctr.y);
			Handle h1 = new Handle(tri, 0);
			Handle[] newtri = new Handle[2];
			Point2d p = v.pt;
			// h1 only receives the result here; the walk starts from a sampled triangle, not from
			// tri.
			int findResult = findTriangle2(p, h1);
			if (findResult == Mesh.INTRIANGLE) {
				// Circumcenters that land in dropped regions are not inserted.
				if (h1.tri.color == 0) continue;
				split(h1, v, newtri);
			} else if (findResult == Mesh.ONEDGE) {
				// On an edge, both triangles sharing it must be kept, since splitEdge rewrites
				// both.
				if (h1.tri.color == 0 || h1.getNeighborA().tri.color == 0) continue;
				splitEdge(h1, v, newtri);
				// splitEdge leaves h1 as (a,v,c); its C handle puts v at C, which the sweep below
				// expects.
				h1 = h1.getHandleC();
			} else
				continue;
			// swap neighbor edges to satisfy Delaunay
			Handle start=h1;
			// Sweep invariant: h1's C is the new vertex and AB is an edge of its star. A swap
			// keeps C on the new vertex and exposes a new opposite edge, so h1 is tested again.
			// Otherwise the loop steps to the next triangle around the vertex and stops when it
			// comes back to start.
			do {
				// check vertex opposite h1 as candidate for swapping
				// if opposite vertex is inside circumcircle of h1, then swap
				Vertex opp = h1.getNeighborA().getC();
				Point2d a = h1.getA().pt;
				Point2d b = h1.getB().pt;
				Point2d c = h1.getC().pt;
				// Constrained edges are never flipped here, even when they fail the circle test.
				if (!h1.isConstrained() && GeomTests.inCircle(a,b,c,opp.pt) > 0) {
					if (!swap(h1))
						return false;
				} else {
					// Only triangles left unflipped are re-checked; swapped ones come around again
					// as h1.
					checkQuality(badTriQ, h1);
					// move on to next triangle
					h1 = h1.getNeighborB().getHandleB();
					if (sameHandle(h1, start))
						break;
				}
				} while (true);
		}
		return true;
	}
	
	/**
	 * Computes the circumcenter as an offset from a. With d = b-a and e = c-a, the offset is
	 * (e.y|d|² - d.y|e|², d.x|e|² - e.x|d|²) scaled by 0.5/orient2d(b,c,a); that argument order is
	 * a cyclic shift of a,b,c, so its sign follows the triangle's orientation. If orient2d returns
	 * zero for collinear corners, the double division yields an infinite or NaN point rather than
	 * an exception.
	 */
	private Point2d circumcenter(Handle tri) {
		final Point2d a = tri.getA().pt;
		final Point2d b = tri.getB().pt;
		final Point2d c = tri.getC().pt;
		final double xdo = b.x - a.x;
		final double ydo = b.y - a.y;
		final double xao = c.x - a.x;
		final double yao = c.y - a.y;
		final double dodist = xdo * xdo + ydo * ydo;
		final double aodist = xao * xao + yao * yao;
		final double dadist = (b.x-c.x)*(b.x-c.x) + (b.y-c.y)*(b.y-c.y);
		final double denominator = 0.5 / GeomTests.orient2d(b,c,a);
		final double dx = (yao * dodist - ydo * aodist) * denominator;
		final double dy = (xdo * aodist - xao * dodist) * denominator;
		return new Point2d(a.x+dx, a.y+dy);
	}

	/**
	 * Result codes of the point-location walks. findTriangle positions its result handle so that
	 * ONVERTEX puts the vertex at A and ONEDGE puts the edge at AB.
	 */
	public final static int INTRIANGLE=1, ONEDGE=2, ONVERTEX=3, OUTSIDE=4;

	/**
	 * Triangulates and keeps regions by the even-odd rule. 
	 */
	public boolean triangulateEvenOdd(int options) {
		return triangulateEvenOdd(options, Mesh.DEF_MIN_ANGLE);
	}

	public boolean triangulateEvenOdd(int options, double minAngleDeg) {
		// Delegates to triangulate with a filter that drops every odd level.
		return triangulate(options, minAngleDeg, 
			new TriangulateFilter() {
				@Override
				public boolean filter(int level, Point2d p) {
					// Level 1 regions touch the exterior without crossing a constraint, and level
					// 2 regions lie across one constraint. For a closed boundary this keeps the
					// inside and drops the pockets between the boundary and the convex hull; a
					// region closed off by a second boundary inside it is level 3 and is dropped.
					if (level % 2 == 1) // odd levels are dropped
						return true;
					return false;
				}
			});
	}

	public boolean triangulateConvexHull(int options) {
		return triangulateConvexHull(options, Mesh.DEF_MIN_ANGLE);
	}

	public boolean triangulateConvexHull(int options, double minAngleDeg) {
		return triangulate(options, minAngleDeg, 
			new TriangulateFilter() {
				@Override
				public boolean filter(int level, Point2d p) {
					// Keeps every region. Only triangles touching the enclosing corners, which
					// have color 0 from the start, are left out, so the output covers the convex
					// hull of the points.
					return false;
				}
			});
	}

	/**
	 * Incrementally triangulate (Delaunay) point set, store in triangle list. 
	 */
	public boolean triangulate(int options, double minAngleDeg, TriangulateFilter filter) {
		// Needs at least three points; otherwise returns false before touching the mesh.
		if (d_verts.size()<3) return false;

		// Resets the angle threshold, the seeded random source and the mesh. init appends the
		// three enclosing corners, so each call to triangulate on the same Mesh adds three more
		// vertices to d_verts.
		minAngle = minAngleDeg;
		cosmin = Math.cos(minAngleDeg*Math.PI/180.0);
		cos2min = cosmin * cosmin;
		d_random = new Random(0);
		init();
		// s is the handle stored as the outside triangle's A neighbor, not a copy, so the
		// assignment in the loop moves that link to each newly located triangle;
		// findTriangle(Point2d) later starts its walk there.
		Handle s = d_outside.getNeighborA();
		Handle h1 = new Handle(d_tris.get(0), 0);
		Handle[] newtri = new Handle[2];
		// Input points have ids 1..n and the first enclosing corner has id n+1, which is size-2,
		// so the loop stops right after the last input point.
		for (Vertex v : d_verts) {
			// done when we reach the super-triangle vertices
			if (v.id == d_verts.size() - 2) break;
			Point2d p = v.pt;
			// INTRIANGLE splits the found triangle into three; ONEDGE splits the two triangles on
			// that edge into four. For ONVERTEX or OUTSIDE no split happens.
			int findResult = findTriangle2(p, h1);
			s.tri = h1.tri;  s.orient = h1.orient;
			if (findResult == Mesh.INTRIANGLE) {
				// After split, h1 still addresses the original triangle, now (a,b,v), so its C is
				// the new vertex.
				split(h1, v, newtri);
			}
			else if (findResult == Mesh.ONEDGE) {
				splitEdge(h1, v, newtri);
				// Rotates so that the new vertex is C, as the sweep below requires.
				h1 = h1.getHandleC();
			}
			// swap neighbor edges to satisfy Delaunay
			Handle start=h1;
			// Same star sweep as in refine. No constraint is marked at this stage, so every edge
			// failing the circle test is swapped and swap cannot refuse.
			do {
				// check vertex opposite h1 as candidate for swapping
				// if opposite vertex is inside circumcircle of h1, then swap
				Vertex opp = h1.getNeighborA().getC();
				Point2d a = h1.getA().pt;
				Point2d b = h1.getB().pt;
				Point2d c = h1.getC().pt;
				if (GeomTests.inCircle(a,b,c,opp.pt) > 0) {
					if (!swap(h1))
						return false;
				} else {
					// move on to next triangle
					h1 = h1.getNeighborB().getHandleB();
					if (sameHandle(h1, start))
						break;
				}
				} while (true);
		}
		
		// queue holds edges crossing the current constraint that still have to be removed;
		// newEdges collects the diagonals created by those swaps, which get a Delaunay pass
		// afterwards.
		LinkedList<Edge> queue = new LinkedList<Edge>();
		LinkedList<Edge> newEdges = new LinkedList<Edge>();
		// now do links in edge queue
		for (Edge e : d_edges)
		{
			// Each constraint is inserted by locating p1, which should give ONVERTEX with p1 at A,
			// then turning around p1 to the triangle whose wedge contains the direction toward p2.
			Point2d p1 = d_verts.get(e.v1-1).pt;
			Point2d p2 = d_verts.get(e.v2-1).pt;
			int findResult = findTriangle2(p1, h1);
			findResult = findEdgeStart(new Handle(h1), p2, h1);
			queue.clear();
			newEdges.clear();
			// ONEDGE means the direction toward p2 runs along AB or AC of the found triangle; the
			// edge is marked on both sides only if it actually ends at p2.
			if (findResult == Mesh.ONEDGE)
			{
				
				if (h1.getB().pt.equals(p2))
					markEdge(h1);
				else if (h1.getC().pt.equals(p2))
					markEdge(h1.getHandleC());
				// otherwise, the existing edge already conforms
				continue;
			}
			// place edges on queue to be swapped
			// single other edge in same plane cannot be conforming since otherwise this edge would already exist
			// (started with boundary edges)
			queue.offer(new Edge(h1.getB().id, h1.getC().id)); 
			// From here the walk keeps A on the positive side of line p1->p2 and B on the negative
			// side, so each step crosses one edge: BC when the new C is positive, AC when it is
			// negative. The walk ends at the triangle whose C lies on the line, expected to be p2.
			Handle tri = h1.getNeighborB();
			while (true)
			{
				double orient = GeomTests.orient2d(p1, p2, tri.getC().pt);
				// C left of the line: queue edge BC
				if (orient > 0)
				{
					queue.offer(new Edge(tri.getB().id, tri.getC().id)); 
					tri = tri.getNeighborB();
					continue;
				}
				// C right of the line: queue edge AC
				else if (orient < 0)
				{
					queue.offer(new Edge(tri.getA().id, tri.getC().id));
					tri = tri.getNeighborC();
					continue;
				}
				else if (orient == 0) // on line
				{
					// With assertions on, any collinear vertex other than p2 stops the run here.
					assert(tri.getC().pt.equals(p2));
					break;
				}
			}
			int count = 0;
			while (!queue.isEmpty())
			{
				count++;
				Edge edg = queue.remove(); 
				// findEdge returns a handle with A=v1 and B=v2, so the quadrilateral tested is
				// this triangle plus its A neighbor.
				Handle diag = findEdge(edg.v1, edg.v2);
				// A non-convex quadrilateral cannot be flipped yet; its edge goes to the back of
				// the queue and is tried again after other swaps have changed its surroundings.
				if (isConvex(diag))
				{
					// can already assess whether a, c, or d is inside ABC circle
					// could alternately test whether bc line crosses ad line
					if (!swap(diag)) 
						return false;
					// TODO: optimize -- don't need to use orient test -- 1 in, 2 out or vice versa means cross
					//  assuming point not on line?  Could guess based on whether b or c closest to a/d line
					// if ad still crosses bc
					int v1 = diag.getB().id;
					// After the swap diag is (a,d,c), so B and C give the new diagonal.
					int v2 = diag.getC().id;
					// If the new diagonal shares no endpoint with the constraint and still
					// properly crosses it (a strict sign change in both segment tests), it must be
					// removed as well and is queued again. Otherwise it is either the constraint
					// itself, which is marked, or a non-crossing edge, which goes to newEdges.
					if (v1 != e.v1 && v1 != e.v2 && v2 != e.v1 && v2 != e.v2) 
					{
						double ccw1 = GeomTests.orient2d(p1,p2,diag.getB().pt);
						double ccw2 = GeomTests.orient2d(p1,p2,diag.getC().pt);
						if (((ccw1 < 0) && (ccw2 > 0)) || ((ccw1 > 0) && (ccw2 < 0)))
						{
							ccw1 = GeomTests.orient2d(diag.getB().pt, diag.getC().pt, p1);
							ccw2 = GeomTests.orient2d(diag.getB().pt, diag.getC().pt, p2);
							if (((ccw1 < 0) && (ccw2 > 0)) || ((ccw1 > 0) && (ccw2 < 0)))
							{
								queue.offer(new Edge(v1, v2));
								continue;
							}
						}
					}
					// unless this is the original edge
					if ((v1 == e.v1 || v1 == e.v2) && (v2 == e.v1 || v2 == e.v2))
						markEdge(diag.getHandleB());
					else 
						newEdges.offer(new Edge(v1, v2));
				}
				else
					queue.offer(edg);
			}

			// finish with Delaunay swap pass on new edges intersected
			// ensure there is a new handle in proper orientation to continue flipping
			int numSwaps;
			// Repeats full passes over newEdges until one pass makes no swap. Each record is
			// updated to its new diagonal so later passes test it again, and a record whose edge
			// no longer exists is skipped.
			do
			{
				numSwaps=0;
				for (Edge edg : newEdges)
				{
					// may have swapped edge later. No need to check again.
					Handle abc = findEdge(edg.v1, edg.v2);
					if (abc == null) continue;
					Point2d a = abc.getA().pt;
					Point2d b = abc.getB().pt;
					Point2d c = abc.getC().pt;
					Point2d d = abc.getNeighborA().getC().pt;
					if (GeomTests.inCircle(a,b,c,d) > 0) // has violated Delaunay criterion
					{
						// A failing edge must be flippable; a non-convex quadrilateral, or a
						// constrained edge refused by swap, ends the whole triangulation with
						// false.
						if (!isConvex(abc))
							return false;
						if (!swap(abc))
							return false;
						edg.v1 = abc.getB().id;
						edg.v2 = abc.getC().id;
						numSwaps++;
					}
				}
			} while (numSwaps > 0);
		}
		int numRegions = classify(filter);
		assert(numRegions > 0);
		// Refinement needs the region colors, since checkQuality and refine pass over color-0
		// triangles.
		if ((options & OPTION_REFINE) == OPTION_REFINE)
			refine();
		if ((options & OPTION_COLOR_DISPLAY) == OPTION_COLOR_DISPLAY)
			colorTriangles();
		return true;
	}

	/**
	 * Checks whether the triangle abc and its A neighbor is convex. 
	 */
	boolean isConvex(Handle abc) {
		// With d the vertex across AB, the quadrilateral is convex when a and b lie strictly on
		// opposite sides of line cd in the orientation both tests require; only then does flipping
		// AB to CD give two valid triangles. A zero orientation (three collinear points) counts as
		// not convex.
		Point2d a = abc.getA().pt;
		Point2d b = abc.getB().pt;
		Point2d c = abc.getC().pt;
		Point2d d = abc.getNeighborA().getC().pt;
		double ccw1 = GeomTests.orient2d(c,d,b);
		double ccw2 = GeomTests.orient2d(d,c,a);
		if (ccw1 > 0 && ccw2 > 0)
			return true;
		return false;
	}

	/**
	 * Constraint flags are stored per triangle side, so both triangles sharing the edge are
	 * flagged.
	 */
	void markEdge(Handle abc) {
		abc.setConstrained(true);
		Handle opp = abc.getNeighborA();
		opp.setConstrained(true);
	}

	/**
	 * Locates v1 with a sampled walk, then turns around v1 through C neighbors, each of which
	 * keeps v1 at A, until B is v2. Returns a handle with A=v1 and B=v2, or null once the turn
	 * returns to its first B without meeting v2. Ids are 1-based.
	 */
	Handle findEdge(int v1, int v2) {
		Handle tri = new Handle(d_tris.get(0), 0);
		int result = findTriangle2(d_verts.get(v1-1).pt, tri);
		assert(result == ONVERTEX);
		int start = tri.getB().id;
		do 
		{
			if (tri.getB().id == v2)
				return tri;
			tri = tri.getNeighborC();			
		} while (tri.getB().id != start);
		return null;
	}

	/** given an edge start on a boundary (could be partial edge), find triangle with end on boundary */
	int findEdgeStart(Handle start, Point2d end, Handle result) {
		// ensure that end is on ray from start 
		Point2d a = start.getA().pt;
		// start has A at the start vertex. The first loop turns through C neighbors while C has
		// negative orientation against the line A->end; the second turns the other way through A
		// neighbors while B has positive orientation. The result has B on or below that line and C
		// on or above it, with both read as orientation signs. ONEDGE reports that AB or AC lies
		// on the line, INTRIANGLE that the direction passes strictly between them.
		Point2d b = start.getB().pt;
		Point2d c = start.getC().pt;
		double cOrient = GeomTests.orient2d(a,end, c);
		while (cOrient < 0)
		{
			start = start.getNeighborC();
			cOrient = GeomTests.orient2d(start.getA().pt, end, start.getC().pt);
		}
		double bOrient = GeomTests.orient2d(start.getA().pt,end,start.getB().pt);
		while (bOrient > 0)
		{
			start = start.getNeighborA().getHandleB();
			bOrient = GeomTests.orient2d(start.getA().pt,end,start.getB().pt);
		}
		result.tri = start.tri;
		result.orient = start.orient;
		cOrient = GeomTests.orient2d(start.getA().pt, end, start.getC().pt);
		if (cOrient == 0 || bOrient == 0)
			return Mesh.ONEDGE;
		return Mesh.INTRIANGLE;
	}
	
	// swap edge AB, where B is counterclockwise to A (i.e. to the left when facing inward)
	// Must change: B->C and C->D
	private boolean swap(Handle edge) {
		// Flips edge AB of a convex quadrilateral: edge (a,b,c) and its mate (b,a,d) become
		// (a,d,c) and (b,c,d), which share the new diagonal cd. A constrained AB is refused with
		// false, and nothing changes.
		if (edge.isConstrained())
			return false;
		Vertex a = edge.getA();
		Vertex b = edge.getB();
		Vertex c = edge.getC();
		Handle mate = edge.getNeighborA();
		Vertex d = mate.getC();
		// Only one vertex slot per triangle changes, so each triangle's neighbor and flag slots
		// now label different edges. The bonds below reattach the two outer edges that moved and
		// join the two halves of the new diagonal.
		edge.setB(d);
		mate.setB(c);
		bond(mate.getNeighborB(), edge);
		bond(edge.getNeighborB(), mate);
		bond(edge.getHandleB(), mate.getHandleB());
		// mate's B slot used to hold the flag of outer edge a-d, which now sits at edge's AB, so
		// the flag moves there and is cleared from the diagonal. Likewise edge's B slot held the
		// flag of outer edge b-c, which is now mate's AB.
		if (mate.getHandleB().isConstrained())
		{
			markEdge(edge);
			mate.getHandleB().setConstrained(false);
		}
		if (edge.getHandleB().isConstrained())
		{
			markEdge(mate);
			edge.getHandleB().setConstrained(false);
		}
		return true;
	}

	/**
	 * Colors triangles by level: level 1 needs no constraint crossing from the exterior, and each
	 * further level crosses one more constrained side. Two stacks alternate: work holds the
	 * current level's seeds, and neighbors collects the seeds for the next level; they trade
	 * places when work empties. E.g. when the level-2 triangles seed no further level, the loop
	 * exits with level 3, and with level-1 triangles present 3 is returned.
	 */
	private int classify(TriangulateFilter filter) {
		initAndMarkBoundary();
		Stack<Triangle> stack1 = new Stack<Triangle>();
		Stack<Triangle> stack2 = new Stack<Triangle>();
		// TODO: use arrays rather than stacks for performance?
		Stack<Triangle> neighbors = stack1;
		boolean trisOnLevel1 = markLevel1Tris(filter, neighbors);
		Stack<Triangle> work = neighbors;
		neighbors = stack2;
		// assign color to each level
		int level = 2;
		Triangle tri;
		while (!work.isEmpty()) {
			tri = work.pop();
			// color -1 means not yet inspected
			if (tri.color == -1) {
				markTriangle(tri, (short)level, neighbors, filter);
			}
			if (work.isEmpty()) {
				level++;
				Stack<Triangle> tmp = work;
				work = neighbors;
				neighbors = tmp;
			}
		}
		int numLevels = level;
		if (!trisOnLevel1) numLevels--;
		return numLevels;
	}

	/**
	 * Marks triangles touching a super-triangle vertex with color 0,
	 * all others with -1 (not yet classified).
	 */
	private void initAndMarkBoundary() {
		for (Triangle tri : d_tris) {
			if (tri.v[0].id != d_infV1.id && tri.v[0].id != d_infV2.id && tri.v[0].id != d_infV3.id &&
				tri.v[1].id != d_infV1.id && tri.v[1].id != d_infV2.id && tri.v[1].id != d_infV3.id &&
				tri.v[2].id != d_infV1.id && tri.v[2].id != d_infV2.id && tri.v[2].id != d_infV3.id)
				tri.color = -1;
			else
				tri.color = 0;
		}
	}

	/**
	 * For each exterior (color-0) triangle, an unclassified neighbor across a constrained side is
	 * pushed as a level-2 seed, while one across a free side is flooded as level 1 at once.
	 * Returns whether any level-1 flood ran.
	 */
	private boolean markLevel1Tris(TriangulateFilter filter, Stack<Triangle> neighbors) {
		boolean trisOnLevel1 = false;
		for (Triangle tri : d_tris) {
			if (tri.color != 0) 
				continue;
			for (int m=0; m < 3; m++)
				if (tri.tri[m].tri.color == -1 && tri.fixed[m])
					neighbors.add(tri.tri[m].tri);
				else if (tri.tri[m].tri.color == -1 && !tri.fixed[m]) {
					trisOnLevel1 = true;
					markTriangle(tri.tri[m].tri, (short)1, neighbors, filter);
				}
		}
		return trisOnLevel1;
	}

	/**
	 * Finds centroid of a triangle; passed to the filter when classifying spans.
	 */
	private static Point2d centroid(Point2d p1, Point2d p2, Point2d p3) {
		return new Point2d((p1.x+p2.x+p3.x)/3.0, (p1.y+p2.y+p3.y)/3.0);
	}
	
	/**
	 * Floods one region. The filter is asked once, with the seed's level and centroid, and its
	 * answer applies to every triangle reached through unconstrained sides. Unclassified triangles
	 * across constrained sides go to neighbors as seeds for the next level. A triangle may be
	 * pushed twice before it is colored; the second pop only repeats the same color, and classify
	 * skips seeds that are already colored.
	 */
	private void markTriangle(Triangle t, short color, Stack<Triangle> neighbors, TriangulateFilter filter) {
		assert(t.color == -1);
		// set color to 0 if this is a negative/dropped span
		boolean shouldFilter = filter.filter((int)color, t.centroid());
		// A dropped region gets color 0 and is left out of the output like the exterior; its
		// triangles across constrained sides still become next-level seeds.
		if (shouldFilter)
			color = 0;
		Stack<Triangle> stack = new Stack<Triangle>();
		stack.push(t);
		while (!stack.isEmpty()) {
			Triangle tri = stack.pop();
			tri.color = color;
			for (int m=0; m < 3; m++)
				if (tri.fixed[m] && tri.tri[m].tri.color == -1)
					neighbors.push(tri.tri[m].tri);
				else if (!tri.fixed[m] && tri.tri[m].tri.color == -1)
					stack.push(tri.tri[m].tri);
		}
	}

	/**
	 * Greedy four-coloring for display. A depth-first traversal from the outside triangle gives
	 * each popped triangle the lowest color not used by its three neighbors' current colors and
	 * pushes neighbors still uncolored; a triangle pushed more than once is recolored on each pop.
	 * color2 is separate from the region color.
	 */
	private void colorTriangles() {
		Stack<Handle> stack = new Stack<Handle>();
		stack.push(d_outside);
		while (!stack.isEmpty()) {
			Handle tri = stack.pop();
			int colorA = tri.getNeighborA().tri.color2;
			int colorB = tri.getNeighborB().tri.color2;
			int colorC = tri.getNeighborC().tri.color2;
			
			tri.tri.color2 = chooseColor(colorA, colorB, colorC);
			// if neighbor not colored yet, push
			if (colorA == -1)
				stack.push(tri.getNeighborA());
			if (colorB == -1)
				stack.push(tri.getNeighborB());
			if (colorC == -1)
				stack.push(tri.getNeighborC());
		}
	}

	/**
	 * Returns the lowest of 0..3 that is absent from the three inputs; -1 inputs (uncolored) block
	 * nothing. Three inputs can take at most three colors, so one of 0..3 is always free and the
	 * final return is not reached. E.g. (0, 2, -1) gives 1.
	 */
	private int chooseColor(int a, int b, int c) {
		boolean used0=false, 
		used1=false, 
		used2=false, 
		used3=false;
		if (a==0 || b==0 || c==0) used0=true;
		if (a==1 || b==1 || c==1) used1=true;
		if (a==2 || b==2 || c==2) used2=true;
		if (a==3 || b==3 || c==3) used3=true;
		if (!used0) return 0;
		if (!used1) return 1;
		if (!used2) return 2;
		if (!used3) return 3;
		return -1;
	}
	
	/**
	 * Builds the enclosing triangle from the bounding box of all vertices, scaled by the larger
	 * extent w so that every point lies well inside. E.g. for (0,0),(1,0),(1,1), w is 1 and the
	 * corners are (-50,-40), (51,-40) and (0.5,61), in counterclockwise order. The corners are
	 * appended to d_verts, and the outside triangle is bonded to each edge.
	 */
	private void init() {
		d_resultTriIxMap = null;
		d_tris.clear();
		double xmin=Double.MAX_VALUE;
		double xmax=-Double.MAX_VALUE;
		double ymin=Double.MAX_VALUE;
		double ymax=-Double.MAX_VALUE;
		for (Vertex v : d_verts) {
			xmin = Math.min(xmin, v.pt.x);
			xmax = Math.max(xmax, v.pt.x);
			ymin = Math.min(ymin, v.pt.y);
			ymax = Math.max(ymax, v.pt.y);
		}			
		double w = Math.max(xmax-xmin, ymax-ymin);
		Vertex v1 = d_infV1 = newVertex(xmin-50.0*w, ymin-40.0*w);
		Vertex v2 = d_infV2 = newVertex(xmax+50.0*w, ymin-40.0*w);
		Vertex v3 = d_infV3 = newVertex(xmin+0.5*w, ymax+60.0*w);
		// Reverse order makes the outside triangle's edges run opposite to the enclosing
		// triangle's, as bond requires.
		Triangle out = new Triangle(v1, v3, v2);
		d_outside = new Handle(out, 0);
		Handle tri = newTriangle(v1, v2, v3);
		bond(tri, d_outside.getHandleC());
		bond(tri.getHandleB(), d_outside.getHandleB());
		bond(tri.getHandleC(), d_outside);
	}

	/**
	 * Links two handles whose AB edges are the same segment in opposite directions by storing a
	 * copy of each in the other's neighbor slot; the assertions check that pairing.
	 */
	private void bond(Handle t1, Handle t2) {
		assert(t1.getA() == t2.getB());
		assert(t2.getA() == t1.getB());
		t1.setNeighborA(t2);
		t2.setNeighborA(t1);
	}

	/**
	 * Splits triangle (a,b,c) around an interior vertex v into (a,b,v), which reuses tri, plus new
	 * (b,c,v) and (c,a,v); the new triangles inherit the region color. The constraint flags of
	 * outer edges bc and ca move to the AB sides of the new triangles, and the inner edges from v
	 * start unconstrained. newtri receives the two new handles.
	 */
	private void split(Handle tri, Vertex v, Handle[] newtri) {
		Vertex a = tri.getA();
		Vertex b = tri.getB();
		Vertex c = tri.getC();
		tri.setC(v);
		Handle t2 = newTriangle(b, c, v);
		Handle t3 = newTriangle(c, a, v);
		t2.tri.color = tri.tri.color;
		t3.tri.color = tri.tri.color;
		bond(t2, tri.getNeighborB());
		bond(t3, tri.getNeighborC());
		bond(t2.getHandleB(), t3.getHandleC());
		bond(t3.getHandleB(), tri.getHandleC());
		bond(tri.getHandleB(), t2.getHandleC());
		t2.setConstrained(tri.getHandleB().isConstrained());
		t3.setConstrained(tri.getHandleC().isConstrained());
		tri.getHandleB().setConstrained(false);
		tri.getHandleC().setConstrained(false);
		newtri[0] = t2;
		newtri[1] = t3;
	}

	/**
	 * Splits edge AB, with v on it, and the two triangles sharing it into four: tri (a,b,c)
	 * becomes (a,v,c), its mate (b,a,d) becomes (v,a,d), and new (b,c,v) and (d,b,v) fill the b
	 * side. As in split, the flags of the outer edges move with those edges, and the a-v half
	 * keeps AB's flag in tri and mate because those slots still label it.
	 */
	private void splitEdge(Handle tri, Vertex v, Handle[] newtri) {
		Vertex a = tri.getA();
		Vertex b = tri.getB();
		Vertex c = tri.getC();
		Handle mate = tri.getNeighborA();
		Vertex d = mate.getC();
		tri.setB(v);
		mate.setA(v);
		Handle t2 = newTriangle(b, c, v);
		Handle t3 = newTriangle(d, b, v);
		t2.tri.color = tri.tri.color;
		t3.tri.color = tri.tri.color;
		bond(t2, tri.getNeighborB());
		bond(t3, mate.getNeighborC());
		bond(mate.getHandleC(), t3.getHandleC());
		bond(tri.getHandleB(), t2.getHandleB());
		bond(t2.getHandleC(), t3.getHandleB());
		t2.setConstrained(tri.getHandleB().isConstrained());
		t3.setConstrained(mate.getHandleC().isConstrained());
		tri.getHandleB().setConstrained(false);
		mate.getHandleC().setConstrained(false);
		newtri[0] = t2;
		newtri[1] = t3;
	}

	/**
	 * Linear scan returning the first triangle for which p has positive orientation against all
	 * three edges, which for counterclockwise triangles means strictly inside; a point on an edge
	 * or vertex, or outside every triangle, gives null.
	 */
	public Triangle findTriangleSlow(Point2d p) {
		for (Triangle t : d_tris) {
			Point2d a = t.v[0].pt;
			Point2d b = t.v[1].pt;
			Point2d c = t.v[2].pt;
			if (GeomTests.orient2d(a, b, p) > 0.0 &&
					GeomTests.orient2d(b, c, p) > 0.0 &&
					GeomTests.orient2d(c, a, p) > 0.0) {
				return t;
			}
		}
		return null;
	}

	/**
	 * Returns the output triangle containing the point.
	 * @return Returns the 0-based index of the triangle, or -1 if does not exist.
	 */
	public int findOutputTriangle(double x, double y) {
		// Locates the point with the unsampled walk, then maps the triangle id through the output
		// index map; color-0 triangles have no entry and give -1. The index matches the triangle's
		// position in getOutput's triangle array, because both follow the same map order.
		Triangle t = findTriangle(new Point2d(x,y));
		if (t == null) 
			return -1;
		updateOutputTris();
		Integer ix = d_resultTriIxMap.get(t.id);
		return ((ix == null) ? -1 : ix.intValue());
	}
	
	/**
	 * Finds the triangle containing the point. 
	 */
	public Triangle findTriangle(Point2d p) {
		// The walk starts from the triangle linked as the outside triangle's A neighbor, which
		// triangulate keeps pointing at the last located triangle.
		if (d_tris.isEmpty())
			return null;
		Handle find = new Handle(d_tris.get(0),0); 
		findTriangle(p, d_outside.getNeighborA(), find); 
		return find.tri; 
	}
		
	/**
	 * Chooses a walk start by sampling SAMPLES random triangles and keeping the one whose first
	 * vertex is nearest p, then walks from it. SAMPLES is raised to the cube root of the triangle
	 * count, e.g. 10 for 1000 triangles, since 10*10*10 is not below 1000. A start whose A or B
	 * equals p returns ONVERTEX at once with that vertex at A; a match at C is left for the walk
	 * to find.
	 */
	public int findTriangle2(Point2d p, Handle result) {
		// introduce randomized sampling for an improved starting point
		// estimated by setting N = cube root of the triangle count
		// sampling adds an O(N) = O(n^1/3) component to the running time,
		// while the walking algorithm adds O((n/N)^1/2) = O(n^1/3) 
		// for O(n^1/3) overall
		while (SAMPLES*SAMPLES*SAMPLES < d_tris.size())
			SAMPLES++;
		double minDist = Double.MAX_VALUE;
		int best=0;
		for (int i=0; i<SAMPLES; i++)
		{
			// nextDouble is below 1, so the product truncates to an index below the size.
			int idx = (int)(d_random.nextDouble()*d_tris.size()); // must be 0 <=idx < size, but cast should be adequate
			Point2d test = d_tris.get(idx).v[0].pt;
			double dist = test.distance(p);
			if (dist < minDist) {
				minDist = dist;
				best = idx;
			}
		}
		Handle start = new Handle(d_tris.get(best), 0);
		if (start.getA().pt.equals(p))
		{
			result.tri = start.tri;
			result.orient = start.orient;
			return Mesh.ONVERTEX;
		}
		if (start.getB().pt.equals(p))
		{
			start = start.getHandleB();
			result.tri = start.tri;
			result.orient = start.orient;
			return Mesh.ONVERTEX;
		}
		Handle find = new Handle(d_tris.get(0),0);
		int hit = findTriangle(p, new Handle(d_tris.get(best), 0), result);
		return hit;
	}
	
	/**
	 * Walks from start towards p and stores the triangle reached in result.
	 * @return INTRIANGLE, ONEDGE, ONVERTEX or OUTSIDE
	 */
	public int findTriangle(Point2d p, Handle start, Handle result) {
		// Walks from start toward p, testing only the B and C edges of each triangle, because p
		// lies on the inner side of, or on, the AB edge of the triangle just entered. Stores the
		// final handle in result and returns the case; result is not assigned when the walk
		// reaches the outside triangle.
		Handle tri = start;
		// due to swaps, start may not be sorted clockwise relative to d_infV1, ensure sorted.
		// if Z < 0, points are clockwise, as needed
		if (GeomTests.orient2d(tri.getA().pt, tri.getB().pt, p) < 0.0)
			tri = tri.getNeighborA();

		do {
			Point2d a = tri.getA().pt;
			Point2d b = tri.getB().pt;
			Point2d c = tri.getC().pt;
			// return point if C is same as p
			if (c.x == p.x && c.y == p.y)
			{
				tri = tri.getHandleC();
				result.tri = tri.tri;
				result.orient = tri.orient;
				return Mesh.ONVERTEX;
			}
			boolean moveToC;

			// A positive orientB means p is beyond edge BC, and a positive orientC means it is
			// beyond CA; the B neighbor lies across BC and the C neighbor across CA.
			double orientB = GeomTests.orient2d(c, b, p);
			double orientC = GeomTests.orient2d(a, c, p);
			if (orientB > 0.0) 
			{
				if (orientC > 0.0)
				{
					// c->p and b->a must also be opposite directions or p is outside.
					// if same direction, point is "behind"
					// generates a degenerate case when finding nodes inside the super-triangle
					double dot = (c.x-p.x)*(b.x-a.x)+(c.y-p.y)*(b.y-a.y);
					moveToC = (dot > 0.0);
				}
				else
					moveToC = false;
			}
			else if (orientC > 0.0)
				moveToC = true;
			else if (orientB == 0.0)
			{
				// p is on shared edge of a neighboring triangle
				tri = tri.getHandleB(); 
				result.tri = tri.tri;
				result.orient = tri.orient;
				return Mesh.ONEDGE;
			}
			else if (orientC == 0.0)
			{
				// p is on shared edge of a neighboring triangle
				tri = tri.getHandleC(); 
				result.tri = tri.tri; 
				result.orient = tri.orient;
				return Mesh.ONEDGE;
			}
			else
				// p is inside tri
			{
				result.tri = tri.tri;
				result.orient = tri.orient;
				return Mesh.INTRIANGLE;
			}
			if (moveToC)
				tri = tri.getNeighborC();
			else
				tri = tri.getNeighborB();
		} while (tri.tri != d_outside.tri);

		return Mesh.OUTSIDE;
	}

	/**
	 * Maps the ids of output (non-zero color) triangles to 0-based output indices.
	 */
	private void updateOutputTris() {
		// if already done, no need to do again
		if (d_resultTriIxMap != null)
			return;
		// Output indices follow d_tris order because ids grow with position: e.g. if only
		// triangles 3 and 5 have nonzero color, they map to 0 and 1. Every nonzero level counts,
		// not only color 1.
		d_resultTriIxMap = new TreeMap<Integer,Integer>();
		for (Triangle tri : d_tris) {
			if (tri.color != 0) {
				d_resultTriIxMap.put(tri.id, d_resultTriIxMap.size());
			}
		}
	}
	
	/**
	 * Creates a copy of output triangulation data suitable for external use.
	 */
	public TriangulatorInfo getOutput() {
		// Keeps only the vertices used by output triangles and renumbers them from 0 in ascending
		// id order, so enclosing corners and unused points drop out. The points array holds the
		// vertices' own Point2d objects, and the triangle array has three indices per triangle in
		// the order of the output index map.
		TriangulatorInfo ti = new TriangulatorInfo();
		updateOutputTris();
		TreeSet<Integer> usedPointIds = new TreeSet<Integer>();
		for (Integer id : d_resultTriIxMap.keySet())
		{
			// id-1 converts the 1-based triangle id to its position in d_tris.
			Triangle tri = d_tris.get(id-1);
			usedPointIds.add(tri.v[0].id);
			usedPointIds.add(tri.v[1].id);
			usedPointIds.add(tri.v[2].id);
		}
		ti.points = new Point2d[usedPointIds.size()];
		HashMap<Integer, Integer> idIxMap = new HashMap<Integer, Integer>(usedPointIds.size());
		for (Integer pointid : usedPointIds)
		{
			int newix = idIxMap.size(); // new index is size before add
			idIxMap.put(pointid, Integer.valueOf(newix));
			ti.points[newix] = d_verts.get(pointid-1).pt;
		}
		ti.triangles = new int[d_resultTriIxMap.size()*3];
		int ix=0;
		for (Integer id : d_resultTriIxMap.keySet()) {
			Triangle tri = d_tris.get(id.intValue()-1);
			ti.triangles[ix++] = idIxMap.get(tri.v[0].id).intValue();
			ti.triangles[ix++] = idIxMap.get(tri.v[1].id).intValue();
			ti.triangles[ix++] = idIxMap.get(tri.v[2].id).intValue();
		}
		return ti;
	}
	
	/**
	 * Runs the oldTest scenario on a fresh mesh, which also writes triangle.data.
	 */
	public static void main(String[] args) {
		System.out.println("Mesh...");
		
		Mesh m = new Mesh();
		m.oldTest();
	}
	
	/**
	 * Writes triangle.data in the working directory: the vertex count and one "x, y" line per
	 * vertex, enclosing corners included, then the count of triangles with color exactly 1 and one
	 * line for each holding its 0-based vertex indices and display color. Triangles at other kept
	 * levels are not written. I/O errors are printed, not thrown.
	 */
	public void writeMesh() {
		// count output triangles
		int tricount = 0;
		for (Triangle tri : d_tris) {
			if (tri.color == 1)
				tricount++;
		}

		try {
			PrintWriter out = new PrintWriter(new BufferedWriter(new FileWriter("triangle.data")));
			
			// write vertices
			out.println(d_verts.size());
			for (Vertex v : d_verts)
				out.println(""+v.pt.x+", "+v.pt.y);

			// write triangle indices
			out.println(tricount);
			for (Triangle tri : d_tris) {
				if (tri.color == 1)
					out.println(""+(tri.v[0].id-1)+" "+(tri.v[1].id-1)+" "+(tri.v[2].id-1)+" "+tri.color2);
			}
			out.close();
			
		}
		catch (IOException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Tests each side of each triangle against the vertex across it, passing over the outside
	 * triangle and constrained sides, and prints each violation with two vertex ids. Each shared
	 * side is seen from both of its triangles, so a violation can be counted twice, and each
	 * constrained side is counted twice, hence fixed/2. Returns true when no violation is found.
	 */
	public boolean checkDelaunay() {
		int count=0;
		int fixed=0;
		for (Triangle tri : d_tris) {
			Handle h = new Handle(tri, 0);
			Point2d a = h.getA().pt;
			Point2d b = h.getB().pt;
			Point2d c = h.getC().pt;
			Handle nbr = h.getNeighborA();
			if (nbr.isConstrained())
				fixed++;
			if (nbr.tri != d_outside.tri && !nbr.isConstrained()) {
				Point2d d = nbr.getC().pt;
				if (GeomTests.inCircle(a,b,c,d) > 0) {
					count++;
					System.out.println("non D: "+h.getA().id+" "+h.getB().id);
					System.out.println(GeomTests.inCircle(a,b,c,d));
				}
			}
			nbr = h.getNeighborB();
			if (nbr.isConstrained())
				fixed++;
			if (nbr.tri != d_outside.tri && !nbr.isConstrained()) {
				Point2d d = nbr.getC().pt;
				if (GeomTests.inCircle(a,b,c,d) > 0) {
					count++;
					System.out.println("non D: "+h.getB().id+" "+h.getC().id);
					System.out.println(GeomTests.inCircle(a,b,c,d));
				}
			}
			nbr = h.getNeighborC();
			if (nbr.isConstrained())
				fixed++;
			if (nbr.tri != d_outside.tri && !nbr.isConstrained()) {
				Point2d d = nbr.getC().pt;
				if (GeomTests.inCircle(a,b,c,d) > 0) {
					count++;
					System.out.println("non D: "+h.getC().id+" "+h.getA().id);
					System.out.println(GeomTests.inCircle(a,b,c,d));
				}
			}
		}
		if (count > 0)
			System.out.println("non-Delaunay: "+count);
		System.out.println("Constraints: "+(fixed/2));
		if (count == 0)
			return true;
		return false;
	}
	
	// =================== //
	// ====== TESTS ====== //
	// =================== //
	@Test
	public void testHandle() {
		// Orientations 1 and 2 rotate the vertex roles; orient 1 reads v1, v2, v0 as A, B, C.
		Vertex v0 = new Vertex(0,0);
		Vertex v1 = new Vertex(1,0);
		Vertex v2 = new Vertex(1,1);
		Triangle tri = new Triangle(v0, v1, v2);
		Handle h = new Handle(tri, 1);
		assertEquals(v1, h.getA());
		assertEquals(v2, h.getB());
		assertEquals(v0, h.getC());
		h = new Handle(tri, 2);
		assertEquals(v2, h.getA());
		assertEquals(v0, h.getB());
		assertEquals(v1, h.getC());
	}

	@Test
	public void testInit() {
		// Checks that the enclosing corners are counterclockwise and that the enclosing triangle
		// and the outside triangle are bonded in both directions.
		Point2d v0 = new Point2d(0,0);
		Point2d v1 = new Point2d(1,0);
		Point2d v2 = new Point2d(1,1);
		Vector<Point2d> pts = new Vector<Point2d>();
		pts.add(v0); pts.add(v1); pts.add(v2);
		Mesh m = new Mesh();
		m.addPoints(pts);
		m.init();
		assertTrue(GeomTests.orient2d(m.d_infV1.pt, m.d_infV2.pt, m.d_infV3.pt) > 0.0);
		Handle supertri = m.d_outside.getNeighborA();
		assertTrue(sameHandle(m.d_outside, supertri.getNeighborA()));		
	}

	@Test
	public void testBond() {
		// Square cut along diagonal v1-v3: orient 2 gives t1's edge v3->v1 and t2's edge v1->v3,
		// the opposite-direction pair that bond requires; after bonding, each is in the other's
		// slot 2.
		Vertex v1 = new Vertex(0,0);
		Vertex v2 = new Vertex(1,0);
		Vertex v3 = new Vertex(1,1);
		Vertex v4 = new Vertex(0,1);
		Triangle t1 = new Triangle(v1, v2, v3);
		Triangle t2 = new Triangle(v3, v4, v1);
		Handle h13 = new Handle(t1, 2);
		Handle h21 = new Handle(t2, 2);
		bond(h13, h21);
		assertTrue(sameHandle(h13, t2.tri[2]));
		assertTrue(sameHandle(h21, t1.tri[2]));
		assertTrue(sameHandle(h13, h13.getNeighborA().getNeighborA()));
		assertTrue(sameHandle(h21, h21.getNeighborA().getNeighborA()));
	}

	@Test
	public void testSplit1() {
		// Splits the enclosing triangle, reached as the outside triangle's C neighbor with A at
		// the first corner, at (0.5,0.5), then checks every vertex order and every bond in both
		// directions.
		Point2d v0 = new Point2d(0,0);
		Point2d v1 = new Point2d(1,0);
		Point2d v2 = new Point2d(1,1);
		Vector<Point2d> pts = new Vector<Point2d>();
		pts.add(v0); pts.add(v1); pts.add(v2);
		addPoints(pts); // VALUE *NOT* 0-based
		init();
		Handle t = d_outside.getNeighborC(); 
		Vertex v3 = newVertex(0.5, 0.5);
		Handle newtri[] = new Handle[2];
		split(t, v3, newtri);
		Vertex a = d_infV1;
		Vertex b = d_infV2;
		Vertex c = d_infV3;
		assertTrue(hasVerts(t, a, b, v3));
		assertTrue(hasVerts(newtri[0], b, c, v3));
		assertTrue(hasVerts(newtri[1], c, a, v3));
		assertTrue(sameHandle(d_outside.getHandleC(), t.getNeighborA()));
		assertTrue(sameHandle(d_outside.getNeighborC(), t));
		assertTrue(sameHandle(d_outside.getHandleB(), newtri[0].getNeighborA()));
		assertTrue(sameHandle(d_outside.getNeighborB(), newtri[0]));
		assertTrue(sameHandle(d_outside, newtri[1].getNeighborA()));
		assertTrue(sameHandle(d_outside.getNeighborA(), newtri[1]));
		assertTrue(sameHandle(t.getHandleB(), newtri[0].getNeighborC()));
		assertTrue(sameHandle(t.getNeighborB(), newtri[0].getHandleC()));
		assertTrue(sameHandle(t.getHandleC(), newtri[1].getNeighborB()));
		assertTrue(sameHandle(t.getNeighborC(), newtri[1].getHandleB()));
		assertTrue(sameHandle(newtri[0].getHandleB(), newtri[1].getNeighborC()));
		assertTrue(sameHandle(newtri[0].getNeighborB(), newtri[1].getHandleC()));
	}

	@Test
	public void testSplit2() {
		// Places v4 0.5% of the way from v3 toward the second corner, on the edge b-v3 shared by
		// the split triangle and its first child, then checks splitEdge's four triangles and their
		// bonds.
		Point2d v0 = new Point2d(0,0);
		Point2d v1 = new Point2d(1,0);
		Point2d v2 = new Point2d(1,1);
		Vector<Point2d> pts = new Vector<Point2d>();
		pts.add(v0); pts.add(v1); pts.add(v2);
		addPoints(pts); // VALUE *NOT* 0-based
		init();
		Handle t = d_outside.getNeighborC(); 
		Vertex v3 = newVertex(0.5, 0.5);
		Handle newtri[] = new Handle[2];
		split(t, v3, newtri);
		Vertex a = d_infV1;
		Vertex b = d_infV2;
		Vertex c = d_infV3;
		
		Handle t2 = newtri[0];
		Handle t3 = newtri[1];
		
		// select a point that falls on edge original tri.t->tri.tri[0], use to split
		Point2d dir = new Point2d();
		dir.sub(b.pt, v3.pt); 
		dir.scale(.005);
		Point2d p4 = new Point2d();
		p4.add(v3.pt,dir);

		double o2d = GeomTests.orient2d(b.pt, v3.pt, p4);
		assertEquals(0.0, o2d, 1e-12);

		Vertex v4 = newVertex(p4.x, p4.y);
		t = t.getHandleB();
		Handle mate = t.getNeighborA();
		splitEdge(t, v4, newtri);
		
		assertTrue(sameHandle(mate, t2.getHandleC()));
		assertTrue(hasVerts(t, b, v4, a));
		assertTrue(hasVerts(mate, v4, b, c));
		assertTrue(hasVerts(newtri[0], v3, a, v4));
		assertTrue(hasVerts(newtri[1], c, v3, v4));
		assertTrue(sameHandle(newtri[0].getHandleB(), t.getNeighborB()));
		assertTrue(sameHandle(newtri[0].getNeighborB(), t.getHandleB()));
		assertTrue(sameHandle(newtri[0], t3.getNeighborB()));
		assertTrue(sameHandle(newtri[0].getNeighborA(), t3.getHandleB()));
		assertTrue(sameHandle(newtri[1], t3.getNeighborC()));
		assertTrue(sameHandle(newtri[1].getNeighborA(), t3.getHandleC()));
		assertTrue(sameHandle(newtri[1].getHandleC(), mate.getNeighborC()));
		assertTrue(sameHandle(newtri[1].getNeighborC(), mate.getHandleC()));
		assertTrue(sameHandle(newtri[0].getHandleC(), newtri[1].getNeighborB()));
		assertTrue(sameHandle(newtri[0].getNeighborC(), newtri[1].getHandleB()));
	}

	@Test
	public void testFind() {
		// Tracks which triangle id contains (0.6,0.6) as the enclosing triangle (id 1) is split
		// and then edge-split; ids grow in creation order.
		Point2d v0 = new Point2d(0,0);
		Point2d v1 = new Point2d(1,0);
		Point2d v2 = new Point2d(1,1);
		Vector<Point2d> pts = new Vector<Point2d>();
		pts.add(v0); pts.add(v1); pts.add(v2);
		addPoints(pts);
		init();
		Point2d p = new Point2d(0.6, 0.6);
		Triangle tri = findTriangle(p);
		assertEquals(1, tri.id); // tri 0 is outside triangle
		Handle t = d_outside.getNeighborC(); 
		Vertex v3 = newVertex(0.5, 0.5);
		Handle newtri[] = new Handle[2];
		split(t, v3, newtri);
		Vertex a = d_infV1;
		Vertex b = d_infV2;
		Vertex c = d_infV3;
		
		Handle t2 = newtri[0];
		Handle t3 = newtri[1];
		
		tri = findTriangle(p);
		assertEquals(2, tri.id); // id 2 is first original
		
		// select a point that falls on edge original tri.t->tri.tri[0], use to split
		Point2d dir = new Point2d();
		dir.sub(b.pt, v3.pt); 
		dir.scale(.005);
		Point2d p4 = new Point2d();
		p4.add(v3.pt,dir);

		double o2d = GeomTests.orient2d(b.pt, v3.pt, p4);
		assertEquals(0.0, o2d, 1e-12);

		Vertex v4 = newVertex(p4.x, p4.y);
		t = t.getHandleB(); // t is Ibc1 (original (I)nitial triangle) --> bc (swapped)
		Handle mate = t.getNeighborA();
		splitEdge(t, v4, newtri);
		
		tri = findTriangle(p);
		assertEquals(5, tri.id); // id 5 is last original
		
		Handle result = new Handle(d_tris.get(0), 0);
		int res = findTriangle(p, d_outside.getNeighborA(), result);
		assertEquals(Mesh.INTRIANGLE, res); 
		assertEquals(5, result.tri.id); // id 5 is last original
		
		p = new Point2d(0.4, 0.6);
		tri = findTriangle(p);
		assertEquals(3, tri.id); // tri 3 is first child of Ibc2
		
		res = findTriangle(p, d_outside.getNeighborA(), result);
		assertEquals(Mesh.INTRIANGLE, res);
		assertEquals(3, result.tri.id); // tri 3 is first child of Ibc2
	}

	@Test
	public void testTriangulate() {
		// Five unconstrained points with display coloring; the mesh is written to triangle.data
		// for inspection, and nothing is asserted.
		Point2d v0 = new Point2d(0,0);
		Point2d v1 = new Point2d(1,0);
		Point2d v2 = new Point2d(1,1);
		Point2d v3 = new Point2d(0.5, 0.5);
		Point2d v4 = new Point2d(0.7525, 0.2975);
		Vector<Point2d> pts = new Vector<Point2d>();
		pts.add(v0); pts.add(v1); pts.add(v2);
		pts.add(v3); pts.add(v4); 
		addPoints(pts); // VALUE *NOT* 0-based
		triangulateEvenOdd(OPTION_COLOR_DISPLAY);				
		writeMesh();
	}
				
	
	@Test
	public void testBadTriangulation() {
		// A thin rectangle, 0.2 wide and 1 tall, with its four sides as constraints; the test only
		// checks that triangulation completes and writes the mesh.
		Point2d v0 = new Point2d(17.600000381469727, 8.600000381469727);
		Point2d v1 = new Point2d(17.600000381469727, 9.600000381469727);
		Point2d v2 = new Point2d(17.799999237060547, 9.600000381469727);
		Point2d v3 = new Point2d(17.799999237060547, 8.600000381469727);
		Vector<Point2d> pts = new Vector<Point2d>();
		pts.add(v0); pts.add(v1); pts.add(v2);
		pts.add(v3); 
		addPoints(pts); // VALUE *NOT* 0-based
		addEdge(0, 1);
		addEdge(1, 2);
		addEdge(2, 3);
		addEdge(3, 0);
		triangulateEvenOdd(OPTION_COLOR_DISPLAY);				
		writeMesh();
	}

	@Test
	public void bigTest() {
		// The throughput figure assumes about 2n triangles for n points: 2 * 100 triangles times
		// 1e9 ns per second gives the 2.0e11 numerator.
		Random ran = new Random(246);
		Vector<Point2d> pts = new Vector<Point2d>();
		int N = 100;
		for (int i=0; i<100; i++)
		{
			double x = ran.nextDouble();
			double y = ran.nextDouble();
			pts.add(new Point2d(x,y));
		}
		addPoints(pts); // VALUE *NOT* 0-based
		long start = System.nanoTime();
		triangulateEvenOdd(OPTION_COLOR_DISPLAY);
		long end = System.nanoTime();
		writeMesh();
		System.out.println(2.0e11/(end-start)+" tris/sec");
		assertTrue(checkDelaunay());
	}

	public void biggerTest() {
		// Same as bigTest with 10000 points, hence the 2.0e13 numerator; the four constraints
		// between point pairs exercise constraint recovery in a larger mesh.
		Random ran = new Random(12);
		Vector<Point2d> pts = new Vector<Point2d>();
		int N = 10000;
		for (int i=0; i<N; i++)
		{
			double x = ran.nextDouble();
			double y = ran.nextDouble();
			pts.add(new Point2d(x,y));
		}
		addPoints(pts);
		
		// draw edge across an existing point; vertices are 0-based
		addEdge(14, 8);
		addEdge(4, 74);
		addEdge(399, 499);
		addEdge(99, 100);

		long start = System.nanoTime();
		triangulateEvenOdd(OPTION_COLOR_DISPLAY);				
		long end = System.nanoTime();
		writeMesh();
		System.out.println(2.0e13/(end-start)+" tris/sec");
		System.out.println((end-start)/1e9+" secs");
		
		assertTrue(checkDelaunay());
	}
	
	@Test
	public void oldTest() {
		// Points 0-9 trace a closed outline with a notch cut in from the top that widens into a
		// pocket between y 0.7 and 0.8, and the ten constraints close it, so even-odd keeps its
		// inside. Some of the y=0.77 points fall inside the pocket, and the diagonal points lie
		// within the outline.
		Vector<Point2d> pts = new Vector<Point2d>();
		pts.add(new Point2d(0,0));
		pts.add(new Point2d(1,0));
		pts.add(new Point2d(1,1));
		pts.add(new Point2d(0.6,1));
		pts.add(new Point2d(0.6,0.7));
		pts.add(new Point2d(0.2,0.7));
		pts.add(new Point2d(0.2,0.8));
		pts.add(new Point2d(0.5,0.8));
		pts.add(new Point2d(0.5,1));
		pts.add(new Point2d(0,1));
		pts.add(new Point2d(0.35, 0.6));
		pts.add(new Point2d(0.3, 0.9));
		pts.add(new Point2d(0.33, 0.6));
		pts.add(new Point2d(0.33, 0.65));
		pts.add(new Point2d(0.33, 0.71));
		pts.add(new Point2d(0.33, 0.75));
		pts.add(new Point2d(0.33, 0.81));
		pts.add(new Point2d(0.33, 0.85));
		pts.add(new Point2d(0.33, 0.9));
		pts.add(new Point2d(0.15, 0.77));
		pts.add(new Point2d(0.25, 0.77));
		pts.add(new Point2d(0.35, 0.77));
		pts.add(new Point2d(0.45, 0.77));
		pts.add(new Point2d(0.55, 0.77));
		pts.add(new Point2d(0.65, 0.77));
		pts.add(new Point2d(0.75, 0.77));
		pts.add(new Point2d(0.19, 0.77));
		pts.add(new Point2d(0.29, 0.77));
		pts.add(new Point2d(0.39, 0.77));
		pts.add(new Point2d(0.49, 0.77));
		pts.add(new Point2d(0.59, 0.77));
		pts.add(new Point2d(0.69, 0.77));
		pts.add(new Point2d(0.79, 0.77));
		pts.add(new Point2d(0.1, 0.1));
		pts.add(new Point2d(0.2, 0.2));
		pts.add(new Point2d(0.3, 0.3));
		pts.add(new Point2d(0.4, 0.4));
		pts.add(new Point2d(0.5, 0.5));
		pts.add(new Point2d(0.6, 0.6));
		pts.add(new Point2d(0.7, 0.7));
		pts.add(new Point2d(0.8, 0.8));
		pts.add(new Point2d(0.9, 0.9));
		addPoints(pts); // VALUE *NOT* 0-based

		addEdge(0, 1);
		addEdge(1, 2);
		addEdge(2, 3);
		addEdge(3, 4);
		addEdge(4, 5);
		addEdge(5, 6);
		addEdge(6, 7);
		addEdge(7, 8);
		addEdge(8, 9);
		addEdge(9, 0);
		
		long start = System.nanoTime();
		triangulateEvenOdd(Mesh.OPTION_COLOR_DISPLAY);
		long end = System.nanoTime();
		System.out.println((end-start)/1e9+" secs");
		
		colorTriangles();
		writeMesh();
		assertTrue(checkDelaunay());
	}

	@Test
	public void squaresTest() {
		// A 20 by 20 grid puts four points on each cell's circumcircle, which exercises the zero
		// inCircle case; that case is not swapped, because only positive values trigger a flip.
		Vector<Point2d> pts = new Vector<Point2d>();
		int X = 20;
		int Y = 20;
		for (int i=0; i < X; i++)
		{
			double x = i*1.0/X;
			for (int j=0; j<Y; j++)
			{
				double y = j*1.0/Y;
				pts.add(new Point2d(x,y));
			}
		}
		addPoints(pts);
		long start = System.nanoTime();
		triangulateEvenOdd(Mesh.OPTION_COLOR_DISPLAY);
		long end = System.nanoTime();
		writeMesh();
		System.out.println((end-start)/1e9+" secs");
		assertTrue(checkDelaunay());
	}

	@Test
	public void testQualityCheck() {
		// Runs the worked example from checkQuality: the smallest angle is about 20 degrees, below
		// the 32 degree default, so the triangle is queued; nothing is asserted.
		Vertex v0 = new Vertex(0,0);
		Vertex v1 = new Vertex(1,0);
		Vertex v2 = new Vertex(1,.363);
		Triangle tri = new Triangle(v0, v1, v2);
		Handle htri = new Handle(tri, 0);
		checkQuality(new PriorityQueue<QTri>(),htri);
	}

	@Test
	public void testEncroach() {
		// c lies just outside, and d just inside, the unit circle that has ab as its diameter.
		Point2d a = new Point2d(-1,0);
		Point2d b = new Point2d(1,0);
		Point2d c = new Point2d(0,1.1);
		Point2d d = new Point2d(0,0.9);
		assertEquals(0, encroachSeg(a,b,c));
		assertEquals(1, encroachSeg(a,b,d));
	}
	
	public void testFindVertex() {
		// Vertex index 5 has id 6; findTriangle2 must report ONVERTEX for its exact coordinates.
		int tests = 100;
		for (int n=0; n < tests; n++)
		{
			Mesh m = new Mesh();
			Random ran = new Random(12);
			Vector<Point2d> pts = new Vector<Point2d>();
			int N = 100;
			for (int i=0; i<N; i++)
			{
				double x = ran.nextDouble();
				double y = ran.nextDouble();
				pts.add(new Point2d(x,y));
			}
			m.addPoints(pts);
			m.triangulateEvenOdd(0);
			Handle result = new Handle(m.d_tris.get(0), 0);
			assertEquals(Mesh.ONVERTEX, m.findTriangle2(m.d_verts.get(5).pt, result));
		}

	}
	
	// =========================== //
	// ====== helper methods ===== //
	// =========================== //
	public boolean sameHandle(Handle t1, Handle t2) {
		// Handles are compared by triangle identity and orientation, since neighbor slots hold
		// copies rather than the handle objects passed to bond.
		if (t1.tri == t2.tri && t1.orient == t2.orient)
			return true;
		return false;
	}

	/**
	 * Checks the vertices in handle order A, B, C, so a rotation of the same triangle does not
	 * match.
	 */
	public boolean hasVerts(Handle tri, Vertex a, Vertex b, Vertex c) {
		if (tri.getA() == a && tri.getB() == b && tri.getC() == c)
			return true;
		return false;
	}
	
	// =========================== //
	// ====== inner classes ===== //
	// =========================== //
	/**
	 * Comparable condition is implemented using duplicates in allowed.
	 * Code that uses priority queue must check whether indices are current.
	 * Effectively, updated entries are inserted rather than removing the original
	 * and reinserting (which is technically more efficient).
	 *
	 */
	private static class QTri implements Comparable {
		/**
		 * Snapshot of a triangle's vertices at queue time plus its key; compareTo orders by
		 * ascending key, so PriorityQueue yields the smallest key first.
		 */
		public Triangle tri;
		public Vertex a, b, c;
		public double key;
		public QTri(Triangle t, Vertex v1, Vertex v2, Vertex v3, double k) {
			tri = t; a=v1; b=v2; c=v3; key=k; 
		}
		public int compareTo(Object o) {
			double diff = key-((QTri)o).key;
			if (diff < 0) return -1;
			if (diff > 0) return 1;
			return 0;
		}
	}
	
	/**
	 * For neighbor triangle, use same vertex index, in order (0, 1, 2). 
	 * The prior neighbor is counter-clockwise to this vertex as seen from inside the triangle.
	 * The following neighbor is clockwise.
	 */
	static class Triangle {
		/**
		 * v holds the corners in counterclockwise order. tri[i] is the neighbor across edge
		 * v[i]->v[i+1], held as a handle whose AB is that edge reversed, and fixed[i] marks that
		 * edge as constrained. color is -1 while unclassified, 0 for exterior or dropped
		 * triangles, and otherwise the region level; color2 is the display color, -1 until
		 * colorTriangles sets it.
		 */
		int id = -1;
		Vertex[] v = new Vertex[3];
		Handle[] tri = new Handle[3];
		boolean[] fixed = new boolean[3];
		short color = -1;
		int color2 = -1;
		
		public Triangle(Vertex a, Vertex b, Vertex c) {
			v[0] = a;
			v[1] = b;
			v[2] = c;
		}
		
		public Point2d centroid() {
			return Mesh.centroid(v[0].pt, v[1].pt, v[2].pt);
		}
	}
	
	/**
	 * id is the 1-based position in d_verts, set by newVertex; vertices built directly, as in the
	 * tests, keep -1.
	 */
	static class Vertex {
		int id = -1;
		Point2d pt;
		public Vertex(double x, double y) {
			pt = new Point2d(x,y);
		}
		
		public String toString() {
			return pt.toString();
		}
	}
	
	/**
	 * Endpoints are 1-based vertex ids; toString prints them 0-based, as they were passed to
	 * addEdge. The Delaunay pass in triangulate overwrites v1 and v2 when an edge is swapped.
	 */
	static class Edge {
		int v1, v2;
		public Edge(int start, int end) {
			v1 = start; v2 = end;
		}
		
		public String toString() {
			return "[Edge: "+(v1-1)+" -> "+(v2-1)+"]";
		}
	}
	
	/**
	 * A triangle viewed from one corner: orient picks which stored vertex is A, and B and C follow
	 * cyclically, so orient 1 on (v0,v1,v2) reads as (v1,v2,v0). Neighbor and flag slots are
	 * indexed the same way, so AB's neighbor and flag sit at index orient. Setters store a copy of
	 * the neighbor handle, and getHandleB and getHandleC return new handles on the same triangle,
	 * rotated so that B or C becomes A.
	 */
	static class Handle {
		Triangle tri;
		int orient;
		/**
		 * Lookup tables for (orient+1) mod 3 and (orient+2) mod 3.
		 */
		static final int[] plus1mod3 = {1, 2, 0};
		static final int[] plus2mod3 = {2, 0, 1};
		
		public Handle(Triangle t, int o) {
			tri = t;
			orient = o;
		}
		
		public Handle(Handle h) {
			tri = h.tri;
			orient = h.orient;
		}

		public Vertex getA() { return tri.v[orient]; }
		public Vertex getB() { return tri.v[plus1mod3[orient]]; }
		public Vertex getC() { return tri.v[plus2mod3[orient]]; }
		
		public void setA(Vertex v) { tri.v[orient] = v; }
		public void setB(Vertex v) { tri.v[plus1mod3[orient]] = v; }
		public void setC(Vertex v) { tri.v[plus2mod3[orient]] = v; }
		
		public Handle getNeighborA() { return tri.tri[orient]; }
		public Handle getNeighborB() { return tri.tri[plus1mod3[orient]]; } 
		public Handle getNeighborC() { return tri.tri[plus2mod3[orient]]; }
		
		public void setNeighborA(Handle nbr) { tri.tri[orient] = new Handle(nbr); }
		public void setNeighborB(Handle nbr) { tri.tri[plus1mod3[orient]] = new Handle(nbr); }
		public void setNeighborC(Handle nbr) { tri.tri[plus2mod3[orient]] = new Handle(nbr); }
		
		public Handle getHandleB() { return new Handle(tri, plus1mod3[orient]); }
		public Handle getHandleC() { return new Handle(tri, plus2mod3[orient]); }
		
		/**
		 * Flags only this triangle's side of the edge; markEdge flags both sides.
		 */
		public void setConstrained(boolean flag) { tri.fixed[orient] = flag; }
		public boolean isConstrained() { return tri.fixed[orient]; }
	}

}
