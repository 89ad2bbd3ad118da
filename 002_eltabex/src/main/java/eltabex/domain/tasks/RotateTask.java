/*
 * Rotates geometry about an axis through a base point, as the per-iteration transform that
 * TransformTask applies to moved or copied objects. The constructor reads the base point and the
 * angle in radians once.
 */
package eltabex.domain.tasks;

import java.util.Collection;

import javax.vecmath.Matrix4d;
import javax.vecmath.Point3d;
import javax.vecmath.Vector3d;

import org.jscience.physics.units.SI;

import eltabex.PyroMod;
import eltabex.domain.IGeomSrc;
import eltabex.geom.Geometry;

import melvotra.geometry.Util;
import melvotra.units.UnitDouble;
import melvotra.units.UnitPoint3D;

public class RotateTask extends TransformTask {
	private final Point3d d_base;
	private final Vector3d d_rotateAxis;
	private final double d_angle;
	public RotateTask(PyroMod mediator, Collection<? extends IGeomSrc> objects, int mode, int n, UnitPoint3D base, Vector3d rotateAxis, UnitDouble angle) {
		super(mediator, objects, mode, n);
		d_base = base.getPoint3dValue(Geometry.LU);
		d_rotateAxis = new Vector3d(rotateAxis);
		d_angle = angle.getValue(SI.RADIAN);
	}

	@Override
	protected Matrix4d getXFormForIteration(int iter) {
		// Angles add up per copy: with a 30 degree step, iteration 3 turns by 90 degrees.
		double angle = d_angle * iter;
		// vecmath's mul multiplies on the right, so m is T(base)·R·T(-base): a point is shifted so
		// the base sits at the origin, rotated, then shifted back.
		Matrix4d m = Util.translateMat(d_base.x, d_base.y, d_base.z);
		m.mul(Util.rotMat(d_rotateAxis.x, d_rotateAxis.y, d_rotateAxis.z, angle));
		m.mul(Util.translateMat(-d_base.x, -d_base.y, -d_base.z));
		return m;
	}
}
