/*
 * Small stand-in for the DXF library the code was written against: a VERTEX of a POLYLINE. Its position is in world coordinates, also for 2-D polylines, whose vertices the file gives in the polyline's object coordinates.
 */
package de.caff.dxf.file;

import de.caff.geom.BoundingBox;
import de.caff.trafo.Point3D;
import de.caff.trafo.Transformation3D;

import java.util.Collections;

public class DxfVERTEX extends DxfEntity {
	/** Location as given in the file. */
	final double d_x, d_y;
	private final Point3D d_position;
	private final short d_type;
	private final double d_bulge;
	private final int[] d_references;

	DxfVERTEX(DxfFile file, DxfFile.Rec r, DxfPOLYLINE polyline) {
		super(file, r);
		d_x = r.num(10, 0);
		d_y = r.num(20, 0);
		d_type = (short) r.integer(70, 0);
		d_bulge = r.num(42, 0);
		d_references = new int[] { r.integer(71, 0), r.integer(72, 0), r.integer(73, 0), r.integer(74, 0) };
		if (polyline.is2D()) {
			d_position = new Point3D(d_x, d_y, polyline.getZ());
			polyline.getArbitraryAxisTransformationOrUnity().transform(d_position);
		} else {
			d_position = r.point(10);
		}
	}

	/** Flags: 32 3-D polyline vertex, 64 mesh vertex, 128 polyface face record (with 64: its vertex). */
	public short getType() {
		return d_type;
	}

	public Point3D getPosition() {
		return d_position;
	}

	public double getBulge() {
		return d_bulge;
	}

	/** The vertex numbers of a polyface face record (1-based, negative for an invisible edge, 0 unused). */
	public int[] getReferences() {
		return d_references;
	}

	@Override
	void dispatch(AbstractBasicDxf14Converter converter, DxfFile dxf, Object coll) {
		// a vertex is converted as part of its polyline
	}

	@Override
	void addPoints(DxfFile dxf, Transformation3D t, BoundingBox box) {
		add(box, t, Collections.singletonList(d_position));
	}
}
