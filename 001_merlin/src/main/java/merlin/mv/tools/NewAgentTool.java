/*
 * Places one agent by click or drag. Moves, presses and left drags re-snap the location through
 * updateLocation. A left press or drag that leaves the builder able to create sets d_agentLocSet,
 * and the next left release uses it to create the agent and end the tool. The snap filter keeps
 * only IEgressOccupiable geometry whose is_start_ value is 2.
 */
package merlin.mv.tools;

import java.awt.event.MouseEvent;

import merlin.builders.AgentDropper;
import merlin.data.IEgressOccupiable;
import merlin.geom.RayGeomFinder;
import merlin.geom.SearchGeom;
import merlin.util.MerlinUtil;

public class NewAgentTool extends MerlinTool<AgentDropper>
{

   public NewAgentTool(IToolController ts)
   {
      super(ts);
      setSnapFilter(new SnapFilter());
   }

   @Override
   public void cancel()
   {

      super.cancel();
   }

   @Override
   public void mousePressed(final MouseEvent e)
   {
      super.mousePressed(e);
      if (e.getButton() != MouseEvent.BUTTON1)
         return;

      // The flag is set only when the snapped location is creatable, so a press off valid geometry
      // leaves a later release with nothing to create.
      updateLocation();
      if (props().canCreate())
         d_agentLocSet = true;
   }

   @Override
   public void mouseDragged(MouseEvent e)
   {
      pauseRepaint();
      super.mouseDragged(e);
      // Drags with other buttons get only the base handling and leave the location alone.
      if (super.getPressedButton() != MouseEvent.BUTTON1)
      {
         resumeRepaint();
         return;
      }

      updateLocation();
      if (props().canCreate())
         d_agentLocSet = true;

      resumeRepaint();
   }

   @Override
   public void mouseReleased(MouseEvent e)
   {
      pauseRepaint();
      super.mouseReleased(e);
      // Creation needs both an earlier valid left press or drag and a left release. The flag is
      // cleared so the next placement starts fresh.
      if (d_agentLocSet && e.getButton() == MouseEvent.BUTTON1)
      {
         props().createAndAddAgent();
         d_agentLocSet = false;
         finish();
         resumeRepaint();
         return;
      }
      resumeRepaint();
   }

   @Override
   public void mouseMoved(MouseEvent e)
   {
      pauseRepaint();
      super.mouseMoved(e);
      updateLocation();
      resumeRepaint();
   }

   private class SnapFilter implements RayGeomFinder.IIntersectFilter
   {
      @Override
      public boolean passSearchGeom(SearchGeom sp, int is_start_)
      {
         return is_start_ == 2 && sp.getSource() instanceof IEgressOccupiable;
      }

      @Override
      public int passIntersection(RayGeomFinder.IntersectInfo intersectInfo)
      {
         return 0;
      }

   }

   private void updateLocation()
   {
      props().pause();
      // Each snap hit is tried in order and the first creatable one wins. If none is creatable,
      // the last hit tried stays set. If there are no hits, the location is left unchanged.
      for (RayGeomFinder.IntersectInfo intersectInfo : getP1SnapInfo())
      {
         props().setLocation(MerlinUtil.getUPoint3D(intersectInfo.isectPoint));
         if (props().canCreate())
            break;
      }
      props().resume();
   }


   /**
    * Set only by a left press or drag with a creatable location, and cleared when the agent is
    * created.
    */
   private boolean d_agentLocSet = false;
}
