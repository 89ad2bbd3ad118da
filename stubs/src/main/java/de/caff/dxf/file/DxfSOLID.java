/*
 * Small stand-in for the DXF library the code was written against: a SOLID entity (four corners in object coordinates, in the order 1, 2, 4, 3 around the outline).
 */
package de.caff.dxf.file;

import de.caff.geom.BoundingBox;
import de.caff.trafo.Point3D;
import de.caff.trafo.Transformation3D;

import java.util.Arrays;

public class DxfSOLID extends DxfEntity {
	private final Point3D[] d_corners;

	DxfSOLID(DxfFile file, DxfFile.Rec r) {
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
		add(box, concat(t, ocs()), Arrays.asList(d_corners));
	}
}
