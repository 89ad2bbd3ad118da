/*
 * Small stand-in for the DXF library the code was written against: an ELLIPSE entity (centre and major axis in world coordinates, parameters in radians).
 */
package de.caff.dxf.file;

import de.caff.geom.BoundingBox;
import de.caff.trafo.Point3D;
import de.caff.trafo.Transformation3D;
import de.caff.trafo.Vector3D;

import java.util.ArrayList;
import java.util.List;

public class DxfELLIPSE extends DxfEntity {
	private final Point3D d_center;
	private final Vector3D d_axis;
	private final double d_ratio;
	private final double d_start;
	private final double d_end;

	DxfELLIPSE(DxfFile file, DxfFile.Rec r) {
		super(file, r);
		d_center = r.point(10);
		Point3D a = r.point(11);
		d_axis = new Vector3D(a.x, a.y, a.z);
		d_ratio = r.num(40, 1);
		d_start = r.num(41, 0);
		d_end = r.num(42, 2 * Math.PI);
	}

	public Point3D getCenter() {
		return d_center;
	}

	/** The major axis, relative to the centre. */
	public Vector3D getAxisDir() {
		return d_axis;
	}

	public double getAspectRatio() {
		return d_ratio;
	}

	public double getStartAngle() {
		return d_start;
	}

	public double getEndAngle() {
		return d_end;
	}

	@Override
	void dispatch(AbstractBasicDxf14Converter converter, DxfFile dxf, Object coll) {
		converter.convert(this, dxf, coll);
	}

	@Override
	void addPoints(DxfFile dxf, Transformation3D t, BoundingBox box) {
		Vector3D n = getUpwardDirection();
		n.normalize();
		Vector3D u = d_axis;
		Vector3D v = new Vector3D((n.y * u.z - n.z * u.y) * d_ratio, (n.z * u.x - n.x * u.z) * d_ratio, (n.x * u.y - n.y * u.x) * d_ratio);
		List<Point3D> pts = new ArrayList<>();
		arc(pts, d_center, u, v, d_start, d_end < d_start ? d_end + 2 * Math.PI : d_end);
		add(box, t, pts);
	}
}
