/*
 * Builds a polygon point by point on the Z plane. Each move replaces a single preview test point,
 * a left release adds a vertex, and a right release closes the polygon and ends the tool. Enter
 * closes the polygon without calling finish here. A pick that misses the plane yields null, and
 * the add helpers then do nothing.
 */
package merlin.mv.tools;

import java.awt.event.KeyEvent;
import java.awt.event.MouseEvent;
import java.util.List;

import javax.vecmath.Point2d;
import javax.vecmath.Point3d;

import merlin.Intl;
import merlin.builders.PolyBuilder;

/**
 * Allows building of a new polygon point by point
 * 
 */
public class NewPolyTool extends NewPlanarGeomTool<PolyBuilder>
{
   public NewPolyTool(IToolController ts)
   {
      super(ts);
   }

   private void addPoint(Point2d p)
   {
      // A null location comes from a pick ray that missed the Z plane; it is ignored rather than
      // passed to the builder.
      if (p == null)
         return;
      this.props().addPoint(p);
      
   }

   private void addTestPoint(Point2d p)
   {
      if (p == null)
         return;
      this.props().addTestPoint(p);
      
   }

   @Override
   public void cancel()
   {
      props().cancel();
      super.cancel();
   }

   /****************************************************************************************************/
   /* MouseListener Interface */
   
   @Override
   public void mouseMoved(MouseEvent e)
   {
      super.mouseMoved(e);
      // Once the builder reports the polygon complete, no more preview points are added.
      if (props().isComplete())
         return;
      
      props().pause();
      // The old test point is removed first so only one preview vertex exists at a time.
      props().cancelTestPoint();
      addTestPoint( getPlanarAddLoc() );
      props().resume();
   }

   @Override
   public void mouseReleased(MouseEvent e)
   {
      super.mouseReleased(e);
      switch (e.getButton())
      {
         // create pt
         case MouseEvent.BUTTON1:
         {
            addPoint(getPlanarAddLoc());
            break;
         }
         case MouseEvent.BUTTON3:
         {
            // Right release closes the polygon and ends the tool; any other button besides left
            // and right is ignored.
            props().closePoly();
            finish();
            break;
         }
         case MouseEvent.BUTTON2:
         default:
         { /* skip */
         }
      }
   }

   @Override
   public void keyPressed(KeyEvent e)
   {
      super.keyPressed(e);
      switch (e.getKeyCode())
      {
         case KeyEvent.VK_ENTER:
         {
            props().closePoly();
            break;
         }
         default:
         { /* skip */
         }
      }
   }

   /****************************************************************************************************/

   @Override
   public void mouseExited(MouseEvent ev)
   {
      super.mouseExited(ev);
      // Leaving the view removes the preview so no stray vertex remains.
      props().cancelTestPoint();
   }

   @Override
   protected String getShapeName()
   {
      return Intl.__("Polygon");
   }

   @Override
   protected String getStatusMessage()
   {
      List<Point2d> vertList = props().getPoints();
      // The count is at least 1 and shows the last placed vertex, or the cursor location if none
      // is placed yet. For example, 3 vertices gives "Point 3" with the third vertex, and 0 gives
      // "Point 1" with the cursor.
      int num = Math.max(1, vertList.size());
      Point3d currentPt = vertList.isEmpty()
                                  ? getAddLoc()
                                  : getLoc(vertList.get(vertList.size() - 1));
      return String.format(Intl.__("Polygon - Point %d: %s"), num, toString(currentPt));
   }
}
