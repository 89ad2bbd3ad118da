/*
 * Small stand-in for the DXF library the code was written against: a BLOCK definition: its base point and entities.
 */
package de.caff.dxf.file;

import de.caff.geom.BoundingBox;
import de.caff.trafo.Point3D;
import de.caff.trafo.Transformation3D;

import java.util.ArrayList;
import java.util.List;

public class DxfBLOCK extends DxfEntity {
	private final String d_name;
	private final Point3D d_base;
	private final List<DxfEntity> d_entities = new ArrayList<>();

	DxfBLOCK(DxfFile file, DxfFile.Rec r) {
		super(file, r);
		d_name = r.str(2, "");
		d_base = r.point(10);
	}

	List<DxfEntity> list() {
		return d_entities;
	}

	public Point3D getBasePoint() {
		return d_base;
	}

	public String getBlockName() {
		return d_name;
	}

	public DxfEntitySet getEntities() {
		return new DxfEntitySet(d_entities);
	}

	@Override
	void dispatch(AbstractBasicDxf14Converter converter, DxfFile dxf, Object coll) {
		converter.convert(this, dxf, coll);
	}

	/** The entities' points relative to the base point. */
	@Override
	void addPoints(DxfFile dxf, Transformation3D t, BoundingBox box) {
		Transformation3D toBase = new Transformation3D(1, 0, 0, -d_base.x, 0, 1, 0, -d_base.y, 0, 0, 1, -d_base.z, 0, 0, 0, 1);
		getEntities().addPoints(dxf, concat(t, toBase), box);
	}
}
