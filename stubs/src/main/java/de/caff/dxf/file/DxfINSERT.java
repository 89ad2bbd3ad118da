/*
 * Small stand-in for the DXF library the code was written against: an INSERT entity: a block placed at a point (object coordinates) with scale and rotation (degrees in the file, radians from the getter), repeated in rows and columns.
 */
package de.caff.dxf.file;

import de.caff.geom.BoundingBox;
import de.caff.trafo.Point3D;
import de.caff.trafo.Transformation3D;

import java.util.Collections;

public class DxfINSERT extends DxfEntity {
	private final String d_block;
	private final Point3D d_point;
	private final double d_sx, d_sy, d_sz;
	private final double d_rotation;
	private final int d_columns, d_rows;
	private final double d_columnDistance, d_rowDistance;

	DxfINSERT(DxfFile file, DxfFile.Rec r) {
		super(file, r);
		d_block = r.str(2, "");
		d_point = r.point(10);
		d_sx = r.num(41, 1);
		d_sy = r.num(42, 1);
		d_sz = r.num(43, 1);
		d_rotation = Math.toRadians(r.num(50, 0));
		d_columns = r.integer(70, 1);
		d_rows = r.integer(71, 1);
		d_columnDistance = r.num(44, 0);
		d_rowDistance = r.num(45, 0);
	}

	public String getBlockName() {
		return d_block;
	}

	public Point3D getInsertPoint() {
		return d_point;
	}

	public double getScaleX() {
		return d_sx;
	}

	public double getScaleY() {
		return d_sy;
	}

	public double getScaleZ() {
		return d_sz;
	}

	public double getRotation() {
		return d_rotation;
	}

	public int getRows() {
		return d_rows;
	}

	public int getColumns() {
		return d_columns;
	}

	public double getRowDistance() {
		return d_rowDistance;
	}

	public double getColumnDistance() {
		return d_columnDistance;
	}

	/** The inserted block (as the only entity of the set), or no entity if the file lacks it. */
	public DxfEntitySet getSubEntities(DxfFile dxf) {
		DxfBLOCK block = dxf.block(d_block);
		return new DxfEntitySet(block == null ? Collections.emptyList() : Collections.singletonList(block));
	}

	@Override
	void dispatch(AbstractBasicDxf14Converter converter, DxfFile dxf, Object coll) {
		converter.convert(this, dxf, coll);
	}

	@Override
	void addPoints(DxfFile dxf, Transformation3D t, BoundingBox box) {
		DxfBLOCK block = dxf.block(d_block);
		if (block == null)
			return;
		double cos = Math.cos(d_rotation), sin = Math.sin(d_rotation);
		for (int row = 0; row < d_rows; row++) {
			for (int col = 0; col < d_columns; col++) {
				// insert point x rotation x offset of the copy x scale, in object coordinates
				double x = col * d_columnDistance, y = row * d_rowDistance;
				Transformation3D copy = new Transformation3D(cos * d_sx, -sin * d_sy, 0, d_point.x + cos * x - sin * y,
						sin * d_sx, cos * d_sy, 0, d_point.y + sin * x + cos * y, 0, 0, d_sz, d_point.z, 0, 0, 0, 1);
				block.addPoints(dxf, concat(t, new Transformation3D(ocs(), copy)), box);
			}
		}
	}
}
