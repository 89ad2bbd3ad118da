package eltabex.legacy_2006_2.domain;

import java.io.Serializable;
import java.util.Collection;
import java.util.Vector;

import javax.vecmath.Point3d;

import org.jscience.physics.units.Unit;

import eltabex.legacy_2006_2.UnitPoint2D;
import eltabex.legacy_2006_2.UnitPoint3D;
import eltabex.legacy_2006_2.domain.rasterization.BlockFragGenerator;
import eltabex.legacy_2006_2.domain.rasterization.FDSRasterization;
import eltabex.legacy_2006_2.domain.rasterization.IFDSFragGenerator;
import eltabex.legacy_2006_2.geom.Geometry;
import eltabex.legacy_2006_2.geom.PrimProps;
import eltabex.legacy_2006_2.geom.Prism;
import eltabex.legacy_2006_2.io.FDSInputRecord;
import eltabex.legacy_2006_2.melvotra.units.UnitDouble;

/**
 * A box standing on a line in plan that need not follow the axes (a wall, or a hole through one):
 * the line from start to end, the thickness across it, from bottom to top. FDS 4 has no record
 * for it: it is written as the blocks of the cells it fills.
 */
public abstract class AUnalignedFDSObject extends AbstractFDSObject implements Serializable, Cloneable {
	static final long serialVersionUID = 1L;

	public static final int NUM_FACES = 6;
	private static final String[] FACE_NAMES = { "Start", "End", "Right", "Left", "Bottom", "Top" };

	private UnitPoint2D d_start;
	private UnitPoint2D d_end;
	private UnitDouble d_bottom;
	private UnitDouble d_top;
	private UnitDouble d_thickness;

	public AUnalignedFDSObject(UnitPoint2D start, UnitPoint2D end, UnitDouble bottom, UnitDouble top, UnitDouble thickness,
			String name, Material mat) {
		super(name);
		d_start = start;
		d_end = end;
		d_bottom = bottom;
		d_top = top;
		d_thickness = thickness;
		d_faces = new Vector<IFace>(NUM_FACES);
		for (byte i = 0; i < NUM_FACES; i++)
			d_faces.add(new UnalignedFace(this, i, mat));
	}

	public UnitPoint2D getStartPoint() { return d_start; }
	public UnitPoint2D getEndPoint() { return d_end; }
	public UnitDouble getBottom() { return d_bottom; }
	public UnitDouble getTop() { return d_top; }
	public UnitDouble getThickness() { return d_thickness; }

	/** The eight corners: the bottom right of start, of end, bottom left of end, of start, then the same on top. */
	Prism getPrism() {
		Unit lu = Geometry.GEOM_LENGTH_UNIT;
		double sx = d_start.x.getValue(lu), sy = d_start.y.getValue(lu);
		double ex = d_end.x.getValue(lu), ey = d_end.y.getValue(lu);
		double len = Math.hypot(ex - sx, ey - sy);
		double half = d_thickness.getValue(lu) / 2;
		double nx = len == 0 ? 0 : -(ey - sy) / len * half, ny = len == 0 ? 0 : (ex - sx) / len * half;
		double b = d_bottom.getValue(lu), t = d_top.getValue(lu);
		return new Prism(new Point3d[] { new Point3d(sx - nx, sy - ny, b), new Point3d(ex - nx, ey - ny, b),
				new Point3d(ex + nx, ey + ny, b), new Point3d(sx + nx, sy + ny, b), new Point3d(sx - nx, sy - ny, t),
				new Point3d(ex - nx, ey - ny, t), new Point3d(ex + nx, ey + ny, t), new Point3d(sx + nx, sy + ny, t) });
	}

	/** The corners of a face as unit points. */
	static UnitPoint3D[] verts(eltabex.legacy_2006_2.geom.Primitive face) {
		Point3d[] p = face.getPoints();
		UnitPoint3D[] verts = new UnitPoint3D[p.length];
		for (int m = 0; m < p.length; m++)
			verts[m] = new UnitPoint3D(p[m], Geometry.GEOM_LENGTH_UNIT);
		return verts;
	}

	public int getNumFaces() {
		return NUM_FACES;
	}

	public Material getMaterial(int faceIndex) {
		return d_faces.get(faceIndex).getMaterial();
	}

	public void setMaterial(int faceIndex, Material mat) {
		d_faces.get(faceIndex).setMaterial(mat);
	}

	public boolean equals(Object obj) {
		if (!super.equals(obj) || obj.getClass() != getClass())
			return false;
		AUnalignedFDSObject w = (AUnalignedFDSObject) obj;
		return d_start.equals(w.d_start) && d_end.equals(w.d_end) && d_bottom.equals(w.d_bottom) && d_top.equals(w.d_top)
				&& d_thickness.equals(w.d_thickness);
	}

	public boolean isRasterizable() {
		return true;
	}

	public IFDSFragGenerator getInteriorFragGenerator() {
		return null;
	}

	/** Written as the blocks of its rasterization (see FDSInputFile), so it adds no record itself. */
	public void getInputRecords(Collection<FDSInputRecord> recs) {
	}

	public String getFDSType() {
		return "OBST";
	}

	static class UnalignedFace extends AbstractFace {
		static final long serialVersionUID = 1L;

		private AUnalignedFDSObject d_obj;
		private byte d_index;

		UnalignedFace(AUnalignedFDSObject obj, byte index, Material mat) {
			super(mat);
			d_obj = obj;
			d_index = index;
		}

		public String getName() {
			return FACE_NAMES[d_index];
		}

		public void getGeometry(Geometry g) {
			eltabex.legacy_2006_2.geom.Quad q = d_obj.getPrism().getFace(d_index);
			q.setProps(new PrimProps(getMaterial(), d_obj.getColor()));
			g.addQuad(q);
		}

		public UnitPoint3D[] getVerts() {
			return verts(d_obj.getPrism().getFace(d_index));
		}

		public FDSObject getAttachedObj() {
			return d_obj;
		}

		/** A wall's faces are filled with blocks; a hole's are not. */
		public IFDSFragGenerator getFDSFragGenerator() {
			if (!(d_obj instanceof Wall))
				return null;
			final Wall w = (Wall) d_obj;
			return new BlockFragGenerator(new AFDSFaceProps(this) {
				public boolean isThickened() {
					return w.isThickened();
				}

				public boolean permitsHoles() {
					return w.permitsHole();
				}

				public boolean isSawtoothed() {
					return w.isSawtoothed();
				}
			}, FDSRasterization.getCellPriority(w.isThickened(), true, w.isSawtoothed()));
		}
	}
}
