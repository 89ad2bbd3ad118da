/*
 * Rectangle variant of the two-point tool: it supplies X-and-Y as the tolerance mode and the
 * status text for the first and second corners.
 */
package merlin.mv.tools;

import javax.vecmath.Point3d;

import merlin.Intl;
import merlin.builders.RectBuilder;

/**
 * Allows building of a new Rectangle from two corners
 * 
 */
public class NewRectTool extends ANewTwoPointTool<RectBuilder> {
   public NewRectTool(IToolController ts) {
      super(ts);
   }

   @Override
   protected int getTolMode() {
      return TOLMODE_X_AND_Y;
   }

   @Override
   protected String getShapeName() {
      return Intl.__("Rectangle");
   }

   @Override
   protected String getOnePointMessage(Point3d p) {
      return String.format(Intl.__("Rectangle - First corner: %s"), toString(p));
   }

   @Override
   protected String getTwoPointMessage(Point3d p1, Point3d p2) {
      // Absolute differences make the size independent of drag direction; corners (5,2) and (1,6)
      // give width 4 and height 4.
      double w = Math.abs(p2.x - p1.x);
      double h = Math.abs(p2.y - p1.y);
      return String.format(
            Intl.__("Rectangle - Second corner: %s - width=%s, height=%s"),
            toString(p2),
            toString(w),
            toString(h));
   }
}
