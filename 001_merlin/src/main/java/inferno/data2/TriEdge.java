/*
 * Pairs a triangle with one of its winged edges as a value key; equality needs both parts equal,
 * and the hash sums both hashes.
 */
package inferno.data2;

import java.io.Serializable;

public class TriEdge implements Serializable {
	static final long serialVersionUID = 1L;
	public Tri tri;
	public WingedEdge edge;
	public TriEdge(Tri t, WingedEdge e) {
		tri = t;
		edge = e;
	}
	@Override
	public int hashCode() {
		return tri.hashCode() + edge.hashCode();
	}
	@Override
	public boolean equals(Object o) {
		if (o == this) return true;
		if (!(o instanceof TriEdge)) return false;
		TriEdge te = (TriEdge)o;
		return tri.equals(te.tri) && edge.equals(te.edge);		
	}
}
