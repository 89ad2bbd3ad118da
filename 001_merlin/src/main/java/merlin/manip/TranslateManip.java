/*
 * Holds a move vector and turns it into translation matrices: setMoveVec stores it under lock()
 * and fires TRANSFORM_CHANGED, and canTransform gates getXform on a set, non-zero vector.
 */
package merlin.manip;

import javax.vecmath.Matrix4d;
import javax.vecmath.Vector3d;

import merlin.Intl;
import merlin.geom.Geometry;

import melvotra.geometry.Util;
import melvotra.units.UnitPoint3D;

public class TranslateManip extends ATransformManip {

  private UnitPoint3D d_moveVec = null;

  //
  // MUTATORS

  public void setMoveVec (final UnitPoint3D d_moveVec_) {

    if (!lock()) return;

    d_moveVec = d_moveVec_;
    firePropChanged(TRANSFORM_CHANGED);
    release();

  }

  //
  // ACCESSORS

  public UnitPoint3D getMoveVec () { return(d_moveVec); }

  public boolean canTransform () {

    return
      ((d_moveVec != null)
       && (d_moveVec.getVector3dValue(Geometry.LENGTH_UNIT).lengthSquared() > 0.0));

  }

  //
  // UTILITY

  protected void reset () { d_moveVec = null; }

  protected String getActionName () { return(Intl.__("Move")); }

  protected Matrix4d getXform (final int i_) {

    final Vector3d d_vec = d_moveVec.getVector3dValue(Geometry.LENGTH_UNIT);
    // Step i_ moves i_+1 times the vector, e.g. vector (2,0,0) with i_=1 gives a translation of
    // (4,0,0); a null move vector throws here.
    d_vec.scale(i_+1);
    return(Util.translateMat(d_vec.x, d_vec.y, d_vec.z));

  }

}
