/*
 * Snaps a point to the nearest allowed angle around an axis through a base point, measured from a
 * reference direction. setAngle builds the allowed angles as multiples of one step. getSnapPoint
 * projects the point's offset from the base onto the plane across the axis and measures its angle.
 * It then rotates the reference to the nearest allowed angle and scales the result to the
 * projected length. When snapping is optional, a point more than 7.5 degrees from every allowed
 * angle gets null.
 */
package eltabex.mv.snappers;

import javax.vecmath.AxisAngle4d;
import javax.vecmath.Matrix3d;
import javax.vecmath.Matrix4d;
import javax.vecmath.Point3d;
import javax.vecmath.Vector3d;

import org.jscience.physics.units.NonSI;
import org.jscience.physics.units.SI;

import melvotra.geometry.AABox;
import melvotra.geometry.GeomConstants;
import melvotra.units.UnitDouble;
import melvotra.util.theUtil;

public class PolarSnapper implements Snapper
{
   // Constructor that assumes z axis to be rotation axis
   public PolarSnapper(){
      this.d_axis = new Vector3d(GeomConstants.VEC3D_ZPOS);
      this.d_reference = new Vector3d(GeomConstants.VEC3D_XPOS);
      d_basePoint = new Point3d(0.0, 0.0, 0.0);
      // The default step of 30 degrees gives 12 allowed angles, from 0 to 330 degrees.
      this.setAngle(new UnitDouble(Math.PI / 6.0, SI.RADIAN));
   }

   public PolarSnapper(Vector3d axis, Vector3d reference,
      Point3d base,
      UnitDouble angle)
   {
      this.d_axis = new Vector3d(axis);
      this.d_reference = new Vector3d(reference);
      d_basePoint = new Point3d(base);
      this.setAngle(angle);
   }

   public Vector3d getReference(){
      return d_reference;
   }

   public Point3d getBase(){
      return d_basePoint;
   }

   public Vector3d getAxis(){
      return d_axis;
   }

   public void setBasePoint(Point3d base){
      d_basePoint.set(base);
   }

   public void setReference(Vector3d ref){
      d_reference.set(ref);
      // Only this setter normalizes the reference; the constructors copy it as given.
      d_reference.normalize();
   }

   public void setAxis(Vector3d axis){
      Vector3d rotAxis = new Vector3d();
      // The reference is turned by the same rotation that carries the old axis onto the new one,
      // so it keeps its relation to the axis.
      rotAxis.cross(d_axis, axis);
      double angleRad = theUtil.angleBetweenNPIToPPI(rotAxis, d_axis, axis);

      AxisAngle4d axisAngle = new AxisAngle4d(rotAxis, angleRad);
      Matrix3d rot = new Matrix3d();
      rot.set(axisAngle);
      rot.transform(d_reference);

      d_axis.set(axis);
   }

   public void setSnapRequired(boolean snapRequired){
      d_snappedAngleRequired = snapRequired;
   }

   // Angle is expected to range between 0 and 2 PI.
   // Other edge will be added if necessary to ensure allowable angles
   // cover full 360 degrees.
   public void setAngle(UnitDouble angle){
      double angleRad = angle.getValue(SI.RADIAN);
      assert (angleRad >= 0.0 && angleRad < (TWO_PI));
      int numAngles;
      // A step of 0 leaves only angle 0, so every point snaps to the reference direction.
      if(angleRad == 0.0){
         numAngles = 1;
      } else{
         // The ceiling adds a last, shorter gap when the step does not divide 360 degrees. For
         // example, a 50 degree step gives 8 angles from 0 to 350, and the last gap up to 360 is
         // 10 degrees.
         numAngles = (int) Math.ceil(TWO_PI / angleRad);
      }

      d_anglesRad = new double[numAngles];
      for(int m = 0; m < numAngles; m++){
         d_anglesRad[m] = m * angleRad;
      }
   }

   @Override
   public Point3d getSnapPoint(Point3d p, Vector3d v, double tolerance){
      // Work with vector between offset base point and 'p'
      Vector3d pointArm = new Vector3d();
      pointArm.sub(p, d_basePoint);

      // Project input vector onto plane defined by axis so that downstream
      // 'frame of reference' values work.
      pointArm = theUtil.projectToPlane(d_axis, pointArm);

      // Create new 'point' by transforming vector to pursuant coordinates.
      Point3d originalPoint = new Point3d();
      originalPoint.add(d_basePoint, pointArm);

      // Get absolute angle of transformed point
      double angleRad = theUtil.angleBetween0To2PI(d_axis, d_reference, pointArm);

      // Determine snapped angle
      double snappedAngle = 0.0;
      int m = 0;
      for(m = 0; m < d_anglesRad.length; m++){
         // The last entry is paired with the first plus 2π, so angles past the last entry are
         // measured against a full turn.
         int nextIndex = (m + 1) % d_anglesRad.length;
         double currAngle = d_anglesRad[m];
         double nextAngle = d_anglesRad[nextIndex];

         if(nextAngle < currAngle){
            nextAngle = nextAngle + TWO_PI;
         }

         // The first pair that brackets the angle decides the result, and a tie goes to the lower
         // angle. For example, with 30 degree steps, 350 degrees lies between 330 and 360 and is
         // nearer 360, which points the same way as 0. With a single entry the loop never breaks,
         // and the result stays 0.
         if(angleRad < nextAngle){
            if(angleRad - currAngle <= nextAngle - angleRad){
               snappedAngle = currAngle;
            }else{
               snappedAngle = nextAngle;
            }
            break;
         }
      }

      // With snapping optional, the angle must lie within ANGLE_TOL_RAD of the chosen one; 355
      // degrees against 360 is 5 degrees and passes.
      if(!d_snappedAngleRequired && Math.abs(angleRad - snappedAngle) > ANGLE_TOL_RAD)
      {
         return null;
      }

      // Create new point
      Vector3d snappedDir = new Vector3d(d_reference);
      AxisAngle4d rot = new AxisAngle4d(d_axis, snappedAngle);

      Matrix4d rotMat = new Matrix4d();
      rotMat.set(rot);
      rotMat.transform(snappedDir);
      snappedDir.normalize();
      // The length of the projected arm is kept, so the result lies in the plane through the base
      // point across the axis, at the same distance from the base point as the projected input.
      snappedDir.scale(pointArm.length());

      Point3d snappedPoint = new Point3d();
      snappedPoint.add(d_basePoint, snappedDir);

      return new Point3d(snappedPoint);
   }

   @Override
   public AABox getSnapBox(Point3d p, Vector3d v, double tolerance)
   {
      return null;
   }

   private double[] d_anglesRad;
   private final Vector3d d_axis;
   private final Vector3d d_reference;
   private final Point3d d_basePoint;
   private boolean d_snappedAngleRequired = true;

   private static final double TWO_PI = 2.0 * Math.PI;

   /**
    * This is 7.5 degrees, expressed in radians.
    */
   private static final double ANGLE_TOL_RAD = UnitDouble.convert(7.5,
      NonSI.DEGREE_ANGLE, SI.RADIAN);
}
