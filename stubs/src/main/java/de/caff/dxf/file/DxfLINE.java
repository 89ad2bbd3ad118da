/*
 * Small stand-in for the DXF library the code was written against: a LINE entity (end points in world coordinates).
 */
package de.caff.dxf.file;

import de.caff.geom.BoundingBox;
import de.caff.trafo.Point3D;
import de.caff.trafo.Transformation3D;

import java.util.Arrays;

public class DxfLINE extends DxfEntity {
	private final Point3D d_start;
	private final Point3D d_end;

	DxfLINE(DxfFile file, DxfFile.Rec r) {
		super(file, r);
		d_start = r.point(10);
		d_end = r.point(11);
	}

	public Point3D getStartPoint() {
		return d_start;
	}

	public Point3D getEndPoint() {
		return d_end;
	}

	@Override
	void dispatch(AbstractBasicDxf14Converter converter, DxfFile dxf, Object coll) {
		converter.convert(this, dxf, coll);
	}

	@Override
	void addPoints(DxfFile dxf, Transformation3D t, BoundingBox box) {
		add(box, t, Arrays.asList(d_start, d_end));
	}
}
