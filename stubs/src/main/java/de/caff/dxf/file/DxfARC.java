/*
 * Small stand-in for the DXF library the code was written against: an ARC entity (angles in degrees in the file, in radians from the getters).
 */
package de.caff.dxf.file;

import de.caff.geom.BoundingBox;
import de.caff.trafo.Transformation3D;

public class DxfARC extends DxfCIRCLE {
	private final double d_start;
	private final double d_end;

	DxfARC(DxfFile file, DxfFile.Rec r) {
		super(file, r);
		d_start = Math.toRadians(r.num(50, 0));
		d_end = Math.toRadians(r.num(51, 360));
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
		addArc(t, box, d_start, d_end < d_start ? d_end + 2 * Math.PI : d_end);
	}
}
