/*
 * Converts between a 3D direction and a signed integer axis code: 1, 2 and 3 stand for X, Y and Z,
 * the sign gives the direction, and 0 means no axis. toFDSVec snaps a vector to its nearest axis,
 * and toWorldVec maps a code back to the shared axis constant.
 */
package eltabex.io.fds.v5.common;

import javax.vecmath.Vector3d;

import melvotra.geometry.GeomConstants;

public class GeomUtil {
	public static int toFDSVec( Vector3d worldVec ) {
		if( worldVec == null )
			return 0;

		Vector3d axisVec = melvotra.geometry.objs.GeomUtil.getClosestAxis( worldVec );

		// These are reference comparisons, so only the identical constant instance matches;
		// anything else falls through to 0.
		if( axisVec == GeomConstants.VEC3D_XNEG )
			return -1;
		else if( axisVec == GeomConstants.VEC3D_XPOS )
			return 1;
		else if( axisVec == GeomConstants.VEC3D_YNEG )
			return -2;
		else if( axisVec == GeomConstants.VEC3D_YPOS )
			return 2;
		else if( axisVec == GeomConstants.VEC3D_ZNEG )
			return -3;
		else if( axisVec == GeomConstants.VEC3D_ZPOS )
			return 3;

		return 0;
	}

	/**
	 * Returns the shared constant instances, not copies; gives null for 0 and for any code outside
	 * -3..3.
	 */
	public static Vector3d toWorldVec( int fdsVec ) {
		switch( fdsVec ) {
		case -3 :
			return GeomConstants.VEC3D_ZNEG;
		case -2 :
			return GeomConstants.VEC3D_YNEG;
		case -1 :
			return GeomConstants.VEC3D_XNEG;
		case 0 :
			return null;
		case 1 :
			return GeomConstants.VEC3D_XPOS;
		case 2 :
			return GeomConstants.VEC3D_YPOS;
		case 3 :
			return GeomConstants.VEC3D_ZPOS;
		default :
			break;
		}

		return null;
	}
}
