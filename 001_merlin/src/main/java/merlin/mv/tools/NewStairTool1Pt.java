package merlin.mv.tools;

import java.awt.event.KeyEvent;
import java.awt.event.MouseEvent;
import java.util.Collection;

import merlin.builders.OnePtStairBuilder;
import merlin.data.IEgressOccupiable;
import merlin.geom.RayGeomFinder;
import merlin.geom.SearchGeom;
import merlin.mv.ModelScene;
import merlin.mv.displays.EgressCompDisp;
import merlin.mv.displays.GeomDisplay;

public class NewStairTool1Pt extends MerlinTool<OnePtStairBuilder>
{


   public NewStairTool1Pt(IToolController toolSteward)
   {
      super(toolSteward);
      // The scene is kept to add and remove the stair preview display.
      d_scene = toolSteward.getMainScene();
      setSnapFilter(new RayGeomFinder.IIntersectFilter()
      {
         @Override
         public boolean passSearchGeom(SearchGeom sp, int is_start_)
         {
            // Only FACE_EDGE, FACE_VERTEX and FACE snaps are accepted, and only on egress-occupiable
            // geometry.
            return (is_start_ == SearchGeom.FACE_EDGE || is_start_ == SearchGeom.FACE_VERTEX || is_start_ == SearchGeom.FACE) && sp.getSource() instanceof IEgressOccupiable;
         }
         @Override
         public int passIntersection(RayGeomFinder.IntersectInfo intersectInfo)
         {
            return PASS_CONT;
         }
      });
   }

   @Override
   public void activate()
   {
      super.activate();
   }

   @Override
   public void deactivate()
   {
      // The preview is removed so no stair display stays in the scene after the tool is switched
      // away.
      pauseRepaint();
      removeLastDisplay();
      super.deactivate();
      resumeRepaint();
   }

   @Override
   protected void propsChanged(OnePtStairBuilder bldr_, Object prop_)
   {
      // Any of these changes rebuilds the preview. A completed builder finishes the tool.
      if (props().aPropChanged(OnePtStairBuilder.CANCELLED, OnePtStairBuilder.WIDTH_CHANGED, OnePtStairBuilder.POINT_SET,
                               OnePtStairBuilder.TERM_CRITERIA_CHANGED, OnePtStairBuilder.TRUN_CHANGED,
                               OnePtStairBuilder.TRISE_CHANGED))
         updateDisplay();
      if (props().aPropChanged(OnePtStairBuilder.COMPLETED))
         finish();
   }

   @Override
   public void cancel()
   {
      props().cancel();
      super.cancel();
   }

   private void updateP1(Collection<RayGeomFinder.IntersectInfo> startPts)
   {
      // start looking for a valid stair
      props().pause();
      // Both points are cleared first so a stale second point cannot affect the validity test. If
      // no snap gives a valid stair, the last one tried stays set. With no snaps at all, both stay
      // null.
      props().setPoint(0, null);
      props().setPoint(1, null);
      // now try each startPt, one at a time, to find one
      // that allows a valid stair
      for (RayGeomFinder.IntersectInfo startInfo : startPts)
      {
         props().setPoint(0, startInfo.isectPoint);
         if (props().isStairValid())
            break;
      }
      props().resume();
      repaintSurface();
   }

   @Override
   public void mouseMoved(MouseEvent ev)
   {
      pauseRepaint();
      super.mouseMoved(ev);
      // Hover tracks the cursor snaps, while a press uses the press-point snaps.
      updateP1(getP1SnapInfo());
      resumeRepaint();
   }
   
   @Override
   public void mousePressed(MouseEvent ev)
   {
      super.mousePressed(ev);
      if (ev.getButton() != MouseEvent.BUTTON1)
         return;
      updateP1(getP0SnapInfo());
   }

   @Override
   public void mouseDragged(MouseEvent ev)
   {
      pauseRepaint();
      super.mouseDragged(ev);
      if (super.getPressedButton() != MouseEvent.BUTTON1)
      {
         resumeRepaint();
         return;
      }
      props().pause();
      // Dragging sets only the second point, keeping the first valid snap hit, or the last one
      // tried.
      for (RayGeomFinder.IntersectInfo startInfo : getP1SnapInfo())                        
      {
         props().setPoint(1, startInfo.isectPoint);         
         if (props().isStairValid())
            break;
      }
      props().resume();
      resumeRepaint();
   }

   @Override
   public void mouseReleased(MouseEvent ev)
   {
      pauseRepaint();
      super.mouseReleased(ev);
      if (ev.getButton() != MouseEvent.BUTTON1)
      {
         resumeRepaint();
         return;
      }
      props().pause();
      
      // if the current mouse pos is "close" to the start mouse pos, then act as if the mouse didn't move
      boolean above_tol = aboveTolerance(0, getP1(), getP0());
      if (!above_tol)
         props().setPoint(1, null); // case if one point was given by the previous call to updateP1()
      
      // The builder is finished on every left-button release, with or without a second point.
      props().finish();
      props().resume();
      resumeRepaint();
   }

   private boolean isOnePoint()
   {
      return !this.isDragging() ;
   }
   
   private boolean isTwoPoint()
   {
      return this.isDragging();
   }

   @Override
   public void keyPressed(KeyEvent arg0)
   {
      pauseRepaint();
      super.keyPressed(arg0);

      // records whether a key changed the stair
      boolean doRepaint = false;

      switch (arg0.getKeyCode())
      {
         // negate the tread run while shift is held
         case KeyEvent.VK_SHIFT:
            // Taking abs() before negate() makes the value negative whatever its current sign.
            // Repeated key-pressed events while the key is held therefore do not flip it back.
            props().setTreadRun(props().getTreadRun().abs().negate());
            doRepaint = true;
            break;
         // negate the tread rise while control is held
         case KeyEvent.VK_CONTROL:
            props().setTreadRise(props().getTreadRise().abs().negate());
            doRepaint = true;
            break;
      }
      resumeRepaint();
   }

   @Override
   public void keyReleased(KeyEvent arg0)
   {
      pauseRepaint();
      super.keyReleased(arg0);

      // records whether a key changed the stair
      boolean doRepaint = false;

      // release the negation of the tread run and rise
      switch (arg0.getKeyCode())
      {
         case KeyEvent.VK_SHIFT:
            // Release always leaves the value positive, even if it was negative before the key was
            // pressed.
            props().setTreadRun(props().getTreadRun().abs());
            doRepaint = true;
            break;
         case KeyEvent.VK_CONTROL:
            props().setTreadRise(props().getTreadRise().abs());
            doRepaint = true;
            break;
      }

      resumeRepaint();
   }

   private void removeLastDisplay()
   {
      // The null check makes repeated calls harmless.
      if (d_lastDisplay != null)
      {
         d_scene.removeSceneObjects(d_lastDisplay);
         d_lastDisplay = null;
         repaintSurface();
      }
   }

   /**
    * Removes the last stair display, then shows the current stair if there is one.
    */
   private void updateDisplay()
   {
      pauseRepaint();
      removeLastDisplay();
      if (props().getStair() != null)
      {
         // Only one preview exists at a time. The old one is removed before the new one is added
         // and recorded.
         EgressCompDisp disp = new EgressCompDisp(props().getStair());
         d_scene.addSceneObjects(disp);
         d_lastDisplay = disp;
         repaintSurface();
      }
      resumeRepaint();
   }


   private GeomDisplay d_lastDisplay = null;
   private final ModelScene d_scene ;
}
