/*
 * Scales geometry relative to a base point, as the per-iteration transform that TransformTask
 * applies to moved or copied objects. The constructor keeps its own copy of the scale factors and
 * reads the base point once.
 */
package eltabex.domain.tasks;

import java.util.Collection;

import javax.vecmath.Matrix4d;
import javax.vecmath.Point3d;
import javax.vecmath.Tuple3d;
import javax.vecmath.Vector3d;

import eltabex.PyroMod;
import eltabex.domain.IGeomSrc;
import eltabex.geom.Geometry;

import melvotra.geometry.Util;
import melvotra.units.UnitPoint3D;

public class ScaleTask extends TransformTask {
	private final Point3d d_base;
	private final Tuple3d d_scale;
	public ScaleTask(PyroMod mediator, Collection<? extends IGeomSrc> objects, int mode, int n, UnitPoint3D base, Tuple3d scale) {
		super(mediator, objects, mode, n);
		d_base = base.getPoint3dValue(Geometry.LU);
		d_scale = new Vector3d(scale);
	}
	private static class Transform {
		private Tuple3d d_scale;
		private Matrix4d d_matrix;
	}

	@Override
	protected Matrix4d getXFormForIteration(int iter) {
		// Factors compound per copy rather than adding: a factor of 2 gives 2, 4 and 8 at
		// iterations 1 to 3.
		double scalex = Math.pow(d_scale.x, iter);
		double scaley = Math.pow(d_scale.y, iter);
		double scalez = Math.pow(d_scale.z, iter);
		Matrix4d m = Util.translateMat(d_base.x, d_base.y, d_base.z);
		m.mul(Util.scaleMat(scalex, scaley, scalez));
		m.mul(Util.translateMat(-d_base.x, -d_base.y, -d_base.z));
		return m;
	}
}
