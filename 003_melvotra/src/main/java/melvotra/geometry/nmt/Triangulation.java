package melvotra.geometry.nmt;

import javax.vecmath.Point3d;

/**
 * Triangles over verts, three indexes each, wound counter-clockwise about their face normal.
 */
public class Triangulation {
	public final Point3d[] verts;
	public final int[] tris;

	public Triangulation(Point3d[] verts, int[] tris) {
		this.verts = verts;
		this.tris = tris;
	}
}
