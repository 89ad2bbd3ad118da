/*
 * Rotates the selection by an angle about an axis through a base point. Each copy is turned by a
 * further multiple of the angle.
 */
package merlin.manip;

import java.util.Set;

import javax.vecmath.Matrix4d;
import javax.vecmath.Point3d;
import javax.vecmath.Vector3d;

import merlin.Intl;
import merlin.data.ITransformable;
import merlin.data.geom.IGeom;
import merlin.geom.Geometry;

import org.jscience.physics.units.NonSI;
import org.jscience.physics.units.SI;

import melvotra.geometry.AABox;
import melvotra.geometry.Util;
import melvotra.units.UnitDouble;
import melvotra.units.UnitPoint3D;

//TODO: some kind of rotation manipulator
public class RotateManip extends ATransformManip {
	
	private Vector3d d_axis = null;
	private UnitPoint3D d_base = null;
	private UnitDouble d_angle = null;
	
	/**
	 * Defaults are 0 degrees about the z axis through the origin, so canTransform starts false.
	 */
	public RotateManip() {
		d_angle = new UnitDouble(0.0, NonSI.DEGREE_ANGLE);
		d_base = new UnitPoint3D(0.0, 0.0, 0.0, SI.METER);
		d_axis = new Vector3d(0,0,1);
	}
	
	/**
	 * Events are paused so that the selection change and the move of the base reach observers
	 * together. The base is moved to the selection's center only when no copies are requested.
	 */
	public void setSelection(Set<? extends ITransformable> sel) {
		pause();
		super.setSelection(sel);
		if(getNumCopies() == 0)
			setBaseToCenter();
		resume();
	}
	
	public void setRotateAxis(Vector3d axis) {
		if(!lock()) return;
		
		d_axis = new Vector3d(axis);
		firePropChanged(TRANSFORM_CHANGED);
		release();
	}
	
	public Vector3d getAxis() {
		return d_axis;
	}
	
	/**
	 * Only members that are IGeom add to the box. Other transformables do not move the center.
	 */
	public void setBaseToCenter() {
		AABox bb = new AABox();
		for(ITransformable trans : getSelection())
			if(trans instanceof IGeom) bb.add(((IGeom)trans).getBoundingBox());
		setBase(new UnitPoint3D(bb.getCenter(), Geometry.LENGTH_UNIT));
	}

	
	public void setBase(UnitPoint3D base) {
		if(!lock()) return;
		
		d_base = base;
		firePropChanged(TRANSFORM_CHANGED);
		release();
	}
	
	public UnitPoint3D getBase() { return d_base; }
	
	public void setAngle(UnitDouble angle) {
		if(!lock()) return;
		
		d_angle = angle;
		firePropChanged(TRANSFORM_CHANGED);
		release();
	}
	
	public UnitDouble getAngle() { return d_angle; }
	
	/**
	 * Needs a non-zero axis and a non-zero angle.
	 */
	public boolean canTransform() {
		return d_axis.lengthSquared() > 0 && d_angle.getValueNoUnit() != 0;
	}
	
	/**
	 * Only the angle is reset; the axis and base carry over to the next rotation.
	 */
	protected void reset() {
		d_angle = new UnitDouble(0.0, NonSI.DEGREE_ANGLE); //reset angle
	}
	
	/**
	 * The matrix moves the base to the origin, applies rotMat and moves back. The angle grows with
	 * the copy number, so with 90 degrees and 3 copies the copies turn by 90, 180 and 270 degrees.
	 */
	protected Matrix4d getXform(int copyNum) {
		Point3d pos = d_base.getPoint3dValue(Geometry.LENGTH_UNIT);
		
		double angle = (copyNum + 1) * d_angle.getValue(Geometry.ANGLE_UNIT);
		
		Matrix4d mat = Util.translateMat(pos.x, pos.y, pos.z);
		mat.mul(Util.rotMat(d_axis.x, d_axis.y, d_axis.z, angle));
		mat.mul(Util.translateMat(-pos.x, -pos.y, -pos.z));
		return mat;
	}
	
	protected String getActionName() {
		return Intl.__("Rotate");
	}

}
