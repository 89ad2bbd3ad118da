/*
 * Base for the older box-shaped objects, stored as a min and a max corner in unit-bearing points.
 * It defines face indices 0 to 5, one for the min side and one for the max side of each axis. It
 * also holds a table of where each face moves under a rotation about X, Y or Z, and the outward
 * direction of each face. Subclasses call convertGeom to turn the corners into a box geometry in
 * Geometry.LU, and toString reports the corners in meters.
 */
package eltabex.legacy.v31.domain.geom;

import java.io.Serializable;

import javax.vecmath.Vector3d;

import org.jscience.physics.units.SI;
import org.jscience.physics.units.Unit;

import eltabex.Intl;
import eltabex.geom.Geometry;

import melvotra.geometry.GeomConstants;
import melvotra.geometry.objs.AABoxGeom;
import melvotra.units.UnitPoint3D;
import melvotra.util.Global;

public abstract class AAlignedFDSObject extends AbstractFDSObject implements
		Serializable, Cloneable {
	static final long serialVersionUID = 1L;

	protected UnitPoint3D d_minPoint;
	protected UnitPoint3D d_maxPoint;

	public static final byte MIN_X = 0;
	public static final byte MAX_X = 1;
	public static final byte MIN_Y = 2;
	public static final byte MAX_Y = 3;
	public static final byte MIN_Z = 4;
	public static final byte MAX_Z = 5;

	public static final int NUM_FACES = 6;

	private static final String[] FACE_NAMES = { Intl.__("Min X"),
			Intl.__("Max X"), Intl.__("Min Y"), Intl.__("Max Y"),
			Intl.__("Min Z"), Intl.__("Max Z"), };

	private static final byte X = 0;
	private static final byte Y = 1;
	private static final byte Z = 2;

	private static final int NUM_ROT_AXES = 3;

	/**
	 * Indexed [axis][face]. Each row maps a face to the face it lands on after a quarter turn
	 * about that axis, and the two faces on the rotation axis map to themselves.
	 */
	private static final byte[][] FACE_INDEX_ROT_LU = new byte[NUM_ROT_AXES][NUM_FACES];

	private static final Vector3d[] s_faceDirs;
	static {
		byte[][] rotlu = FACE_INDEX_ROT_LU;

		// Example for X: MIN_Y goes to MIN_Z, MIN_Z to MAX_Y, MAX_Y to MAX_Z and MAX_Z back to
		// MIN_Y, so applying the row four times returns each face to itself.
		rotlu[X][MIN_Y] = MIN_Z;
		rotlu[X][MAX_Y] = MAX_Z;
		rotlu[X][MIN_Z] = MAX_Y;
		rotlu[X][MAX_Z] = MIN_Y;
		rotlu[X][MIN_X] = MIN_X;
		rotlu[X][MAX_X] = MAX_X;

		rotlu[Y][MIN_X] = MAX_Z;
		rotlu[Y][MAX_X] = MIN_Z;
		rotlu[Y][MIN_Z] = MIN_X;
		rotlu[Y][MAX_Z] = MAX_X;
		rotlu[Y][MIN_Y] = MIN_Y;
		rotlu[Y][MAX_Y] = MAX_Y;

		rotlu[Z][MIN_X] = MIN_Y;
		rotlu[Z][MAX_X] = MAX_Y;
		rotlu[Z][MIN_Y] = MAX_X;
		rotlu[Z][MAX_Y] = MIN_X;
		rotlu[Z][MIN_Z] = MIN_Z;
		rotlu[Z][MAX_Z] = MAX_Z;

		// Indexed by face constant, giving the outward axis vector of that face;
		// getIndexForFaceDir does the reverse lookup.
		s_faceDirs = new Vector3d[NUM_FACES];
		s_faceDirs[MIN_X] = GeomConstants.VEC3D_XNEG;
		s_faceDirs[MAX_X] = GeomConstants.VEC3D_XPOS;
		s_faceDirs[MIN_Y] = GeomConstants.VEC3D_YNEG;
		s_faceDirs[MAX_Y] = GeomConstants.VEC3D_YPOS;
		s_faceDirs[MIN_Z] = GeomConstants.VEC3D_ZNEG;
		s_faceDirs[MAX_Z] = GeomConstants.VEC3D_ZPOS;

	}

	/**
	 * Compares the direction with the six axis vectors in turn, allowing 1e-6 per component, and
	 * returns the first matching face index. A direction that is not close to an axis, such as
	 * (0.7, 0.7, 0), gives -1. The input is not normalized, so (2, 0, 0) also gives -1.
	 */
	protected static int getIndexForFaceDir(Vector3d dir) {
		final double TOL = 1e-6;
		if (dir.epsilonEquals(GeomConstants.VEC3D_XNEG, TOL))
			return MIN_X;
		else if (dir.epsilonEquals(GeomConstants.VEC3D_XPOS, TOL))
			return MAX_X;
		else if (dir.epsilonEquals(GeomConstants.VEC3D_YNEG, TOL))
			return MIN_Y;
		else if (dir.epsilonEquals(GeomConstants.VEC3D_YPOS, TOL))
			return MAX_Y;
		else if (dir.epsilonEquals(GeomConstants.VEC3D_ZNEG, TOL))
			return MIN_Z;
		else if (dir.epsilonEquals(GeomConstants.VEC3D_ZPOS, TOL))
			return MAX_Z;
		else
			return -1;
	}

	public String toString() {
		String str = null;
		// Both corners are needed for the coordinate form; if either is missing, only the class
		// name is printed.
		if (d_maxPoint != null && d_minPoint != null) {
			Unit unit = SI.METER;
			str = getClass().getName() + ": (" + Global.format(d_minPoint.x(unit)) + ", "
					+ Global.format(d_minPoint.y(unit)) + ", " + Global.format(d_minPoint.z(unit))
					+ ") to (" + Global.format(d_maxPoint.x(unit)) + ", "
					+ Global.format(d_maxPoint.y(unit)) + ", " + Global.format(d_maxPoint.z(unit))
					+ ")";
		} else {
			str = getClass().getName();
		}

		String name = d_name;
		// The name is appended only when it is non-null and non-empty.
		if (name != null && !name.equals("")) {
			str += " [" + name + "]";
		}
		return str;
	}

	/**
	 * Both corners are read directly, so unlike toString this needs d_minPoint and d_maxPoint to
	 * be set.
	 */
	protected AABoxGeom convertGeom() {
		return new AABoxGeom(d_minPoint.getPoint3dValue(Geometry.LU), d_maxPoint
				.getPoint3dValue(Geometry.LU), 0);
	}

	/**
	 * Face of an aligned object, identified by its owning block and one of the face index
	 * constants above.
	 */
	public static class AAlignedFDSObjectFace extends AbstractFace implements
			Serializable {
		static final long serialVersionUID = 1L;

		protected AAlignedFDSObject d_block;
		protected byte d_index;
	}
}
