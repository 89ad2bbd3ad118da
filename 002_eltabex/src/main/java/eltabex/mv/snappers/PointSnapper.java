/*
 * Snaps to the registered point closest to p within tolerance, as judged by Util.getClosestPoint
 * for the current view. setView should be called before any query, since the view is passed
 * straight through. The direction v is ignored, and no snap box is ever offered.
 */
package eltabex.mv.snappers;

import java.util.Collection;
import java.util.HashSet;
import java.util.Set;

import javax.vecmath.Point3d;
import javax.vecmath.Vector3d;

import melvotra.geometry.AABox;
import melvotra.geometry.Util;
import melvotra.scene3d.nativebuffered.View;

public class PointSnapper implements Snapper
{
   public void setView(View view)
   {
      d_view = view;
   }

   public void addPoint(Point3d point)
   {
      d_points.add(point);
   }

   public void addPoints(Point3d... points)
   {
      for(Point3d point : points)
      {
         addPoint(point);
      }
   }

   public void addPoints(Collection<Point3d> points)
   {
      for(Point3d point : points)
      {
         addPoint(point);
      }
   }

   public void removePoint(Point3d point)
   {
      d_points.remove(point);
   }

   public void removePoints(Point3d... points)
   {
      for(Point3d point : points)
      {
         removePoint(point);
      }
   }

   public void removePoints(Collection<Point3d> points)
   {
      for(Point3d point : points)
      {
         removePoint(point);
      }
   }

   public void clearPoints()
   {
      d_points.clear();
   }

   @Override
   public Point3d getSnapPoint(Point3d p, Vector3d v, double tolerance)
   {
      return Util.getClosestPoint(d_view, p, tolerance, d_points);
   }

   @Override
   public AABox getSnapBox(Point3d p, Vector3d v, double tolerance)
   {
      // Null means this snapper gives no cell to constrain against.
      return null;
   }

   /**
    * Point3d hashes by its coordinates, so adding an equal point twice keeps one entry and removal
    * works by value. A stored point whose coordinates change afterwards may no longer be found by
    * removePoint.
    */
   private final Set<Point3d> d_points = new HashSet<Point3d>();
   private View d_view;
}
