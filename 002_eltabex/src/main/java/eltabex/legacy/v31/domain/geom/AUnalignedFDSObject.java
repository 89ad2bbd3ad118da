/*
 * Base for the older wall-like objects, defined by a base line from point a to point b, a bottom
 * height, a top height and a thickness. Two sets of face constants share the values 0 to 5: one
 * set is named by axis and the other by wall part. convertGeom passes all five values, in
 * Geometry.LU, to WallGeom.
 */
package eltabex.legacy.v31.domain.geom;

import java.io.Serializable;

import eltabex.Intl;
import eltabex.geom.Geometry;

import melvotra.geometry.objs.IDOG;
import melvotra.geometry.objs.WallGeom;
import melvotra.units.UnitDouble;
import melvotra.units.UnitPoint2D;

public abstract class AUnalignedFDSObject extends AbstractFDSObject implements
		Serializable, Cloneable {
	static final long serialVersionUID = 1L;

	public static final int NUM_FACES = 6;

	private static final String[] FDS_FACE_NAMES = { Intl.__("Min X"),
			Intl.__("Max X"), Intl.__("Min Y"), Intl.__("Max Y"),
			Intl.__("Min Z"), Intl.__("Max Z"), };

	public static final byte FACE_XMIN = 0;
	public static final byte FACE_XMAX = 1;

	public static final byte FACE_YMIN = 2;
	public static final byte FACE_YMAX = 3;

	public static final byte FACE_ZMIN = 4;
	public static final byte FACE_ZMAX = 5;

	/**
	 * These reuse the values 0 to 5 of the axis-named constants, so the meaning of a stored face
	 * index depends on which set the caller reads it with.
	 */
	public static final byte FACE_AB = 0;
	public static final byte FACE_ABP = 1;

	public static final byte FACE_A = 2;
	public static final byte FACE_B = 3;

	public static final byte FACE_BOTTOM = 4;
	public static final byte FACE_TOP = 5;

	protected UnitPoint2D d_a;
	protected UnitPoint2D d_b;
	protected UnitDouble d_top;
	protected UnitDouble d_bottom;
	protected UnitDouble d_thickness;

	/**
	 * The arguments go in the order a, b, bottom, top, thickness. Every field is dereferenced
	 * without a null check, so all five must be set.
	 */
	protected WallGeom convertGeom() {
		return new WallGeom(d_a.getP2dValue(Geometry.LU), d_b
				.getP2dValue(Geometry.LU),
				d_bottom.getValue(Geometry.LU), d_top
						.getValue(Geometry.LU), d_thickness.getValue(Geometry.LU));
	}

	/**
	 * Face of an unaligned object, identified by its owning object and a byte face index.
	 */
	public static class BlockFace extends AbstractFace implements Serializable {
		static final long serialVersionUID = 1L;

		protected AUnalignedFDSObject d_block;
		protected byte d_index;
	}

	// only the z axis (2) allows a rotation, of kind 2; all other axes get 0
	private static final IDOG s_dog = new IDOG() {
		public int getAllowedRotation(int axis) {
			if (axis == 2)
				return 2;
			else
				return 0;
		}
	};

}
