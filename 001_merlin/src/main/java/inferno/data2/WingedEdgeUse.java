package inferno.data2;

import java.io.Serializable;

import javax.vecmath.Vector3d;

/**
 * One tri's use of a winged edge. A sign of 1 runs the use from base.n1 to base.n2, -1 the other
 * way, so n1() is always the tri corner the use starts at.
 */
public class WingedEdgeUse implements Serializable {
	static final long serialVersionUID = 1L;

	public final WingedEdge wedge;
	public final byte sign;

	public WingedEdgeUse(WingedEdge wedge, byte sign) {
		this.wedge = wedge;
		this.sign = sign;
	}

	public Vertex n1() {
		return (sign > 0 ? wedge.base.n1 : wedge.base.n2);
	}

	public Vertex n2() {
		return (sign > 0 ? wedge.base.n2 : wedge.base.n1);
	}

	/** Unit vector from n1() to n2(). */
	public Vector3d edgeDir() {
		Vector3d d = new Vector3d();
		d.sub(n2().p, n1().p);
		d.normalize();
		return d;
	}
}
