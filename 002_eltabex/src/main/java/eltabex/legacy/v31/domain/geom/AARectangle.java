/*
 * Holds an axis-aligned rectangle from the older saved format and turns it into the newer geometry
 * rectangle. convert maps the stored plane code 0, 1 or 2 to the same value and any other code to
 * -1. It rescales the plane position and the four bounds from the stored unit into Geometry.LU.
 */
package eltabex.legacy.v31.domain.geom;

import java.io.Serializable;

import org.jscience.physics.units.Unit;

import eltabex.geom.Geometry;

import melvotra.units.UnitDouble;

public class AARectangle implements Serializable, Cloneable {
	static final long serialVersionUID = 1L;

	public static final byte X = 0;
	public static final byte Y = 1;
	public static final byte Z = 2;

	private byte d_plane;
	private double d_planeVal;
	private double d_minx;
	private double d_miny;
	private double d_maxx;
	private double d_maxy;
	private Unit d_unit;

	public melvotra.geometry.objs.AARectangle convert() {
		byte newPlane;
		switch (d_plane) {
		case X:
			newPlane = 0;
			break;
		case Y:
			newPlane = 1;
			break;
		case Z:
			newPlane = 2;
			break;
		default:
			newPlane = -1;
		}
		// Each of the five values goes through UnitDouble.convert with the same stored unit, so
		// the plane position and the bounds all end up in Geometry.LU together.
		return new melvotra.geometry.objs.AARectangle(newPlane,
				UnitDouble.convert(d_planeVal, d_unit, Geometry.LU),
				UnitDouble.convert(d_minx, d_unit, Geometry.LU), 
				UnitDouble.convert(d_miny, d_unit, Geometry.LU),
				UnitDouble.convert(d_maxx, d_unit, Geometry.LU), 
				UnitDouble.convert(d_maxy, d_unit, Geometry.LU));
	}
}
