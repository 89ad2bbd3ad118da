/*
 * The older convex polyhedron, stored as an array of unit-bearing points. convert turns it into an
 * Obstruction whose geometry GeomUtil.newPoly builds from those points in Geometry.LU. It adds the
 * same face surfaces, solid options and shared properties as the other older solids.
 */
package eltabex.legacy.v31.domain.geom;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.Serializable;

import javax.vecmath.Point3d;

import eltabex.domain.boundcond.surf.Surface;
import eltabex.domain.geom.Obstruction;
import eltabex.geom.Geometry;
import eltabex.geom.Util;

import melvotra.geometry.objs.GeomUtil;
import melvotra.geometry.objs.IGeom;
import melvotra.units.UnitPoint3D;

public class FDSConvexPoly extends AbstractFDSObject
		implements Serializable {
	static final long serialVersionUID = 1L;

	private UnitPoint3D[] d_points;

	private boolean d_thicken = false;
	private boolean d_permitHole = true;
	private boolean d_sawtooth = false;

	public static class ConvexPolyFace extends AbstractFace {
		static final long serialVersionUID = 1L;
	
		protected FDSConvexPoly d_obj;
	}

	public FDSConvexPoly() {
		super();
	}
	
	/**
	 * Field initializers do not run during deserialization, so the defaults are set first. Data
	 * saved without these fields keeps the defaults, and defaultReadObject overwrites them where
	 * the data has them.
	 */
	private void readObject(ObjectInputStream in) throws IOException,
			ClassNotFoundException {
		d_sawtooth = false;
		d_permitHole = true;
		d_thicken = false;

		in.defaultReadObject();
	}

	public Obstruction convert() {
		// first, get the points into simple form
		Point3d[] points = Util.convertArray (Geometry.LU, d_points);
		IGeom geom = GeomUtil.newPoly(points);

		Surface[] surfs = convertSurfs();
		Obstruction obst = new Obstruction(d_name, geom, surfs);
		// sawtooth defaults to false here, so the default options are OPTION_PERMIT_HOLE plus
		// OPTION_SMOOTH.
		convertProps(obst, convertOptions(d_permitHole, d_thicken, d_sawtooth));
		return obst;
	}
}
