package inferno.data2;

import java.io.Serializable;

import javax.vecmath.Point3d;

/**
 * A point together with the mesh tri it lies on. The point is held by reference.
 */
public class TriPoint implements Serializable {
	static final long serialVersionUID = 1L;

	public Tri tri;
	public Point3d p;

	public TriPoint() {
	}

	public TriPoint(Tri tri, Point3d p) {
		set(tri, p);
	}

	public void set(Tri tri, Point3d p) {
		this.tri = tri;
		this.p = p;
	}

	@Override
	public String toString() {
		return "TriPoint[" + p + "] " + tri;
	}
}
