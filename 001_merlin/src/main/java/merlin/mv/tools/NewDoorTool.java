/*
 * Places a door from one snapped point (hover or click) or from two (press and drag). Candidate
 * points are written into the DoorBuilder until isValidDoor accepts one. Every release ends the
 * tool: a release within tolerance of the press falls back to one-point placement, and the door is
 * added only if it is valid. P2 is cleared in cancel and finish so a second point never carries
 * into the next use.
 */
package merlin.mv.tools;

import java.awt.event.MouseEvent;
import java.util.Collection;

import merlin.builders.DoorBuilder;
import merlin.data.IEgressOccupiable;
import merlin.geom.RayGeomFinder;
import merlin.geom.SearchGeom;
import merlin.util.MerlinUtil;

public class NewDoorTool extends MerlinTool<DoorBuilder> 
{
   public NewDoorTool(IToolController ts)
   {
      super(ts);
      setSnapFilter(new RayGeomFinder.IIntersectFilter() {
         @Override
         public boolean passSearchGeom(SearchGeom sp, int is_start_)
         {
            return sp.getSource() instanceof IEgressOccupiable;
         }
         @Override
         public int passIntersection(RayGeomFinder.IntersectInfo intersectInfo)
         {
            return 0;
         }
      });
   }

   /****************************************************************************************************/
   /* ITool Interface */

   @Override
   public void cancel()
   {
      props().setP2(null);
      super.cancel();
   }

   @Override
   protected void finish()
   {
      props().setP2( null );
      super.finish();
   }

   /****************************************************************************************************/
   /* MouseListener Interface */

   @Override
   public void mouseMoved(MouseEvent e)
   {
      pauseRepaint();
      super.mouseMoved(e);
      // While dragging, the preview belongs to mouseDragged's two-point search, so a hover does
      // not overwrite it.
      if (!super.isDragging())
         createDoorOnePoint();
      resumeRepaint();
   }

   @Override
   public void mouseDragged(MouseEvent e)
   {
      pauseRepaint();
      super.mouseDragged(e);
      createDoorTwoPoint();
      resumeRepaint();
   }

   @Override
   public void mousePressed(MouseEvent e)
   {
      pauseRepaint();
      super.mousePressed(e);
      createDoorTwoPoint();
      resumeRepaint();
   }

   @Override
   public void mouseReleased(MouseEvent e)
   {
      pauseRepaint();
      super.mouseReleased(e);
      props().pause();
      
         // single point?
      if (!aboveTolerance(0, getP1(), getP0()))
         createDoorOnePoint();

      if (props().isValidDoor())
         props().addDoor();
      
      props().resume();
      
       // on every released event we are done!
      finish();
      resumeRepaint();
   } 

   private void createDoorOnePoint()
   {
      props().pause();
      try
      {
         // P2 is cleared so the builder judges a one-point door; each snapped hit is then tried as
         // P1 until one is valid.
         props().setP2(null);
         for (RayGeomFinder.IntersectInfo intersectInfo : getP1SnapInfo())
         {
            props().setP1(MerlinUtil.getUPoint3D(intersectInfo.isectPoint));
            if (props().isValidDoor())
               return;
         }
         // If no hit gave a valid door, P1 falls back to the raw cursor point so the builder still
         // holds a position off geometry.
         props().setP1(MerlinUtil.getUPoint3D(getP1()));
      }
      finally
      {
         // finally keeps resume paired with pause on the early return inside the loop too.
         props().resume();
      }
   }

   private void createDoorTwoPoint()
   {
      props().pause();
      try
      {
         Collection<RayGeomFinder.IntersectInfo> startPts = getP0SnapInfo();
         Collection<RayGeomFinder.IntersectInfo> endPts = getP1SnapInfo();
         // Every start/end pair is tried, start-major, and the first valid pair is kept. For
         // example, 2 start hits and 3 end hits make up to 6 checks.
         for (RayGeomFinder.IntersectInfo startInfo : startPts)
         {
            props().setP1(MerlinUtil.getUPoint3D(startInfo.isectPoint));
            for (RayGeomFinder.IntersectInfo endInfo : endPts)
            {
               props().setP2(MerlinUtil.getUPoint3D(endInfo.isectPoint));
               if (props().isValidDoor())
                  return;
            }
         }
         // With no valid pair, P1 reverts to the raw press point, while P2 keeps the last end hit
         // tried, or stays unchanged if there were no end hits.
         props().setP1(MerlinUtil.getUPoint3D(getP0()));
      }
      finally
      {
         props().resume();
      }
   }
}
