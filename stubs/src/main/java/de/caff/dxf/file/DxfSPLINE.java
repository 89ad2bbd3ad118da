/*
 * Small stand-in for the DXF library the code was written against: a SPLINE entity. It is read for its common data and its control points, which bound the curve; the curve itself is not evaluated.
 */
package de.caff.dxf.file;

import de.caff.geom.BoundingBox;
import de.caff.trafo.Point3D;
import de.caff.trafo.Transformation3D;

import java.util.ArrayList;
import java.util.List;

public class DxfSPLINE extends DxfEntity {
	private final List<Point3D> d_controlPoints = new ArrayList<>();

	DxfSPLINE(DxfFile file, DxfFile.Rec r) {
		super(file, r);
		Point3D p = null;
		for (int i = 0; i < r.codes.size(); i++) {
			int code = r.codes.get(i);
			if (code == 10)
				d_controlPoints.add(p = new Point3D(Double.parseDouble(r.values.get(i)), 0, 0));
			else if (code == 20 && p != null)
				p.y = Double.parseDouble(r.values.get(i));
			else if (code == 30 && p != null)
				p.z = Double.parseDouble(r.values.get(i));
		}
	}

	@Override
	void dispatch(AbstractBasicDxf14Converter converter, DxfFile dxf, Object coll) {
		converter.convert(this, dxf, coll);
	}

	@Override
	void addPoints(DxfFile dxf, Transformation3D t, BoundingBox box) {
		add(box, t, d_controlPoints);
	}
}
