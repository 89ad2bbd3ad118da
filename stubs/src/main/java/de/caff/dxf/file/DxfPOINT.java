/*
 * Small stand-in for the DXF library the code was written against: a POINT entity (position in world coordinates).
 */
package de.caff.dxf.file;

import de.caff.geom.BoundingBox;
import de.caff.trafo.Point3D;
import de.caff.trafo.Transformation3D;

import java.util.Collections;

public class DxfPOINT extends DxfEntity {
	private final Point3D d_position;

	DxfPOINT(DxfFile file, DxfFile.Rec r) {
		super(file, r);
		d_position = r.point(10);
	}

	public Point3D getPosition() {
		return d_position;
	}

	@Override
	void dispatch(AbstractBasicDxf14Converter converter, DxfFile dxf, Object coll) {
		converter.convert(this, dxf, coll);
	}

	@Override
	void addPoints(DxfFile dxf, Transformation3D t, BoundingBox box) {
		add(box, t, Collections.singletonList(d_position));
	}
}
