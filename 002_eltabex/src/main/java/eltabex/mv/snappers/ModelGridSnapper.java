/*
 * Snaps to intersections of a grid's line positions, with every position converted to Geometry.LU.
 * resetData caches the x, y and z positions as sorted arrays, and it must run again whenever the
 * grid changes. A query first takes the point on the view ray nearest the grid centre and pulls it
 * onto the boundary when it lies just outside. It then finds the enclosing cell by binary search
 * and takes the nearer cell face on each axis. Finally it snaps only the two coordinates across
 * the view axis, and each only if it is within tolerance.
 */
package eltabex.mv.snappers;

import java.util.Arrays;

import javax.vecmath.Point2d;
import javax.vecmath.Point3d;
import javax.vecmath.Vector3d;

import org.jscience.physics.units.Unit;

import eltabex.domain.Grid;
import eltabex.geom.Geometry;

import melvotra.geometry.AABox;
import melvotra.geometry.Util;
import melvotra.units.UnitDouble;

/** The ModelGridSnapper class contains the method required to allow a grid to be
 * used as snap points in an editing application.
 */
public class ModelGridSnapper implements Snapper
{
   public ModelGridSnapper(Grid modelGrid)
   {
      d_grid = modelGrid;

      // The arrays are filled here so that queries never see them unset.
      resetData();
   }

   public void resetData()
   {
      Unit u = Geometry.LU;

      Point3d min = d_grid.getMinPoint().getValue(u);
      Point3d max = d_grid.getMaxPoint().getValue(u);

      UnitDouble[] xDivs = d_grid.getXLinePositions();
      // Arrays.binarySearch in getSnapBox needs these positions to be in ascending order.
      d_xSnaps = new double[xDivs.length];
      for(int i = 0; i < xDivs.length; ++i){
         d_xSnaps[i] = xDivs[i].getValue(u);
      }
      if(xDivs.length > 0){
         // The end entries are replaced by the grid's own min and max, so the cells always span
         // exactly the bounding box. The other entries keep the raw line positions.
         d_xSnaps[0] = min.x;
         d_xSnaps[d_xSnaps.length - 1] = max.x;
      }

      UnitDouble[] yDivs = d_grid.getYLinePositions();
      d_ySnaps = new double[yDivs.length];
      for(int i = 0; i < yDivs.length; ++i){
         d_ySnaps[i] = yDivs[i].getValue(u);
      }
      if(yDivs.length > 0){
         d_ySnaps[0] = min.y;
         d_ySnaps[d_ySnaps.length - 1] = max.y;
      }

      UnitDouble[] zDivs = d_grid.getZLinePositions();
      d_zSnaps = new double[zDivs.length];
      for(int i = 0; i < zDivs.length; ++i){
         d_zSnaps[i] = zDivs[i].getValue(u);
      }
      if(zDivs.length > 0){
         d_zSnaps[0] = min.z;
         d_zSnaps[d_zSnaps.length - 1] = max.z;
      }
   }

   public Grid getGrid(){
      return d_grid;
   }

   // Finds 'snap to' point from a starting point, view direction, and
   // snap tolerance
   @Override
   public Point3d getSnapPoint(Point3d point, Vector3d view, double tolerance){
      Unit u = Geometry.LU;

      Point3d model_min = d_grid.getMinPoint().getValue(u);
      Point3d model_max = d_grid.getMaxPoint().getValue(u);

      // The point that is snapped is not p itself but the point on the ray through p that is
      // nearest the grid centre.
      point = FindPointWithinGrid(point, view, tolerance);
      if(point == null){
         return null;
      }

      // Find closest grid intersection
      AABox box = getSnapBox(point);
      Point3d p2 = new Point3d();

      // X
      if(box.getMaxX() - point.x < (point.x - box.getMinX())){
         p2.x = box.getMaxX();
      } else{
         p2.x = box.getMinX();
      }
      // Y
      if(box.getMaxY() - point.y < (point.y - box.getMinY())){
         p2.y = box.getMaxY();
      } else{
         p2.y = box.getMinY();
      }
      // Z
      if(box.getMaxZ() - point.z < (point.z - box.getMinZ())){
         p2.z = box.getMaxZ();
      } else{
         p2.z = box.getMinZ();
      }

      // Match Axes To View
      int axis = Util.getClosestAxis(view);
      switch(axis)
      {
         case 0: return getXPlaneSnapPoint(point, p2, tolerance);
         case 1: return getYPlaneSnapPoint(point, p2, tolerance);
         case 2: return getZPlaneSnapPoint(point, p2, tolerance);
      }

      assert false;
      return null;
   }

   /**
    * For a view along x, x is kept and y and z are snapped.
    */
   public Point3d getXPlaneSnapPoint(Point3d point, Point3d closestPoint, double tolerance){
      Point2d localSnap = getPlaneSnapPoint(point.y, point.z, closestPoint.y, closestPoint.z, tolerance);
      return localSnap == null? null : new Point3d(point.x, localSnap.x, localSnap.y);
   }

   public Point3d getYPlaneSnapPoint(Point3d point, Point3d closestPoint, double tolerance){
      Point2d localSnap = getPlaneSnapPoint(point.x, point.z, closestPoint.x, closestPoint.z, tolerance);
      return localSnap == null? null :  new Point3d(localSnap.x, point.y, localSnap.y);
   }

   public Point3d getZPlaneSnapPoint(Point3d point, Point3d closestPoint, double tolerance){
      Point2d localSnap = getPlaneSnapPoint(point.x, point.y, closestPoint.x, closestPoint.y, tolerance);
      return localSnap == null? null : new Point3d(localSnap.x, localSnap.y, point.z);
   }

   private Point2d getPlaneSnapPoint(double px, double py, double cx, double cy, double tolerance){
      // Each coordinate is tested separately. If only one is within tolerance, the other keeps its
      // raw value, so p=(4.2,7), c=(4,10) with a tolerance of 0.5 gives (4,7). If neither is
      // within tolerance, there is no snap.
      boolean xWithinTol = Math.abs(px - cx) <= tolerance;
      boolean yWithinTol = Math.abs(py - cy) <= tolerance;

      if(!xWithinTol && !yWithinTol){
         return null;
      }

      if(!xWithinTol){
         cx = px;   // x doesn't line up, use raw startpoint value
      }
      if(!yWithinTol){
         cy = py;
      }

      return new Point2d(cx, cy);
   }

   // Finds bounding snap box
   private AABox getSnapBox(Point3d p){
      Unit u = Geometry.LU;

      Point3d min = d_grid.getMinPoint().getValue(u);
      Point3d max = d_grid.getMaxPoint().getValue(u);

      // Return null if outside the bounding box.
      if(p.x < min.x ||
         p.x > max.x ||
         p.y < min.y ||
         p.y > max.y ||
         p.z < min.z ||
         p.z > max.z){
         return null;
      }

      // A miss returns -(insertion point)-1, so this gives the index of the first entry above p.
      // For example, with entries {0,5,10}, p.x=7 returns -3, which becomes 2, and the cell is
      // [5,10].
      int x_index = Arrays.binarySearch(d_xSnaps, p.x);
      if(x_index < 0){
         x_index = -(x_index + 1);
      } // return next highest
      int y_index = Arrays.binarySearch(d_ySnaps, p.y);
      if(y_index < 0){
         y_index = -(y_index + 1);
      } // return next highest
      int z_index = Arrays.binarySearch(d_zSnaps, p.z);
      if(z_index < 0){
         z_index = -(z_index + 1);
      } // return next highest

      // An index of 0 occurs when p sits on the lowest entry; moving it to 1 keeps index-1 in
      // range, so p.x=0 gets the cell [0,5].
      if(x_index == 0){
         x_index = 1;
      }
      if(y_index == 0){
         y_index = 1;
      }
      if(z_index == 0){
         z_index = 1;
      }

      AABox box = new AABox(
         d_xSnaps[x_index - 1],
         d_ySnaps[y_index - 1],
         d_zSnaps[z_index - 1],
         d_xSnaps[x_index],
         d_ySnaps[y_index],
         d_zSnaps[z_index]);

      return box;
   }

   /**
    * Returns the point on the line through p along v that is nearest the grid's centre, adjusted
    * per axis as described below, or null.
    */
   private Point3d FindPointWithinGrid(Point3d p, Vector3d v, double tolerance){
      Unit u = Geometry.LU;

      Point3d model_min = d_grid.getMinPoint().getValue(u);
      Point3d model_max = d_grid.getMaxPoint().getValue(u);

      // Find closest point to bounding box center along view direction
      Point3d rayOrigin = new Point3d(p);
      Vector3d viewNorm = new Vector3d(v);
      // v is normalized so that the dot product below is a signed distance along the ray, and it
      // may be negative.
      viewNorm.normalize();

      Vector3d snapMidToPoint = new Vector3d();
      double midx = (model_min.x + model_max.x) * 0.5;
      double midy = (model_min.y + model_max.y) * 0.5;
      double midz = (model_min.z + model_max.z) * 0.5;
      snapMidToPoint.sub(new Point3d(midx, midy, midz), rayOrigin);

      double dist = snapMidToPoint.dot(viewNorm);

      Vector3d p1xform = new Vector3d();
      p1xform.scale(dist, viewNorm);

      Point3d point = new Point3d();
      point.add(p1xform, rayOrigin);

      // Checks if point is outside bounding box.
      // If it is within tolerance of the closest boundary grid plane
      // it will snap onto the boundary.
      if(point.x < model_min.x || point.x > model_max.x){
         if(d_xSnaps.length <= 1){
            return null;
         } else if(Math.abs(model_min.x - point.x) < tolerance){
            point.x = model_min.x;
         } else if(Math.abs(point.x - model_max.x) < tolerance){
            point.x = model_max.x;
         } else{
            return null;
         }
      }

      if(point.y < model_min.y || point.y > model_max.y){
         if(d_ySnaps.length <= 1){
            return null;
         } else if(Math.abs(model_min.y - point.y) < tolerance){
            point.y = model_min.y;
         } else if(Math.abs(point.y - model_max.y) < tolerance){
            point.y = model_max.y;
         } else{
            return null;
         }
      }

      if(point.z < model_min.z || point.z > model_max.z){
         if(d_zSnaps.length <= 1){
            return null;
         } else if(Math.abs(model_min.z - point.z) < tolerance){
            point.z = model_min.z;
         } else if(Math.abs(point.z - model_max.z) < tolerance){
            point.z = model_max.z;
         } else{
            return null;
         }
      }

      return point;
   }

   @Override
   public AABox getSnapBox(Point3d p, Vector3d v, double tolerance){
      Point3d point = FindPointWithinGrid(p, v, tolerance);
      if(point == null){
         return null;
      }

      return getSnapBox(point);
   }

   private Grid d_grid;
   /**
    * These hold sorted positions in Geometry.LU, with the first and last entries equal to the
    * grid's min and max.
    */
   private double[] d_xSnaps;
   private double[] d_ySnaps;
   private double[] d_zSnaps;
}
