/*
 * The older slab: a triangle given by three unit-bearing points and made solid by extrusion.
 * convert builds the triangle in Geometry.LU and finds its normal. It then extrudes the triangle
 * against that normal by the thickness and makes an Obstruction with the shared surfaces, options
 * and properties. The five face indices name the triangle, its extruded copy and the three side
 * faces between point pairs.
 */
package eltabex.legacy.v31.domain.geom;

import java.util.Arrays;

import javax.vecmath.Point3d;
import javax.vecmath.Vector3d;

import eltabex.Intl;
import eltabex.domain.boundcond.surf.Surface;
import eltabex.domain.geom.Obstruction;
import eltabex.geom.Geometry;
import eltabex.geom.Util;

import melvotra.geometry.Util3D;
import melvotra.geometry.objs.ExtrudedPoly;
import melvotra.geometry.objs.GeomUtil;
import melvotra.geometry.objs.IGeom;
import melvotra.geometry.objs.IPolygon;
import melvotra.units.UnitDouble;
import melvotra.units.UnitPoint3D;

public class Slab extends AbstractFDSObject {

	static final long serialVersionUID = 1L;

	public static final int NUM_FACES = 5;

	private static final String[] FDS_FACE_NAMES = { Intl.__("Min X"),
			Intl.__("Max X"), Intl.__("Min Y"), Intl.__("Max Y"),
			Intl.__("Min Z"), Intl.__("Max Z"), };

	private static final int FACE_POINTS = 0;
	private static final int FACE_POINTS_EXTRUDED = 1;
	private static final int FACE_P1_P2 = 2;
	private static final int FACE_P2_P3 = 3;
	private static final int FACE_P3_P1 = 4;

	private boolean d_thicken = false;
	private boolean d_permitHole = true;
	private boolean d_sawtooth = false;

	private UnitDouble d_thickness;
	private UnitPoint3D d_pt1;
	private UnitPoint3D d_pt2;
	private UnitPoint3D d_pt3;

	public static class SlabFace extends AbstractFace {
		static final long serialVersionUID = 1L;

		public Slab d_slab;
		public int d_faceIndex;
	}

	public Obstruction convert() {

		Point3d[] verts = Util.convertArray(Geometry.LU, d_pt1, d_pt2, d_pt3);
		Vector3d normal = Util3D.simplePolygonNormal(Arrays.asList(verts));

		// When no normal is found, +Z is used so that the extrusion still has a direction.
		if (normal == null) {
			normal = new Vector3d(0, 0, 1);
		}

		// The negative scale makes the extrusion run opposite the normal. For example, normal (0,
		// 0, 1) and thickness 0.2 give the extrusion vector (0, 0, -0.2).
		normal.scale(-d_thickness.getValue(Geometry.LU));

		IPolygon poly = GeomUtil.newPoly(verts);
		IGeom geom = new ExtrudedPoly(poly, normal);

		Surface[] surfs = convertSurfs();
		Obstruction obst = new Obstruction(d_name, geom, surfs);
		// sawtooth defaults to false, so by default smoothing is requested along with permitted
		// holes.
		convertProps(obst, convertOptions(d_permitHole, d_thicken, d_sawtooth));
		return obst;
	}

}
