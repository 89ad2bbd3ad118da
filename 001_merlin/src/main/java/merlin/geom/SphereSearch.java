/*
 * Holds a sphere center and radius as search geometry. Only getBounds does work. getClosestPoints
 * and getExtensions add nothing, so ray searches can reach it by bounds but never collect points
 * from it.
 */
package merlin.geom;

import java.util.Collection;

import javax.vecmath.Point3d;
import javax.vecmath.Vector3d;

import melvotra.geometry.AABox;
import melvotra.geometry.RTree;
import melvotra.geometry.Util3D;

/** A rather incomplete solid-sphere search geometry
 */
public class SphereSearch extends AGeom {
	private final Point3d d_location;
	private final double d_radius;

	public SphereSearch(IGeomSource source, Point3d loc, double radius) {
		super(source);
		d_location = loc;
		d_radius = radius;
	}

	public void getClosestPoints(Collection<Point3d> list, int type, Point3d pkA, Point3d pkB, Vector3d pkDirN, RTree.IRTreeTest tester) {
	}

	/** The axis-aligned box enclosing the sphere, described by its center and radius */
	public AABox getBounds() {
		// Example: center (1,2,3) with radius 2 gives a box from (-1,0,1) to (3,4,5).
		Vector3d diag = new Vector3d(d_radius, d_radius, d_radius);
		Point3d min = Util3D.sub(d_location, diag);
		Point3d max = Util3D.add(d_location, diag);
		return new AABox(min, max);
	}

	public Point3d getLoc() {
		return d_location;
	}

	public double getRadius() {
		return d_radius;
	}

	public void getExtensions(Collection<SearchGeom> extensionGeom) {
	}
}
