package eltabex.mv.snappers;

import javax.vecmath.Point3d;
import javax.vecmath.Vector3d;

import melvotra.geometry.AABox;

/**
 * Finds the points that a point picked in the view snaps to.
 */
public interface Snapper
{
   /**
    * @return the snap point nearest to p along the viewing direction v, or null if none lies
    *         within tolerance.
    */
   public Point3d getSnapPoint(Point3d p, Vector3d v, double tolerance);

   /**
    * @return the box between the snap points around p, or null if there is none.
    */
   public AABox getSnapBox(Point3d p, Vector3d v, double tolerance);
}
