/*
 * Small stand-in for the DXF library the code was written against: a POLYLINE entity with its VERTEX entities: a 2-D polyline (flags without 8, 16 and 64), a 3-D polyline (8), a polygon mesh (16) or a polyface mesh (64).
 */
package de.caff.dxf.file;

import de.caff.geom.BoundingBox;
import de.caff.trafo.Point3D;
import de.caff.trafo.Transformation3D;

import java.util.ArrayList;
import java.util.List;

public class DxfPOLYLINE extends DxfEntity {
	private final short d_type;
	private final int d_m;
	private final int d_n;
	private final double d_z;
	private final List<DxfEntity> d_vertices = new ArrayList<>();

	DxfPOLYLINE(DxfFile file, DxfFile.Rec r) {
		super(file, r);
		d_type = (short) r.integer(70, 0);
		d_m = r.integer(71, 0);
		d_n = r.integer(72, 0);
		d_z = r.num(30, 0);
	}

	List<DxfEntity> list() {
		return d_vertices;
	}

	boolean is2D() {
		return (d_type & (8 | 16 | 64)) == 0;
	}

	/** Height of a 2-D polyline in its object coordinates. */
	double getZ() {
		return d_z;
	}

	/** Flags: 1 closed, 8 3-D polyline, 16 polygon mesh, 32 mesh closed in N, 64 polyface mesh. */
	public short getType() {
		return d_type;
	}

	/** Vertex count M of a polygon mesh. */
	public int getNrCtrlU() {
		return d_m;
	}

	/** Vertex count N of a polygon mesh. */
	public int getNrCtrlV() {
		return d_n;
	}

	/** Number of vertices of a polyface mesh. */
	public int getNrPolyMeshKnots() {
		return d_m;
	}

	/** Number of faces of a polyface mesh. */
	public int getNrPolyMeshFaces() {
		return d_n;
	}

	/** The DxfVERTEX entities, in file order. */
	public DxfEntitySet getVertices() {
		return new DxfEntitySet(d_vertices);
	}

	@Override
	void dispatch(AbstractBasicDxf14Converter converter, DxfFile dxf, Object coll) {
		converter.convert(this, dxf, coll);
	}

	@Override
	void addPoints(DxfFile dxf, Transformation3D t, BoundingBox box) {
		List<Point3D> pts = new ArrayList<>();
		if (!is2D()) {
			for (DxfEntity e : d_vertices) {
				DxfVERTEX v = (DxfVERTEX) e;
				if ((d_type & 64) == 0 || (v.getType() & 64) != 0)
					pts.add(v.getPosition());
			}
			add(box, t, pts);
			return;
		}
		int n = d_vertices.size();
		for (int i = 0; i < n; i++) {
			DxfVERTEX v = (DxfVERTEX) d_vertices.get(i), w = (DxfVERTEX) d_vertices.get((i + 1) % n);
			pts.add(new Point3D(v.d_x, v.d_y, d_z));
			if (i < n - 1 || (d_type & 1) != 0)
				bulge(pts, v.d_x, v.d_y, w.d_x, w.d_y, d_z, v.getBulge());
		}
		add(box, concat(t, getArbitraryAxisTransformationOrUnity()), pts);
	}
}
