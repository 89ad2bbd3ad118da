/*
 * Small stand-in for the DXF library the code was written against: the common part of all DXF
 * entities (layer, line type, colour, visibility, elevation and extrusion direction).
 */
package de.caff.dxf.file;

import de.caff.geom.BoundingBox;
import de.caff.trafo.Point3D;
import de.caff.trafo.Transformation3D;
import de.caff.trafo.Vector3D;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

public abstract class DxfEntity {
	private static final double STEP = Math.PI / 36;

	private final DxfFile d_file;
	private final String d_type;
	private final String d_layer;
	private final String d_ltype;
	private final short d_color;
	private final boolean d_invisible;
	private final boolean d_paperSpace;
	private final double d_elevation;
	private final Vector3D d_up;

	DxfEntity(DxfFile file, DxfFile.Rec r) {
		d_file = file;
		d_type = r.type;
		d_layer = r.str(8, "0");
		d_ltype = r.str(6, null);
		d_color = (short) r.integer(62, 256);
		d_invisible = r.integer(60, 0) == 1;
		d_paperSpace = r.integer(67, 0) == 1;
		d_elevation = r.num(38, 0);
		d_up = new Vector3D(r.num(210, 0), r.num(220, 0), r.num(230, 1));
	}

	/** Counts this entity and hands it to the converter's method for its type. */
	public void convert(AbstractBasicDxf14Converter converter, DxfFile dxf, Object coll) {
		converter.count();
		dispatch(converter, dxf, coll);
	}

	abstract void dispatch(AbstractBasicDxf14Converter converter, DxfFile dxf, Object coll);

	/** Adds the entity's points in world coordinates, transformed by t (null for none), to the box. */
	abstract void addPoints(DxfFile dxf, Transformation3D t, BoundingBox box);

	public BoundingBox getBoundingBox(DxfFile dxf) {
		BoundingBox box = new BoundingBox();
		addPoints(dxf, null, box);
		return box;
	}

	/** ACI colour: 0 is BYBLOCK, 256 BYLAYER. */
	public short getColor() {
		return d_color;
	}

	public double getElevation() {
		return d_elevation;
	}

	/** The extrusion direction (a copy). */
	public Vector3D getUpwardDirection() {
		return new Vector3D(d_up);
	}

	/** The arbitrary axis algorithm: object coordinates to world coordinates for this extrusion. */
	public Transformation3D getArbitraryAxisTransformationOrUnity() {
		Vector3D n = getUpwardDirection();
		n.normalize();
		Vector3D ax = Math.abs(n.x) < 1 / 64.0 && Math.abs(n.y) < 1 / 64.0
				? new Vector3D(n.z, 0, -n.x) // world y x n
				: new Vector3D(-n.y, n.x, 0); // world z x n
		ax.normalize();
		Vector3D ay = new Vector3D(n.y * ax.z - n.z * ax.y, n.z * ax.x - n.x * ax.z, n.x * ax.y - n.y * ax.x);
		ay.normalize();
		return new Transformation3D(ax.x, ay.x, n.x, 0, ax.y, ay.y, n.y, 0, ax.z, ay.z, n.z, 0, 0, 0, 0, 1);
	}

	/** Object coordinates at this entity's elevation to world coordinates. */
	Transformation3D ocs() {
		return new Transformation3D(getArbitraryAxisTransformationOrUnity(),
				new Transformation3D(1, 0, 0, 0, 0, 1, 0, 0, 0, 0, 1, d_elevation, 0, 0, 0, 1));
	}

	public Object getEntityType() {
		return d_type;
	}

	public String getMainAutocadClassName() {
		return d_type;
	}

	public DxfFile.Layer getLayer() {
		return d_file.layer(d_layer);
	}

	public String getLayerName() {
		return d_layer;
	}

	public String getLtypeName() {
		return d_ltype;
	}

	public boolean isInvisible() {
		return d_invisible;
	}

	boolean isPaperSpace() {
		return d_paperSpace;
	}

	/** local applied after t: t x local, either may be null. */
	static Transformation3D concat(Transformation3D t, Transformation3D local) {
		return t == null ? local : local == null ? t : new Transformation3D(t, local);
	}

	static void add(BoundingBox box, Transformation3D t, Collection<Point3D> points) {
		for (Point3D p : points) {
			Point3D q = new Point3D(p);
			if (t != null)
				t.transform(q);
			box.add(q);
		}
	}

	/** Adds the points c + u cos(a) + v sin(a) for a from a0 to a1 in steps of at most 5 degrees. */
	static void arc(List<Point3D> out, Point3D c, Vector3D u, Vector3D v, double a0, double a1) {
		int n = Math.max(2, (int) Math.ceil(Math.abs(a1 - a0) / STEP));
		for (int i = 0; i <= n; i++) {
			double a = a0 + (a1 - a0) * i / n, cos = Math.cos(a), sin = Math.sin(a);
			out.add(new Point3D(c.x + u.x * cos + v.x * sin, c.y + u.y * cos + v.y * sin, c.z + u.z * cos + v.z * sin));
		}
	}

	/**
	 * Adds the inner points of the arc from (x1, y1) to (x2, y2) at height z whose bulge (the tangent of
	 * a quarter of its angle, positive counter-clockwise) is b; nothing for a straight segment.
	 */
	static void bulge(List<Point3D> out, double x1, double y1, double x2, double y2, double z, double b) {
		if (b == 0 || (x1 == x2 && y1 == y2))
			return;
		double f = (1 - b * b) / (4 * b);
		Point3D c = new Point3D((x1 + x2) / 2 - (y2 - y1) * f, (y1 + y2) / 2 + (x2 - x1) * f, z);
		double r = Math.hypot(x1 - c.x, y1 - c.y);
		double a0 = Math.atan2(y1 - c.y, x1 - c.x);
		List<Point3D> pts = new ArrayList<>();
		arc(pts, c, new Vector3D(r, 0, 0), new Vector3D(0, r, 0), a0, a0 + 4 * Math.atan(b));
		out.addAll(pts.subList(1, pts.size() - 1));
	}
}
