/*
 * Small stand-in for the DXF library the code was written against: a 3DFACE entity (four corners in world coordinates; a repeated third corner makes a triangle).
 */
package de.caff.dxf.file;

import de.caff.geom.BoundingBox;
import de.caff.trafo.Point3D;
import de.caff.trafo.Transformation3D;

import java.util.Arrays;

public class Dxf3DFACE extends DxfEntity {
	private final Point3D[] d_corners;

	Dxf3DFACE(DxfFile file, DxfFile.Rec r) {
		super(file, r);
		d_corners = r.corners();
	}

	public Point3D[] getCorners() {
		return d_corners;
	}

	@Override
	void dispatch(AbstractBasicDxf14Converter converter, DxfFile dxf, Object coll) {
		converter.convert(this, dxf, coll);
	}

	@Override
	void addPoints(DxfFile dxf, Transformation3D t, BoundingBox box) {
		add(box, t, Arrays.asList(d_corners));
	}
}
