/*
 * Mirrors the selection across a plane that the user sets, producing a single reflection matrix
 * from the plane's coefficients.
 */
package merlin.manip;

import javax.vecmath.Matrix4d;

import merlin.Intl;

import melvotra.geometry.Plane3d;
import melvotra.geometry.Util;

public class MirrorManip extends ATransformManip {
	
	private Plane3d d_mirrorPlane = null;
	
	public void setPlane(Plane3d plane) {
		if(!lock()) return;
		d_mirrorPlane = plane;
		firePropChanged(TRANSFORM_CHANGED);
		release();
	}
	
	public Plane3d getPlane() {
		return d_mirrorPlane;
	}
	
	public boolean canTransform() {
		return d_mirrorPlane != null;
	}
	
	/**
	 * Clearing the plane makes canTransform false until a new plane is set.
	 */
	protected void reset() {
		d_mirrorPlane = null;
	}
	
	/**
	 * Passes the plane's x, y, z and w straight to Util.mirrorMat.
	 */
	protected Matrix4d getXform(int idx) {
		assert idx == 0;
		return Util.mirrorMat(d_mirrorPlane.x, d_mirrorPlane.y, d_mirrorPlane.z, d_mirrorPlane.w);
	}
	
	protected String getActionName() {
		return Intl.__("Mirror");
	}

}
