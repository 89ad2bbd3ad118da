package melvotra.geometry.nmt;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.vecmath.Matrix4d;
import javax.vecmath.Point2d;
import javax.vecmath.Point3d;
import javax.vecmath.Vector3d;

import melvotra.geometry.AABox;
import melvotra.geometry.IParametric3D;
import melvotra.geometry.Inter3D;
import melvotra.geometry.LineSeg3D;
import melvotra.geometry.Plane3d;
import melvotra.geometry.RTree;
import melvotra.geometry.Util;
import melvotra.geometry.Util3D;
import melvotra.util.theUtil;

/**
 * Non-manifold boundary model of planar faces, straight edges and vertices, each tagged with groups.
 * Adding faces, edges or another model keeps it an arrangement: coplanar faces are cut where they
 * overlap (an overlap gets the groups of both), edges are split where they cross or touch, and
 * coincident vertices and edges are shared.
 */
public class Model implements Serializable, Cloneable {
	private static final long serialVersionUID = 1L;

	/** Distance under which points are one. */
	static final double TOL = 1e-6;
	/** Distance from a plane under which a point lies in it. */
	static final double PLANE_TOL = 1e-5;
	/** Chord steps for curved edges. */
	private static final int CURVE_STEPS = 8;

	/** Total time (ms) and number of pointInFace calls, for profiling. */
	public static long t_pointInFace, t_nPointInFace;

	private final List<Face> d_faces = new ArrayList<Face>();
	private final List<Edge> d_edges = new ArrayList<Edge>();
	private final List<Vertex> d_verts = new ArrayList<Vertex>();

	/** The faces, edges and vertices of one group. */
	public static class Group implements Serializable {
		private static final long serialVersionUID = 1L;
		public final List<Face> faces = new ArrayList<Face>();
		public final List<Edge> edges = new ArrayList<Edge>();
		public final List<Vertex> verts = new ArrayList<Vertex>();
	}

	public Model() {
	}

	public Collection<Face> getFaces() {
		return Collections.unmodifiableList(d_faces);
	}

	public Collection<Edge> getEdges() {
		return Collections.unmodifiableList(d_edges);
	}

	public Collection<Vertex> getVerts() {
		return Collections.unmodifiableList(d_verts);
	}

	/** A deep copy. */
	@Override
	public Object clone() {
		return theUtil.serialCopy(this);
	}

	public AABox getBoundingBox() {
		AABox box = new AABox();
		for (Vertex v : d_verts)
			box.add(v.loc);
		return box;
	}

	public Group getGroup(Integer group) {
		return getGroup(group, true, true, true);
	}

	public Group getGroup(int group, boolean faces, boolean edges, boolean verts) {
		Group g = new Group();
		if (faces)
			for (Face f : d_faces)
				if (f.partOfGroup(group))
					g.faces.add(f);
		if (edges)
			for (Edge e : d_edges)
				if (e.partOfGroup(group))
					g.edges.add(e);
		if (verts)
			for (Vertex v : d_verts)
				if (v.partOfGroup(group))
					g.verts.add(v);
		return g;
	}

	/* ---------------- queries ---------------- */

	public List<Edge> findEdge(RTree.IRTreeTest test) {
		List<Edge> res = new ArrayList<Edge>();
		for (Edge e : d_edges)
			if (test.testContainment(new AABox(e.v1.loc, e.v2.loc)) != AABox.OUTSIDE)
				res.add(e);
		return res;
	}

	public List<Face> findFaces(AABox box) {
		List<Face> res = new ArrayList<Face>();
		for (Face f : d_faces)
			if (f.getBounds().intersects(box, PLANE_TOL))
				res.add(f);
		return res;
	}

	public List<Face> findFaces(RTree.IRTreeTest test) {
		List<Face> res = new ArrayList<Face>();
		for (Face f : d_faces)
			if (test.testContainment(f.getBounds()) != AABox.OUTSIDE)
				res.add(f);
		return res;
	}

	public List<Vertex> findVerts(AABox box) {
		List<Vertex> res = new ArrayList<Vertex>();
		for (Vertex v : d_verts)
			if (box.contains(v.loc, TOL))
				res.add(v);
		return res;
	}

	public List<Vertex> findVerts(RTree.IRTreeTest test) {
		List<Vertex> res = new ArrayList<Vertex>();
		for (Vertex v : d_verts)
			if (test.testContainment(new AABox(v.loc)) != AABox.OUTSIDE)
				res.add(v);
		return res;
	}

	/** The projection of p onto the face's plane when it falls in the face (boundary included), else null. */
	public Point3d pointInFace(Face f, Point3d p) {
		long t0 = System.currentTimeMillis();
		Point3d res = f.containsProjected(p, TOL) ? f.plane.projectOntoPlane(p) : null;
		t_pointInFace += System.currentTimeMillis() - t0;
		t_nPointInFace++;
		return res;
	}

	/** The first face p lies on (within PLANE_TOL of its plane), or null. */
	public Face findFace(Point3d p) {
		for (Face f : findFaces(new AABox(p)))
			if (f.plane.distance(p) <= PLANE_TOL && pointInFace(f, p) != null)
				return f;
		return null;
	}

	/** A point inside the face, off its edges (null for a face without area). */
	public Point3d findPointInFace(Face f) {
		Matrix4d wl = Util.getWorldToLocalXform(f.plane);
		List<Point2d[]> loops = f.localLoops(wl);
		for (Point2d[] loop : loops)
			for (int i = 0; i < loop.length; i++) {
				Point2d a = loop[i], b = loop[(i + 1) % loop.length];
				for (double s = 1e-3; s > 1e-7; s /= 10)
					for (int side = 1; side >= -1; side -= 2) {
						Point2d p = new Point2d((a.x + b.x) / 2 - (b.y - a.y) * s * side, (a.y + b.y) / 2 + (b.x - a.x) * s * side);
						if (NmtUtil.inside(loops, p, 0) && onNoEdge(loops, p))
							return Util3D.xform(Util.getLocalToWorldXform(f.plane), new Point3d(p.x, p.y, 0));
					}
			}
		return null;
	}

	private static boolean onNoEdge(List<Point2d[]> loops, Point2d p) {
		for (Point2d[] loop : loops)
			for (int i = 0, j = loop.length - 1; i < loop.length; j = i++)
				if (melvotra.geometry.Inter2D.distSqToNearestPtOnLineSeg(loop[i].x, loop[i].y, loop[j].x, loop[j].y, p.x, p.y) <= TOL * TOL)
					return false;
		return true;
	}

	/** Parameters along the segment (0 at p1, 1 at p2) at which it meets the face, nearest first (empty when none). */
	public double[] isect(LineSeg3D seg, Face f) {
		Vector3d d = seg.getDir();
		double t = Inter3D.linePlaneIntersectionT(seg.p1, d, f.plane, 1e-12);
		if (Double.isNaN(t) || t < -TOL || t > 1 + TOL)
			return new double[0];
		Point3d p = Util3D.linePoint(seg.p1, d, t);
		return pointInFace(f, p) == null ? new double[0] : new double[] { t };
	}

	/** Whether p lies inside the solid the faces bound (even-odd rule along a ray). */
	public boolean contains(Point3d p) {
		return crossings(p, new Vector3d(0.1234, 0.2345, 0.3456)) % 2 == 1;
	}

	/** How many faces the ray p + t*dir, t > 0, passes through. */
	int crossings(Point3d p, Vector3d dir) {
		int n = 0;
		for (Face f : d_faces) {
			double t = Inter3D.linePlaneIntersectionT(p, dir, f.plane, 1e-12);
			if (!Double.isNaN(t) && t > TOL && pointInFace(f, Util3D.linePoint(p, dir, t)) != null)
				n++;
		}
		return n;
	}

	/* ---------------- vertices and edges ---------------- */

	private Vertex vertexAt(Point3d p, Set<Vertex> created) {
		for (Vertex v : d_verts)
			if (v.loc.distance(p) <= TOL)
				return v;
		Vertex v = new Vertex(new Point3d(p));
		d_verts.add(v);
		if (created != null)
			created.add(v);
		return v;
	}

	private Edge findEdge(Vertex a, Vertex b) {
		for (Edge e : a.edges)
			if ((e.v1 == a && e.v2 == b) || (e.v1 == b && e.v2 == a))
				return e;
		return null;
	}

	/** The edge from a to b, made when missing; its groups gain groups. */
	private Edge edgeBetween(Vertex a, Vertex b, int[] groups, Set<Edge> created) {
		Edge e = findEdge(a, b);
		if (e != null) {
			e.groups = AModelObj.union(e.groups, groups);
			return e;
		}
		e = new Edge(a, b, groups);
		a.edges.add(e);
		b.edges.add(e);
		d_edges.add(e);
		if (created != null)
			created.add(e);
		return e;
	}

	private void unlink(Edge e) {
		d_edges.remove(e);
		e.v1.edges.remove(e);
		e.v2.edges.remove(e);
	}

	/** In the loops of the faces using old, puts the chain of pieces (running old's way) in its place. */
	private void replaceEdge(Edge old, List<Edge> pieces) {
		for (Face f : old.faces) {
			for (FaceLoop fl : f.edgeLoops)
				for (int i = 0; i < fl.edges.size(); i++) {
					EdgeUse eu = fl.edges.get(i);
					if (eu.edge != old)
						continue;
					List<EdgeUse> chain = new ArrayList<EdgeUse>(pieces.size());
					Vertex at = old.v1;
					for (Edge p : pieces) {
						chain.add(new EdgeUse(p, p.v1 == at));
						at = p.other(at);
					}
					if (!eu.orient) {
						List<EdgeUse> rev = new ArrayList<EdgeUse>(chain.size());
						for (EdgeUse c : chain)
							rev.add(0, new EdgeUse(c.edge, !c.orient));
						chain = rev;
					}
					fl.edges.remove(i);
					fl.edges.addAll(i, chain);
					i += chain.size() - 1;
				}
			for (Edge p : pieces)
				if (!p.faces.contains(f))
					p.faces.add(f);
		}
	}

	/** Splits edges at vertices lying inside them, checking the given new vertices and edges. */
	private void splitAtVertices(Set<Vertex> newVerts, Set<Edge> newEdges) {
		List<Vertex> verts = new ArrayList<Vertex>(d_verts);
		boolean again = true;
		while (again) {
			again = false;
			for (Edge e : new ArrayList<Edge>(d_edges)) {
				boolean isNew = newEdges.contains(e);
				for (Vertex v : verts) {
					if (v == e.v1 || v == e.v2 || !(isNew || newVerts.contains(v)))
						continue;
					double t = Util3D.tOnLineSeg(e.v1.loc, e.v2.loc, v.loc);
					if (t <= 0 || t >= 1 || Util3D.linesegPoint(e.v1.loc, e.v2.loc, t).distance(v.loc) > TOL)
						continue;
					Edge a = edgeBetween(e.v1, v, e.groups, newEdges), b = edgeBetween(v, e.v2, e.groups, newEdges);
					replaceEdge(e, java.util.Arrays.asList(a, b));
					unlink(e);
					again = true;
					break;
				}
			}
		}
	}

	/* ---------------- building ---------------- */

	/** A 3-D segment and the groups of the edge it makes. */
	static final class Seg3 {
		final Point3d a, b;
		final int[] groups;

		Seg3(Point3d a, Point3d b, int[] groups) {
			this.a = a;
			this.b = b;
			this.groups = groups;
		}
	}

	/** A face region to add: its plane, the segments bounding it (even-odd) and its groups. */
	static final class Reg3 {
		final Plane3d plane;
		final List<Seg3> segs;
		final int[] groups;

		Reg3(Plane3d plane, List<Seg3> segs, int[] groups) {
			this.plane = plane;
			this.segs = segs;
			this.groups = groups;
		}
	}

	private static List<Seg3> toSegs(Collection<? extends IParametric3D> curves, int[] groups) {
		List<Seg3> segs = new ArrayList<Seg3>();
		for (IParametric3D c : curves) {
			int steps = c instanceof LineSeg3D ? 1 : CURVE_STEPS;
			for (int i = 0; i < steps; i++)
				segs.add(new Seg3(c.get((double) i / steps), c.get((double) (i + 1) / steps), groups));
		}
		return segs;
	}

	private static boolean inPlane(Plane3d plane, Point3d p) {
		return plane.distance(p) <= PLANE_TOL;
	}

	/** The faces lying in the plane, facing either way. */
	private List<Face> cluster(Plane3d plane) {
		List<Face> res = new ArrayList<Face>();
		for (Face f : d_faces)
			if (samePlane(f.plane, plane))
				res.add(f);
		return res;
	}

	private static boolean samePlane(Plane3d a, Plane3d b) {
		return a.epsilonEquals(b, TOL) || a.epsilonEquals(b.negate(), TOL);
	}

	/** Adds segments and face regions, keeping the model an arrangement. Returns the faces made. */
	List<Face> insert(List<Seg3> segs, List<Reg3> regs) {
		Map<Plane3d, List<Seg3>> planeSegs = new LinkedHashMap<Plane3d, List<Seg3>>();
		Map<Plane3d, List<Reg3>> planeRegs = new LinkedHashMap<Plane3d, List<Reg3>>();
		for (Reg3 r : regs) {
			Plane3d key = planeKey(r.plane, planeSegs.keySet());
			planeRegs.computeIfAbsent(key, k -> new ArrayList<Reg3>()).add(r);
			planeSegs.computeIfAbsent(key, k -> new ArrayList<Seg3>()).addAll(r.segs);
		}
		segs = new ArrayList<Seg3>(segs);
		for (int i = 0; i < regs.size(); i++) {
			Reg3 r = regs.get(i);
			for (Face f : d_faces)
				segs.addAll(cut(r.plane, r.segs, f.plane, faceSegs(f)));
			for (int j = i + 1; j < regs.size(); j++)
				segs.addAll(cut(r.plane, r.segs, regs.get(j).plane, regs.get(j).segs));
		}
		List<Seg3> free = new ArrayList<Seg3>();
		for (Seg3 s : segs) {
			List<Plane3d> keys = new ArrayList<Plane3d>();
			for (Plane3d p : planeSegs.keySet())
				if (inPlane(p, s.a) && inPlane(p, s.b))
					keys.add(p);
			for (Face f : d_faces)
				if (inPlane(f.plane, s.a) && inPlane(f.plane, s.b) && !keys.contains(planeKey(f.plane, keys)))
					keys.add(planeKey(f.plane, keys));
			if (keys.isEmpty())
				free.add(s);
			for (Plane3d key : keys)
				planeSegs.computeIfAbsent(key, k -> new ArrayList<Seg3>()).add(s);
		}
		Set<Vertex> newVerts = Collections.newSetFromMap(new IdentityHashMap<Vertex, Boolean>());
		Set<Edge> newEdges = Collections.newSetFromMap(new IdentityHashMap<Edge, Boolean>());
		List<Face> made = new ArrayList<Face>();
		for (Map.Entry<Plane3d, List<Seg3>> en : planeSegs.entrySet()) {
			List<Reg3> rs = planeRegs.get(en.getKey());
			made.addAll(rebuild(en.getKey(), cluster(en.getKey()), en.getValue(), rs == null ? new ArrayList<Reg3>() : rs, true,
					newVerts, newEdges));
		}
		for (Seg3 s : free) {
			Vertex a = vertexAt(s.a, newVerts), b = vertexAt(s.b, newVerts);
			if (a != b)
				edgeBetween(a, b, s.groups, newEdges);
		}
		splitAtVertices(newVerts, newEdges);
		return made;
	}

	private Plane3d planeKey(Plane3d plane, Collection<Plane3d> keys) {
		for (Plane3d k : keys)
			if (samePlane(k, plane))
				return k;
		for (Face f : d_faces)
			if (samePlane(f.plane, plane))
				return f.plane;
		return plane;
	}

	private static List<Seg3> faceSegs(Face f) {
		List<Seg3> segs = new ArrayList<Seg3>();
		for (FaceLoop fl : f.edgeLoops)
			for (EdgeUse eu : fl.edges)
				segs.add(new Seg3(eu.edge.v1.loc, eu.edge.v2.loc, eu.edge.groups));
		return segs;
	}

	/** Where two regions in crossing planes meet: the stretches of the planes' line inside both. */
	private static List<Seg3> cut(Plane3d pa, List<Seg3> a, Plane3d pb, List<Seg3> b) {
		List<Seg3> res = new ArrayList<Seg3>();
		Vector3d dir = Util3D.cross(pa.getNormal(), pb.getNormal());
		if (dir.length() < 1e-9)
			return res;
		List<Point3d> sa = spans(a, pb, dir), sb = spans(b, pa, dir);
		for (int i = 0; i + 1 < sa.size(); i += 2)
			for (int j = 0; j + 1 < sb.size(); j += 2) {
				Point3d lo = dir.dot(new Vector3d(sa.get(i))) > dir.dot(new Vector3d(sb.get(j))) ? sa.get(i) : sb.get(j);
				Point3d hi = dir.dot(new Vector3d(sa.get(i + 1))) < dir.dot(new Vector3d(sb.get(j + 1))) ? sa.get(i + 1) : sb.get(j + 1);
				if (dir.dot(Util3D.vector(lo, hi)) > TOL * dir.length())
					res.add(new Seg3(lo, hi, new int[0]));
			}
		return res;
	}

	/** Where the region's boundary crosses the plane, in order along dir: entry and exit points in pairs. */
	private static List<Point3d> spans(List<Seg3> segs, Plane3d plane, final Vector3d dir) {
		List<Point3d> pts = new ArrayList<Point3d>();
		for (Seg3 s : segs) {
			double d1 = plane.dot(s.a), d2 = plane.dot(s.b);
			if ((d1 >= 0) != (d2 >= 0))
				pts.add(Util3D.linesegPoint(s.a, s.b, d1 / (d1 - d2)));
		}
		Collections.sort(pts, (p, q) -> Double.compare(dir.dot(new Vector3d(p)), dir.dot(new Vector3d(q))));
		return pts;
	}

	/**
	 * Recomputes the given faces of one plane, together with the extra segments and regions, as the
	 * arrangement of their edges (and, with withFree, the free edges in the plane); coplanar faces facing
	 * opposite ways are cut against each other too. Returns the new faces.
	 */
	private List<Face> rebuild(Plane3d plane, List<Face> old, List<Seg3> extraSegs, List<Reg3> extraRegs, boolean withFree,
			Set<Vertex> newVerts, Set<Edge> newEdges) {
		Matrix4d wl = Util.getWorldToLocalXform(plane), lw = Util.getLocalToWorldXform(plane);
		Set<Edge> src = Collections.newSetFromMap(new IdentityHashMap<Edge, Boolean>());
		List<NmtUtil.Seg> segs = new ArrayList<NmtUtil.Seg>();
		List<NmtUtil.Region> regions = new ArrayList<NmtUtil.Region>();
		for (Face f : old) {
			List<NmtUtil.Seg> fs = new ArrayList<NmtUtil.Seg>();
			for (FaceLoop fl : f.edgeLoops)
				for (EdgeUse eu : fl.edges) {
					NmtUtil.Seg s = seg(wl, eu.edge);
					fs.add(s);
					if (src.add(eu.edge))
						segs.add(s);
				}
			regions.add(new NmtUtil.Region(fs, f.groups, !f.plane.epsilonEquals(plane, TOL)));
		}
		if (withFree)
			for (Edge e : d_edges)
				if (e.faces.isEmpty() && inPlane(plane, e.v1.loc) && inPlane(plane, e.v2.loc) && src.add(e))
					segs.add(seg(wl, e));
		for (Seg3 s : extraSegs)
			segs.add(new NmtUtil.Seg(Util3D.xform2d(wl, s.a), Util3D.xform2d(wl, s.b), s.groups, null));
		for (Reg3 r : extraRegs) {
			List<NmtUtil.Seg> rs = new ArrayList<NmtUtil.Seg>();
			for (Seg3 s : r.segs)
				rs.add(new NmtUtil.Seg(Util3D.xform2d(wl, s.a), Util3D.xform2d(wl, s.b), s.groups, null));
			regions.add(new NmtUtil.Region(rs, r.groups, !r.plane.epsilonEquals(plane, TOL)));
		}
		NmtUtil.Arrangement arr = NmtUtil.arrange(segs, regions, TOL);

		for (Face f : old) {
			d_faces.remove(f);
			for (FaceLoop fl : f.edgeLoops)
				for (EdgeUse eu : fl.edges)
					eu.edge.faces.remove(f);
		}
		Vertex[] vs = new Vertex[arr.pts.size()];
		for (int i = 0; i < vs.length; i++)
			vs[i] = vertexAt(Util3D.xform(lw, new Point3d(arr.pts.get(i).x, arr.pts.get(i).y, 0)), newVerts);
		Edge[] es = new Edge[arr.edges.size()];
		for (int k = 0; k < es.length; k++)
			es[k] = vs[arr.edges.get(k)[0]] == vs[arr.edges.get(k)[1]] ? null
					: edgeBetween(vs[arr.edges.get(k)[0]], vs[arr.edges.get(k)[1]], arr.edgeGroups.get(k), newEdges);
		// source edges cut into pieces give way to the pieces
		for (int i = 0; i < segs.size(); i++) {
			Object o = segs.get(i).src;
			if (!(o instanceof Edge))
				continue;
			Edge e = (Edge) o;
			int[] pts = arr.segPts[i];
			if (pts.length == 2 && findEdge(vs[pts[0]], vs[pts[1]]) == e)
				continue;
			List<Edge> pieces = new ArrayList<Edge>();
			for (int k = 1; k < pts.length; k++)
				if (vs[pts[k - 1]] != vs[pts[k]])
					pieces.add(findEdge(vs[pts[k - 1]], vs[pts[k]]));
			if (vs[pts[0]] != e.v1)
				Collections.reverse(pieces);
			replaceEdge(e, pieces);
			if (!pieces.contains(e))
				unlink(e);
		}
		List<Face> made = new ArrayList<Face>();
		for (NmtUtil.Piece piece : arr.faces) {
			Face f = new Face(new Plane3d(plane), piece.groups);
			for (int[] loop : piece.loops) {
				FaceLoop fl = new FaceLoop();
				for (int h : loop) {
					Edge e = es[h / 2];
					if (e == null)
						continue;
					fl.edges.add(new EdgeUse(e, e.v1 == vs[arr.edges.get(h / 2)[h % 2]]));
					if (!e.faces.contains(f))
						e.faces.add(f);
				}
				f.edgeLoops.add(fl);
			}
			if (piece.flipped)
				f.flipOrient();
			d_faces.add(f);
			made.add(f);
		}
		return made;
	}

	private static NmtUtil.Seg seg(Matrix4d wl, Edge e) {
		return new NmtUtil.Seg(Util3D.xform2d(wl, e.v1.loc), Util3D.xform2d(wl, e.v2.loc), e.groups, e);
	}

	/* ---------------- public building operations ---------------- */

	/**
	 * Adds the face the closed curves bound (even-odd) in the plane, its face and edges in group. False
	 * when they enclose nothing.
	 */
	public boolean addFace(int group, Plane3d plane, Collection<? extends IParametric3D> curves) {
		int[] g = new int[] { group };
		List<Seg3> segs = toSegs(curves, g);
		for (Face f : insert(new ArrayList<Seg3>(), Collections.singletonList(new Reg3(plane, segs, g))))
			if (f.partOfGroup(group))
				return true;
		return false;
	}

	public void addPolygonFace(int group, Plane3d plane, Point3d[] pts) {
		List<LineSeg3D> segs = new ArrayList<LineSeg3D>(pts.length);
		for (int i = 0; i < pts.length; i++)
			segs.add(new LineSeg3D(pts[i], pts[(i + 1) % pts.length]));
		addFace(group, plane, segs);
	}

	/** Copies a face of another model in, with all its edges. */
	public void addFace(Face f) {
		addFace(f, null);
	}

	/**
	 * Copies a face of another model in, its groups kept. Edges running inside it are copied only when
	 * in one of keepGroups (all when null); its boundary always is.
	 */
	public void addFace(Face f, int[] keepGroups) {
		List<Seg3> segs = new ArrayList<Seg3>();
		for (FaceLoop fl : f.edgeLoops)
			for (EdgeUse eu : fl.edges)
				if (keepGroups == null || !f.isInternalEdge(eu.edge) || AModelObj.union(eu.edge.groups, keepGroups).length < eu.edge.groups.length + keepGroups.length)
					segs.add(new Seg3(eu.edge.v1.loc, eu.edge.v2.loc, eu.edge.groups));
		insert(new ArrayList<Seg3>(), Collections.singletonList(new Reg3(f.plane, segs, f.groups)));
	}

	public void addEdge(int group, LineSeg3D seg) {
		addEdges(group, Collections.singletonList(seg));
	}

	/** Adds the curves as edges in group; in a face's plane they cut the faces they cross. */
	public void addEdges(int group, Collection<? extends IParametric3D> curves) {
		insert(toSegs(curves, new int[] { group }), new ArrayList<Reg3>());
	}

	/** Adds all of another model's faces and edges; overlaps get the groups of both. */
	public void merge(Model other) {
		List<Seg3> segs = new ArrayList<Seg3>();
		for (Edge e : other.d_edges)
			if (e.faces.isEmpty())
				segs.add(new Seg3(e.v1.loc, e.v2.loc, e.groups));
		List<Reg3> regs = new ArrayList<Reg3>();
		for (Face f : other.d_faces) {
			List<Seg3> fs = new ArrayList<Seg3>();
			for (FaceLoop fl : f.edgeLoops)
				for (EdgeUse eu : fl.edges)
					fs.add(new Seg3(eu.edge.v1.loc, eu.edge.v2.loc, eu.edge.groups));
			regs.add(new Reg3(f.plane, fs, f.groups));
		}
		insert(segs, regs);
	}

	/* ---------------- removing ---------------- */

	/** Removes the face; with delEdges its edges left without faces go too, with delVerts their unused vertices. */
	public void deleteFace(Face f, boolean delEdges, boolean delVerts) {
		d_faces.remove(f);
		for (FaceLoop fl : f.edgeLoops)
			for (EdgeUse eu : fl.edges) {
				Edge e = eu.edge;
				e.faces.remove(f);
				if (delEdges && e.faces.isEmpty() && d_edges.contains(e))
					deleteEdge(e, delVerts);
			}
		for (Vertex v : d_verts)
			if (v.face == f)
				v.face = null;
	}

	/** Removes the edge from the model and its faces' loops; with delVerts its vertices left unused go too. */
	public void deleteEdge(Edge e, boolean delVerts) {
		for (Face f : e.faces)
			for (FaceLoop fl : f.edgeLoops)
				fl.edges.removeIf(eu -> eu.edge == e);
		e.faces.clear();
		unlink(e);
		if (delVerts)
			for (Vertex v : new Vertex[] { e.v1, e.v2 })
				if (v.edges.isEmpty() && v.face == null)
					d_verts.remove(v);
	}

	public void deleteVertex(Vertex v) {
		for (Edge e : new ArrayList<Edge>(v.edges))
			deleteEdge(e, false);
		d_verts.remove(v);
	}

	/** Removes an edge between two coplanar faces, joining them into one face with the groups of both. */
	public void removeEdgeFromFaces(Edge e) {
		List<Face> fs = new ArrayList<Face>(e.faces);
		if (fs.isEmpty())
			return;
		int[] groups = new int[0];
		for (Face f : fs)
			groups = AModelObj.union(groups, f.groups);
		for (Face f : fs)
			f.groups = groups;
		withoutEdge(e, fs);
	}

	/** Removes an edge running inside its one face; an edge bounding its face stays. */
	public void removeEdgeFromFace(Edge e) {
		if (e.faces.size() != 1 || !e.faces.get(0).isInternalEdge(e))
			return;
		withoutEdge(e, new ArrayList<Face>(e.faces));
	}

	private void withoutEdge(Edge e, List<Face> fs) {
		for (Face f : fs)
			for (FaceLoop fl : f.edgeLoops)
				fl.edges.removeIf(eu -> eu.edge == e);
		e.faces.clear();
		unlink(e);
		if (!fs.isEmpty()) {
			Set<Vertex> nv = Collections.newSetFromMap(new IdentityHashMap<Vertex, Boolean>());
			Set<Edge> ne = Collections.newSetFromMap(new IdentityHashMap<Edge, Boolean>());
			rebuild(fs.get(0).plane, fs, new ArrayList<Seg3>(), new ArrayList<Reg3>(), false, nv, ne);
		}
		if (e.v1.edges.isEmpty())
			d_verts.remove(e.v1);
		if (e.v2.edges.isEmpty())
			d_verts.remove(e.v2);
	}

	/** Joins the two edges meeting at v into one edge, v going away. */
	public void removeVertexFromEdges(Vertex v) {
		if (v.edges.size() != 2)
			return;
		Edge e0 = v.edges.get(0), e1 = v.edges.get(1);
		Vertex a = e0.other(v), b = e1.other(v);
		if (a == b)
			return;
		Edge joined = new Edge(a, b, e0.groups);
		for (Face f : e0.faces) {
			for (FaceLoop fl : f.edgeLoops) {
				for (int i = 0; i < fl.edges.size(); i++) {
					EdgeUse eu = fl.edges.get(i);
					if (eu.edge != e0)
						continue;
					boolean fromA = eu.v1() == a;
					fl.edges.set(i, new EdgeUse(joined, fromA));
				}
				fl.edges.removeIf(eu -> eu.edge == e1);
			}
			joined.faces.add(f);
		}
		unlink(e0);
		unlink(e1);
		a.edges.add(joined);
		b.edges.add(joined);
		d_edges.add(joined);
		d_verts.remove(v);
	}

	/** Detaches a lone vertex from the face it lies on; it leaves the model. */
	public void removeVertexFromFace(Vertex v) {
		v.face = null;
		if (v.edges.isEmpty())
			d_verts.remove(v);
	}

	/** Splits every edge longer than maxLen into equal pieces no longer than it. */
	public void divideEdges(double maxLen) {
		for (Edge e : new ArrayList<Edge>(d_edges)) {
			double len = e.v1.loc.distance(e.v2.loc);
			int n = (int) Math.ceil(len / maxLen);
			if (n < 2)
				continue;
			List<Edge> pieces = new ArrayList<Edge>(n);
			Vertex prev = e.v1;
			for (int i = 1; i <= n; i++) {
				Vertex next = i == n ? e.v2 : vertexAt(Util3D.linesegPoint(e.v1.loc, e.v2.loc, (double) i / n), null);
				pieces.add(edgeBetween(prev, next, e.groups, null));
				prev = next;
			}
			replaceEdge(e, pieces);
			unlink(e);
		}
	}

	/* ---------------- whole model ---------------- */

	public void transform(Matrix4d xform) {
		for (Vertex v : d_verts)
			xform.transform(v.loc);
		for (Face f : d_faces)
			f.plane = f.plane.transformBy(xform);
	}

	/** All faces triangulated with shared vertices (minAngle as in Face.triangulate); null when nothing results. */
	public Triangulation triangulate(int minAngle) {
		Map<Point3d, Integer> ix = new LinkedHashMap<Point3d, Integer>();
		List<Integer> tris = new ArrayList<Integer>();
		for (Face f : d_faces)
			f.triangulate(minAngle, ix, tris);
		if (tris.isEmpty())
			return null;
		int[] t = new int[tris.size()];
		for (int i = 0; i < t.length; i++)
			t[i] = tris.get(i);
		return new Triangulation(ix.keySet().toArray(new Point3d[ix.size()]), t);
	}
}
