package melvotra.geometry.nmt;

import java.io.Serializable;

import javax.vecmath.Vector3d;

import melvotra.geometry.IParametric3D;

/**
 * An edge as a face loop runs along it: from v1 to v2 when orient is true, else backwards.
 */
public class EdgeUse implements Serializable {
	private static final long serialVersionUID = 1L;

	public final Edge edge;
	public final boolean orient;

	public EdgeUse(Edge edge, boolean orient) {
		this.edge = edge;
		this.orient = orient;
	}

	public Vertex v1() {
		return orient ? edge.v1 : edge.v2;
	}

	public Vertex v2() {
		return orient ? edge.v2 : edge.v1;
	}

	public IParametric3D curve() {
		return orient ? edge.curve : edge.curve.reverse();
	}

	public Vector3d getTangent(double t) {
		return curve().getTangent(t);
	}
}
