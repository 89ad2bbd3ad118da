/*
 * Triangle of a walkable mesh tied to an ANode. It caches its center, bounding radius, normal and
 * plane at construction and registers itself with that node. Neighbour links come later:
 * setAdjacency turns three winged edges into oriented edge uses and the triangles across them.
 * These arrays are transient, so they are null after default deserialization until readAdjacency
 * restores them in the order writeAdjacency wrote them.
 */
package inferno.data2;

import inferno.geom.Inter;
import inferno.geom.Plane3d;
import inferno.geom.Util;
import inferno.sim.KB;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;

import javax.vecmath.Point3d;
import javax.vecmath.Vector3d;

import melvotra.delaunay.GeomTests;
import melvotra.geometry.AABox;

public class Tri implements Serializable {
	static final long serialVersionUID = 1L;

	public final int id;
	public final ANode node;
	public final Vertex[] v;
	/**
	 * eu[i] and t[i] describe the edge starting at v[i]; t[i] is null across a boundary edge.
	 */
	public transient WingedEdgeUse[] eu = new WingedEdgeUse[3];
	public transient Tri[] t = new Tri[0]; // stored for convenience
	public final double radius;
	public final Point3d center;
	public final Vector3d normal;
	public final Terrain terrain;
	public final Plane3d plane;
	
	public Tri(int id, ANode node, Terrain terrain, Vertex v0, Vertex v1, Vertex v2) {
		this.id = id;
		this.node = node;
		this.v = new Vertex[] {v0, v1, v2};
		this.terrain = terrain;
		// radius uses center
		center = calcCenter();
		radius = calcRadius();
		normal = calcNormal();
		plane = new Plane3d(v0.p, v1.p, v2.p);

		// register with node
		node.addMeshElem(this);
	}

	public void setAdjacency(WingedEdge e0, WingedEdge e1, WingedEdge e2) {
		eu[0] = getEdgeUse(e0, 0);
		eu[1] = getEdgeUse(e1, 1);
		eu[2] = getEdgeUse(e2, 2);

		// can use eu from tri to find adjacent index
		t = new Tri[] { adjTri(0), adjTri(1), adjTri(2) };
	}

	/**
	 * sign is 1 when the base starts at v[index], matching the triangle's winding, and -1 when the
	 * edge runs the other way.
	 */
	private WingedEdgeUse getEdgeUse(WingedEdge wedge, int index) {
		// find whether start of edge is v[index] or v[index+1]
		int sign = (wedge.base.n1 == v[index] ? 1 : -1);
		return new WingedEdgeUse(wedge, (byte) sign);
	}

	private Tri adjTri(int index) {
		WingedEdge wedge = eu[index].wedge;
		if (wedge.isBoundary())
			return null;
		return (this == wedge.t1 ? wedge.t2 : wedge.t1);
	}

	public void writeAdjacency(ObjectOutputStream os) throws IOException {
		os.writeObject(eu);
		os.writeObject(t);
	}

	public void readAdjacency(ObjectInputStream is) throws IOException, ClassNotFoundException {
		eu = (WingedEdgeUse[])is.readObject(); 
		t = (Tri[])is.readObject();
	}

	// utilities

	private double calcRadius() {
		// Largest center-to-corner distance, so a circle of this radius around center covers all
		// three corners.
		return Math.max(Inter.dist(center, v[0].p), Math.max(Inter.dist(center, v[1].p), Inter.dist(center, v[2].p)));
	}
	
	private Point3d calcCenter() {
		return Util.triCenter(v[0].p, v[1].p, v[2].p);
	}

	private Vector3d calcNormal() {
		return Util.triNormal(v[0].p, v[1].p, v[2].p);
	}
	
	public double getArea() {
		return Util.triArea(v[0].p, v[1].p, v[2].p);
	}
	
	public Point3d getCenter() {
		return center;
	}

	public Vector3d getNormal() {
		return normal;
	}

	public Plane3d getPlane() {
		return plane;
	}

	public double getSlope(KB kb) {
		// 0 for any node without stair data.
		return (node.stairData != null ? node.stairData.slope : 0);
	}

	public AABox getBoundingBox() { 
		return new AABox(new Point3d[] {v[0].p, v[1].p, v[2].p});
	}

	/** @return {@code true} if the given vertex is one of this triangle's corners. */
	public boolean hasVert(Vertex vert) {
		assert (vert != null);
		// Compares by identity, not equals.
		return (vert == v[0] || vert == v[1] || vert == v[2]);
	}

	/** Do exact containment test. */
	public boolean containsExact(Point3d p) {
		Point3d p0 = v[0].p, p1 = v[1].p, p2 = v[2].p;

		// Works in XY only. All three orientations must be nonnegative, so points on an edge or
		// corner count as inside; corners are expected in counterclockwise order.
		return (GeomTests.orient2d(p0.x, p0.y, p1.x, p1.y, p.x, p.y) >= 0) &&
			   (GeomTests.orient2d(p1.x, p1.y, p2.x, p2.y, p.x, p.y) >= 0) &&
			   (GeomTests.orient2d(p2.x, p2.y, p0.x, p0.y, p.x, p.y) >= 0);			
	}

	@Override
	public String toString() {
		return "TRI[" + v[0].p + "," + v[1].p + "," + v[2].p + "]" + terrain;
	}

}
