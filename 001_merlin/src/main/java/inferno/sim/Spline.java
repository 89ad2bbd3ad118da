package inferno.sim;

import java.io.Serializable;

import javax.vecmath.Point3d;

/**
 * Cubic Bezier spline
 */
public class Spline implements Serializable {

   static final long serialVersionUID = 1;

   public final Point3d p0;
   public final Point3d p1;
   public final Point3d p2;
   public final Point3d p3;

   /**
    * Control points are stored by reference, so later changes to them reshape the curve.
    */
   public Spline(Point3d p0, Point3d p1, Point3d p2, Point3d p3)
   {
      this.p0 = p0;
      this.p1 = p1;
      this.p2 = p2;
      this.p3 = p3;
   }

   /**
    * Queries the curve--t must be in [0,1]
    * 
    * @param t
    * @return
    */
   // B(t) = (1-t)^3 * P0 + 3*t(1-t)^2 * P1 + 3*t^2(1-t) * P2 + t^3 * P3
   // B(t) = (P3 - 3P2 + 3P1 - P0)t^3 + (3P2-6P1+3P0)t^2 + (3P1-3P0)t + P0
   public Point3d q(double t)
   {
      // At t=0 this returns p0 and at t=1 it returns p3. Control points are copied before scaling
      // so they stay unchanged.
      Point3d part0 = new Point3d(p0);
      part0.scale(Math.pow(1 - t, 3));
      Point3d part1 = new Point3d(p1);
      part1.scale(3 * t * Math.pow(1 - t, 2));
      Point3d part2 = new Point3d(p2);
      part2.scale(3 * t * t * (1 - t));
      Point3d part3 = new Point3d(p3);
      part3.scale(t * t * t);

      Point3d sum = new Point3d(part0);
      sum.add(part1);
      sum.add(part2);
      sum.add(part3);
      return sum;
   }
}
