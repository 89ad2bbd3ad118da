/*
 * Translates geometry by a fixed offset per iteration, as the transform TransformTask applies to
 * moved or copied objects.
 */
package eltabex.domain.tasks;

import java.util.Collection;

import javax.vecmath.Matrix4d;
import javax.vecmath.Point3d;

import eltabex.PyroMod;
import eltabex.domain.IGeomSrc;
import eltabex.geom.Geometry;

import melvotra.geometry.Util;
import melvotra.units.UnitPoint3D;

public class TranslateTask extends TransformTask {
	private final Point3d d_offset;
	public TranslateTask(PyroMod mediator, Collection<? extends IGeomSrc> objects, int mode, int n, UnitPoint3D offset) {
		super(mediator, objects, mode, n);
		d_offset = offset.getPoint3dValue(Geometry.LU);
	}

	@Override
	protected Matrix4d getXFormForIteration(int iter) {
		Point3d offset = new Point3d(d_offset);
		// Copies are spaced evenly: an offset of (1, 0, 2) at iteration 3 becomes (3, 0, 6).
		offset.scale(iter);
		return Util.translateMat(offset.x, offset.y, offset.z);
	}
}
