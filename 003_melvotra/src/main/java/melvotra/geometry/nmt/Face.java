package melvotra.geometry.nmt;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import javax.vecmath.Matrix4d;
import javax.vecmath.Point2d;
import javax.vecmath.Point3d;

import melvotra.delaunay.Mesh;
import melvotra.delaunay.MeshBuilder;
import melvotra.delaunay.TriangulatorInfo;
import melvotra.geometry.AABox;
import melvotra.geometry.Plane3d;
import melvotra.geometry.Util;
import melvotra.geometry.Util2D;
import melvotra.geometry.Util3D;

/**
 * A planar face: its plane (normal outward), its loops (the outer loop first, then holes), and its
 * groups.
 */
public class Face extends AModelObj {
	private static final long serialVersionUID = 1L;

	public Plane3d plane;
	public final List<FaceLoop> edgeLoops = new ArrayList<FaceLoop>(1);

	Face(Plane3d plane, int[] groups) {
		this.plane = plane;
		this.groups = groups;
	}

	public FaceLoop outerLoop() {
		return edgeLoops.get(0);
	}

	/** True when the face runs along the edge on both sides (a cut or spur inside it). */
	public boolean isInternalEdge(Edge e) {
		int n = 0;
		for (FaceLoop fl : edgeLoops)
			for (EdgeUse eu : fl.edges)
				if (eu.edge == e)
					n++;
		return n > 1;
	}

	/** Turns the face over: negated plane, loops reversed. */
	public void flipOrient() {
		plane = plane.negate();
		for (FaceLoop fl : edgeLoops) {
			List<EdgeUse> rev = new ArrayList<EdgeUse>(fl.edges.size());
			for (EdgeUse eu : fl.edges)
				rev.add(new EdgeUse(eu.edge, !eu.orient));
			Collections.reverse(rev);
			fl.edges.clear();
			fl.edges.addAll(rev);
		}
	}

	public AABox getBounds() {
		AABox box = new AABox();
		for (FaceLoop fl : edgeLoops)
			for (EdgeUse eu : fl.edges)
				box.add(eu.v1().loc);
		return box;
	}

	/** The loops' corners in the plane's frame, one array per loop. */
	List<Point2d[]> localLoops(Matrix4d worldToLocal) {
		List<Point2d[]> loops = new ArrayList<Point2d[]>(edgeLoops.size());
		for (FaceLoop fl : edgeLoops) {
			Point2d[] pts = new Point2d[fl.edges.size()];
			for (int i = 0; i < pts.length; i++)
				pts[i] = Util3D.xform2d(worldToLocal, fl.edges.get(i).v1().loc);
			loops.add(pts);
		}
		return loops;
	}

	/** Enclosed area: outer loop less the holes. */
	public double getArea() {
		double a = 0;
		for (Point2d[] loop : localLoops(Util.getWorldToLocalXform(plane)))
			a += Util2D.simplePolygonArea(loop);
		return Math.abs(a);
	}

	/** True when p, projected onto the plane, lies in the face or on its boundary (within tol). */
	boolean containsProjected(Point3d p, double tol) {
		Matrix4d wl = Util.getWorldToLocalXform(plane);
		return NmtUtil.inside(localLoops(wl), Util3D.xform2d(wl, p), tol);
	}

	/**
	 * Triangulates the face; minAngle (degrees) above 0 refines it until no angle is smaller. Null
	 * when the triangulation fails.
	 */
	public Triangulation triangulate(double minAngle) {
		TriangulatorInfo ti = triangulate2d(minAngle);
		if (ti == null)
			return null;
		Matrix4d lw = Util.getLocalToWorldXform(plane);
		Point3d[] verts = new Point3d[ti.points.length];
		for (int i = 0; i < verts.length; i++)
			verts[i] = Util3D.xform(lw, new Point3d(ti.points[i].x, ti.points[i].y, 0));
		return new Triangulation(verts, ti.triangles);
	}

	/** Appends this face's triangles to tris, as indexes into the shared vertex numbering vertIx. */
	public void triangulate(double minAngle, Map<Point3d, Integer> vertIx, List<Integer> tris) {
		Triangulation t = triangulate(minAngle);
		if (t == null)
			return;
		for (int ix : t.tris) {
			Point3d p = t.verts[ix];
			Integer i = vertIx.get(p);
			if (i == null)
				vertIx.put(p, i = vertIx.size());
			tris.add(i);
		}
	}

	private TriangulatorInfo triangulate2d(double minAngle) {
		Matrix4d wl = Util.getWorldToLocalXform(plane);
		MeshBuilder mb = new MeshBuilder(1e-9);
		for (FaceLoop fl : edgeLoops)
			for (EdgeUse eu : fl.edges)
				mb.addEdge(Util3D.xform2d(wl, eu.edge.v1.loc), Util3D.xform2d(wl, eu.edge.v2.loc));
		Mesh m = mb.build();
		boolean ok = minAngle > 0 ? m.triangulateEvenOdd(Mesh.OPTION_REFINE, minAngle) : m.triangulateEvenOdd(0);
		if (!ok)
			return null;
		TriangulatorInfo ti = m.getOutput();
		return ti.triangles.length == 0 ? null : ti;
	}
}
