package inferno.data2;

import java.io.Serializable;

import javax.vecmath.Point3d;

/**
 * An undirected mesh edge between two vertices, shared by the winged edges built on it.
 */
public class Edge implements Serializable {
	static final long serialVersionUID = 1L;

	public final Vertex n1, n2;

	public Edge(Vertex n1, Vertex n2) {
		this.n1 = n1;
		this.n2 = n2;
	}

	public Point3d midpoint() {
		Point3d m = new Point3d();
		m.interpolate(n1.p, n2.p, .5);
		return m;
	}
}
