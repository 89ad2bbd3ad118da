/*
 * Small stand-in for the DXF library the code was written against: an LWPOLYLINE entity (2-D vertices with bulges, in object coordinates at the entity's elevation).
 */
package de.caff.dxf.file;

import de.caff.geom.BoundingBox;
import de.caff.trafo.Point3D;
import de.caff.trafo.Transformation3D;

import java.util.ArrayList;
import java.util.List;

public class DxfLWPOLYLINE extends DxfEntity {
	private final short d_type;
	private final LwVertex[] d_vertices;

	DxfLWPOLYLINE(DxfFile file, DxfFile.Rec r) {
		super(file, r);
		d_type = (short) r.integer(70, 0);
		List<LwVertex> vertices = new ArrayList<>();
		LwVertex v = null;
		for (int i = 0; i < r.codes.size(); i++) {
			int code = r.codes.get(i);
			if (code == 10)
				vertices.add(v = new LwVertex(Double.parseDouble(r.values.get(i))));
			else if (code == 20 && v != null)
				v.d_y = Double.parseDouble(r.values.get(i));
			else if (code == 42 && v != null)
				v.d_bulge = Double.parseDouble(r.values.get(i));
		}
		d_vertices = vertices.toArray(new LwVertex[vertices.size()]);
	}

	/** Flags: 1 closed. */
	public short getType() {
		return d_type;
	}

	public LwVertex[] getVertices() {
		return d_vertices;
	}

	@Override
	void dispatch(AbstractBasicDxf14Converter converter, DxfFile dxf, Object coll) {
		converter.convert(this, dxf, coll);
	}

	@Override
	void addPoints(DxfFile dxf, Transformation3D t, BoundingBox box) {
		List<Point3D> pts = new ArrayList<>();
		int n = d_vertices.length;
		for (int i = 0; i < n; i++) {
			LwVertex v = d_vertices[i], w = d_vertices[(i + 1) % n];
			pts.add(v.getPosition());
			if (i < n - 1 || (d_type & 1) != 0)
				bulge(pts, v.d_x, v.d_y, w.d_x, w.d_y, 0, v.d_bulge);
		}
		add(box, concat(t, ocs()), pts);
	}

	/** One vertex; its bulge applies to the segment to the next vertex. */
	public static class LwVertex {
		private final double d_x;
		private double d_y;
		private double d_bulge;

		LwVertex(double x) {
			d_x = x;
		}

		public double getX() {
			return d_x;
		}

		public double getY() {
			return d_y;
		}

		public double getBulge() {
			return d_bulge;
		}

		public Point3D getPosition() {
			return new Point3D(d_x, d_y, 0);
		}
	}
}
