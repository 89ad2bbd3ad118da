package eltabex.legacy_2006_2.geom;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import javax.vecmath.Point3d;
import javax.vecmath.Vector3d;

import org.jscience.physics.units.SI;
import org.jscience.physics.units.Unit;

import eltabex.legacy_2006_2.melvotra.scene3d.Point3D;

/**
 * The primitives an object of the 2006 model draws, collected per call; coordinates are in
 * GEOM_LENGTH_UNIT.
 */
public class Geometry {
	public static final Unit GEOM_LENGTH_UNIT = SI.METER;

	public static final Vector3d VEC3D_XNEG = new Vector3d(-1, 0, 0);
	public static final Vector3d VEC3D_XPOS = new Vector3d(1, 0, 0);
	public static final Vector3d VEC3D_YNEG = new Vector3d(0, -1, 0);
	public static final Vector3d VEC3D_YPOS = new Vector3d(0, 1, 0);
	public static final Vector3d VEC3D_ZNEG = new Vector3d(0, 0, -1);
	public static final Vector3d VEC3D_ZPOS = new Vector3d(0, 0, 1);

	private final List<Quad> d_quads = new ArrayList<Quad>();
	private final List<Triangle> d_triangles = new ArrayList<Triangle>();
	private final List<Line> d_lines = new ArrayList<Line>();

	public void addQuad(Quad q) {
		d_quads.add(q);
	}

	public void addTriangle(Triangle t) {
		d_triangles.add(t);
	}

	public void addLine(Line l) {
		d_lines.add(l);
	}

	public Collection<Quad> getQuads() {
		return d_quads;
	}

	public Collection<Triangle> getTriangles() {
		return d_triangles;
	}

	public void clear() {
		d_quads.clear();
		d_triangles.clear();
		d_lines.clear();
	}

	/** The lowest coordinates over the quads and triangles; null when there are none. */
	public Point3D getMinPoint() {
		return bound(true);
	}

	public Point3D getMaxPoint() {
		return bound(false);
	}

	private Point3D bound(boolean min) {
		Point3D b = null;
		List<Primitive> prims = new ArrayList<Primitive>(d_quads);
		prims.addAll(d_triangles);
		for (Primitive prim : prims) {
			for (Point3d p : prim.getPoints()) {
				if (b == null)
					b = new Point3D(p.x, p.y, p.z);
				else if (min) {
					b.x = Math.min(b.x, p.x);
					b.y = Math.min(b.y, p.y);
					b.z = Math.min(b.z, p.z);
				} else {
					b.x = Math.max(b.x, p.x);
					b.y = Math.max(b.y, p.y);
					b.z = Math.max(b.z, p.z);
				}
			}
		}
		return b;
	}
}
