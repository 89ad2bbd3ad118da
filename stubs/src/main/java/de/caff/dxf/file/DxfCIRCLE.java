/*
 * Small stand-in for the DXF library the code was written against: a CIRCLE entity (centre in object coordinates).
 */
package de.caff.dxf.file;

import de.caff.geom.BoundingBox;
import de.caff.trafo.Point3D;
import de.caff.trafo.Transformation3D;
import de.caff.trafo.Vector3D;

import java.util.ArrayList;
import java.util.List;

public class DxfCIRCLE extends DxfEntity {
	private final Point3D d_center;
	private final double d_radius;

	DxfCIRCLE(DxfFile file, DxfFile.Rec r) {
		super(file, r);
		d_center = r.point(10);
		d_radius = r.num(40, 0);
	}

	public Point3D getCenter() {
		return d_center;
	}

	public double getRadius() {
		return d_radius;
	}

	@Override
	void dispatch(AbstractBasicDxf14Converter converter, DxfFile dxf, Object coll) {
		converter.convert(this, dxf, coll);
	}

	/** Adds the points of the arc from a0 to a1 (radians, counter-clockwise). */
	void addArc(Transformation3D t, BoundingBox box, double a0, double a1) {
		List<Point3D> pts = new ArrayList<>();
		arc(pts, d_center, new Vector3D(d_radius, 0, 0), new Vector3D(0, d_radius, 0), a0, a1);
		add(box, concat(t, ocs()), pts);
	}

	@Override
	void addPoints(DxfFile dxf, Transformation3D t, BoundingBox box) {
		addArc(t, box, 0, 2 * Math.PI);
	}
}
