package eltabex.legacy_2006_2.domain;

import java.io.Serializable;
import java.util.Collection;
import java.util.Vector;

import javax.vecmath.Point3d;
import javax.vecmath.Vector3d;

import org.jscience.physics.units.Unit;

import eltabex.legacy_2006_2.UnitPoint3D;
import eltabex.legacy_2006_2.domain.rasterization.BlockFragGenerator;
import eltabex.legacy_2006_2.domain.rasterization.FDSRasterization;
import eltabex.legacy_2006_2.domain.rasterization.IFDSFragGenerator;
import eltabex.legacy_2006_2.geom.Geometry;
import eltabex.legacy_2006_2.geom.PrimProps;
import eltabex.legacy_2006_2.geom.Quad;
import eltabex.legacy_2006_2.geom.Triangle;
import eltabex.legacy_2006_2.io.FDSInputRecord;
import eltabex.legacy_2006_2.melvotra.units.UnitDouble;

/**
 * A slab: a triangle extruded against its normal by a thickness. Faces: the triangle, the
 * extruded triangle, then the sides p1-p2, p2-p3, p3-p1. Written to FDS 4 as its rasterization.
 */
public class Slab extends AbstractFDSObject implements Serializable, Cloneable {
	static final long serialVersionUID = 1L;

	public static final int NUM_FACES = 5;
	private static final String[] FACE_NAMES = { "Points", "Extruded Points", "P1-P2", "P2-P3", "P3-P1" };

	private boolean d_thicken = false;
	private boolean d_permitHole = true;
	private boolean d_sawtooth = true;
	private UnitDouble d_thickness;
	private UnitPoint3D[] d_points;

	public Slab(UnitPoint3D p1, UnitPoint3D p2, UnitPoint3D p3, UnitDouble thickness, String name, Material mat) {
		super(name);
		d_points = new UnitPoint3D[] { p1, p2, p3 };
		d_thickness = thickness;
		d_faces = new Vector<IFace>(NUM_FACES);
		for (byte i = 0; i < NUM_FACES; i++)
			d_faces.add(new SlabFace(this, i, mat));
	}

	public UnitPoint3D[] getPoints() { return d_points; }
	public UnitDouble getThickness() { return d_thickness; }
	public boolean isThickened() { return d_thicken; }
	public boolean permitsHole() { return d_permitHole; }
	public boolean isSawtoothed() { return d_sawtooth; }

	/** The three corners, then the three moved against the normal by the thickness. */
	private Point3d[] getCorners() {
		Unit lu = Geometry.GEOM_LENGTH_UNIT;
		Point3d[] p = new Point3d[6];
		for (int m = 0; m < 3; m++)
			p[m] = d_points[m].getPoint3dValue(lu);
		Vector3d a = new Vector3d(), b = new Vector3d(), n = new Vector3d();
		a.sub(p[1], p[0]);
		b.sub(p[2], p[0]);
		n.cross(a, b);
		if (n.length() == 0)
			n.set(0, 0, 1);
		n.normalize();
		n.scale(-d_thickness.getValue(lu));
		for (int m = 0; m < 3; m++) {
			p[m + 3] = new Point3d(p[m]);
			p[m + 3].add(n);
		}
		return p;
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

	public String getTypeDescription() {
		return "Slab";
	}

	public String getFDSType() {
		return "OBST";
	}

	public boolean isRasterizable() {
		return true;
	}

	public boolean isSolid() {
		return true;
	}

	public IFDSFragGenerator getInteriorFragGenerator() {
		return null;
	}

	/** Written as the blocks of its rasterization (see FDSInputFile), so it adds no record itself. */
	public void getInputRecords(Collection<FDSInputRecord> recs) {
	}

	static class SlabFace extends AbstractFace {
		static final long serialVersionUID = 1L;

		private Slab d_slab;
		private byte d_index;

		SlabFace(Slab slab, byte index, Material mat) {
			super(mat);
			d_slab = slab;
			d_index = index;
		}

		public String getName() {
			return FACE_NAMES[d_index];
		}

		private eltabex.legacy_2006_2.geom.Primitive getPrimitive() {
			Point3d[] p = d_slab.getCorners();
			PrimProps props = new PrimProps(getMaterial(), d_slab.getColor());
			if (d_index == 0)
				return new Triangle(p[0], p[1], p[2], props);
			if (d_index == 1)
				return new Triangle(p[3], p[5], p[4], props);
			int i = d_index - 2, j = (i + 1) % 3;
			return new Quad(p[j], p[i], p[i + 3], p[j + 3], props);
		}

		public void getGeometry(Geometry g) {
			eltabex.legacy_2006_2.geom.Primitive prim = getPrimitive();
			if (prim instanceof Quad)
				g.addQuad((Quad) prim);
			else
				g.addTriangle((Triangle) prim);
		}

		public UnitPoint3D[] getVerts() {
			return AUnalignedFDSObject.verts(getPrimitive());
		}

		public FDSObject getAttachedObj() {
			return d_slab;
		}

		public IFDSFragGenerator getFDSFragGenerator() {
			return new BlockFragGenerator(new AFDSFaceProps(this) {
				public boolean isThickened() {
					return d_slab.isThickened();
				}

				public boolean permitsHoles() {
					return d_slab.permitsHole();
				}

				public boolean isSawtoothed() {
					return d_slab.isSawtoothed();
				}
			}, FDSRasterization.getCellPriority(d_slab.isThickened(), true, d_slab.isSawtoothed()));
		}
	}
}
