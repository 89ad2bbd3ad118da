/*
 * Mesh edge shared by up to two triangles, with a type in data marking it as boundary, exit door
 * or door. triForPt picks the neighbour containing a point from the point's side of this edge, and
 * it needs the neighbours' edge uses set first.
 */
package inferno.data2;

import java.io.Serializable;

import javax.vecmath.Point3d;

import melvotra.delaunay.GeomTests;

public class WingedEdge implements Serializable {
	static final long serialVersionUID = 1L;

	public final int id;
	public final EdgeData data;
	public final Edge base;
	public final Tri t1, t2;
	
	public WingedEdge(int id, EdgeData data, Edge base, Tri t1, Tri t2) {
		this.id = id;
		this.data = data;
		this.base = base;
		this.t1 = t1;
		this.t2 = t2;
	}
	
	public Tri triForPt(Point3d p) {
		// find left and right
		// find this edge's use in the left tri
		Tri left = null, right = null;
		if (t1 != null) {
			left = t1;
			right = t2;
		} else {
			left = t2;
			right = t1;
		}
		for (int j = 0; j < 3; ++j) {
			WingedEdgeUse e = left.eu[j];
			if (e.wedge != this) continue;
			Vertex n1 = e.n1();
			Vertex n2 = e.n2();
			// A nonnegative value puts the point left of or on n1 to n2 as this triangle uses the
			// edge, so it belongs to left. Otherwise it belongs to right, which may be null.
			double area = GeomTests.orient2d(n1.p.x, n1.p.y, n2.p.x, n2.p.y, p.x, p.y);
			return (area >= 0 ? left : right);
		}
		assert (false);
		return null;
	}
	
	
	public boolean isBoundary() {
		return data.type == EdgeData.EDGE_BOUNDARY;
	}
	
	public boolean isExit() {
		return data.type == EdgeData.EDGE_EXIT_DOOR;
	}
	
	public boolean isDoor() {
		// A bit test, so any type with the EDGE_DOOR bit set counts.
		return (data.type & EdgeData.EDGE_DOOR) > 0;
	}
	
	public Tri getAdjTri(Tri tri) {
		return (tri == t1 ? t2 : t1);
	}
	
	public Tri[] getAdjTris() {
		// Drops null neighbours and lists a repeated one once; for example, t1 == t2 yields a
		// one-element array.
		if (t1 == null || t2 == null || t1 == t2) {
			if (t1 != null) return new Tri[] {t1};
			if (t2 != null) return new Tri[] {t2};
			return new Tri[] {};
		}
		return new Tri[] {t1, t2};
	}
	
	@Override
	public String toString() {
		return String.format("WingedEdge[%s -> %s] : %d (%d, %d)", base.n1.p.toString(), base.n2.p.toString(), data.type,
				(t1 != null ? t1.id : -1), (t2 != null ? t2.id : -1));
	}
}
