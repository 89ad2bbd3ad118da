/*
 * Keeps one ModelGridSnapper per Grid and answers snap queries by combining the answers from the
 * snappers whose grid display is visible. addAll fills the map from a model's grid manager.
 * processEvents keeps the map in step with grid changes, additions and removals. getSnapBox
 * returns the overlap of the visible grids' snap cells. getSnapPoint returns the visible grid's
 * candidate closest to the view ray.
 */
package eltabex.mv.snappers;

import java.util.IdentityHashMap;
import java.util.Map;

import javax.vecmath.Point3d;
import javax.vecmath.Vector3d;

import eltabex.PyroMod;
import eltabex.domain.Grid;
import eltabex.mv.displays.GridDisplay;
import eltabex.mv.displays.GridDisplayManager;

import melvotra.geometry.AABox;
import melvotra.geometry.Inter3D;
import melvotra.util.EventChannel;
import melvotra.util.Events;
import melvotra.util.theUtil;

public class CompositeModelGridSnapper implements Snapper
{
   public CompositeModelGridSnapper(GridDisplayManager dispMgr)
   {
      d_dispMgr = dispMgr;
      // Identity keys mean two distinct Grid objects get separate snappers even if they compare
      // equal.
      d_snappers = new IdentityHashMap<Grid, ModelGridSnapper>();
   }

   public void removeAll()
   {
      d_snappers.clear();
   }

   public void addAll(PyroMod mod)
   {
      // The map is not cleared first, so a grid that is already present just gets a fresh snapper
      // in place of its old one.
      for(Grid grid : mod.getGridManager())
      {
         d_snappers.put(grid, new ModelGridSnapper(grid));
      }
   }

   public void processEvents(Events events)
   {
      for(EventChannel<? extends Grid> channel : events.getAffectedChannels(Grid.class))
      {
         // A changed grid must already have a snapper, because the lookup result is used directly;
         // resetData re-reads the grid's line positions.
         for(Grid grid : channel.getChangedObjs(EventChannel.EVT_GENERAL))
         {
            d_snappers.get(grid).resetData();
         }

         for(Grid grid : channel.getAddedObjs())
         {
            d_snappers.put(grid, new ModelGridSnapper(grid));
         }

         for(Grid grid : channel.getRemovedObjs())
         {
            d_snappers.remove(grid);
         }
      }
   }

   private boolean isVisible(ModelGridSnapper snapper)
   {
      GridDisplay gd = d_dispMgr.getDisplay(snapper.getGrid());

      // A grid with no display, or whose first visibility flag is false, is skipped by both
      // queries.
      if( gd != null && gd.getVisibility()[0] )
      {
         return true;
      }

      return false;
   }

   @Override
   public AABox getSnapBox(Point3d p, Vector3d v, double tolerance)
   {
      boolean valid = false;
      // The bounds start fully open so that the first valid box narrows them; each later box can
      // only raise min or lower max, giving the overlap. For example, x ranges [0,2] and then
      // [1,3] set min.x to 0 and max.x to 2, then raise min.x to 1, leaving [1,2].
      Point3d min = new Point3d(-Double.MAX_VALUE, -Double.MAX_VALUE, -Double.MAX_VALUE);
      Point3d max = new Point3d(Double.MAX_VALUE, Double.MAX_VALUE, Double.MAX_VALUE);

      for(ModelGridSnapper snapper : d_snappers.values())
      {
         if(!isVisible(snapper))
         {
            continue;
         }

         AABox bb = snapper.getSnapBox(p, v, tolerance);

         if( bb != null && bb.isValid() )
         {
            valid = true;

            Point3d m = bb.getMin();
            Point3d M = bb.getMax();

            if( m.x > min.x && m.x != max.x )
            {
               min.x = m.x;
            }

            if( m.y > min.y && m.y != max.y )
            {
               min.y = m.y;
            }

            if( m.z > min.z && m.z != max.z )
            {
               min.z = m.z;
            }

            if( M.x < max.x && M.x != min.x )
            {
               max.x = M.x;
            }

            if( M.y < max.y && M.y != min.y )
            {
               max.y = M.y;
            }

            if( M.z < max.z && M.z != min.z )
            {
               max.z = M.z;
            }
         }

      }

      // Null means no visible grid produced a valid cell.
      return valid ? new AABox(min, max) : null;
   }

   @Override
   public Point3d getSnapPoint(Point3d p, Vector3d v, double tolerance)
   {
      // The best distances start at the largest value so the first candidate always wins.
      double rdist = Double.MAX_VALUE;
      double zdist = Double.MAX_VALUE;

      Point3d closest = null;

      for(ModelGridSnapper snapper : d_snappers.values())
      {
         if(!isVisible(snapper))
         {
            continue;
         }

         Point3d point = snapper.getSnapPoint(p, v, tolerance);

         if(point == null)
         {
            continue;
         }

         // Candidates are ranked by the squared distance from the view line through p and v. Ties
         // within 1e-6 go to the candidate whose foot on that line lies nearer p.
         Point3d nearpt = Inter3D.nearestPointOnLine(p, v, point);

         double r = point.distanceSquared(nearpt);
         double z = nearpt.distanceSquared(p);

         // A candidate replaces the current best only if it is clearly closer to the line, or
         // equally close and nearer along the line; otherwise it is skipped.
         if( !theUtil.lt(r, rdist, 1.0e-6) &&
             !(theUtil.eq(r, rdist, 1.0e-6) && theUtil.lt(z, zdist, 1.0e-6)) )
         {
            continue;
         }

         closest = point;
         rdist = r;
         zdist = z;
      }

      return closest;
   }

   private final GridDisplayManager d_dispMgr;
   /**
    * Entries are keyed by the Grid reference, see the constructor.
    */
   private final Map<Grid, ModelGridSnapper> d_snappers;
}
