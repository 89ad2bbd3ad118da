/*
 * Builds agent-placement faces from a rectangle dragged on screen. On release, if the drag passed
 * tolerance in both X and Y, getModel turns the two drag corners into a camera frustum. It casts
 * the frustum's four corner rays onto every face of each room that both drag ends snapped to, and
 * clips each projected quad to its face. The non-empty pieces are collected into one Model, which
 * goes to the dropper's createRect. The snap filter admits only IEgressOccupiable sources, and
 * getValidRooms relies on that when it casts the snapped sources to rooms.
 */
package merlin.mv.tools;

import java.awt.event.MouseEvent;
import java.awt.geom.Area;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;

import javax.vecmath.Matrix4d;
import javax.vecmath.Point2d;
import javax.vecmath.Point3d;

import merlin.builders.AgentRectDropper;
import merlin.data.IEgressOccupiable;
import merlin.data.MerlinData;
import merlin.data.geom.FilledShape;
import merlin.geom.GeomUtil;
import merlin.geom.RayGeomFinder;
import merlin.geom.SearchGeom;

import melvotra.geometry.Inter3D;
import melvotra.geometry.Plane3d;
import melvotra.geometry.ShapeUtil;
import melvotra.geometry.Util;
import melvotra.geometry.Util3D;
import melvotra.geometry.nmt.Face;
import melvotra.geometry.nmt.Model;
import melvotra.scene3d.Rectifier;
import melvotra.util.LinkedIdentityHashSet;

public class NewAgentRectTool extends MerlinTool<AgentRectDropper>
{

   public NewAgentRectTool(IToolController ts, MerlinData agentDB)
   {
      super(ts);
      // Only geometry whose source is an IEgressOccupiable passes, and every intersection is kept
      // (PASS_CONT), so the P0 and P1 snap lists hold room hits only.
      setSnapFilter(new RayGeomFinder.IIntersectFilter()
      {
         @Override
         public boolean passSearchGeom(SearchGeom sp, int is_start_)
         {
            return sp.getSource() instanceof IEgressOccupiable;
         }

         @Override
         public int passIntersection(RayGeomFinder.IntersectInfo intersectInfo)
         {
            return PASS_CONT;
         }
      });
      
   }

   @Override
   public boolean areGuidesVisible()
   {
      return true;
   }

   @Override
   protected boolean showDragGuides()
   {
      return true;
   }

   @Override
   public void mouseReleased(MouseEvent e)
   {
      super.mouseReleased(e);
      // finish runs whether or not a rect was created, so a plain click ends the tool without
      // creating anything.
      if (dragAboveTolerance(TOLMODE_X_AND_Y))
         props().createRect(Arrays.asList(getModel()));
      finish();
   }

   private Model getModel()
   {
      
      Point3d sc_0 = getView().worldToScreen(getP0());
      // The screen depth is zeroed so both corners lie in the screen plane before they are
      // rectified and used as frustum corners.
      sc_0.z = 0;
      Point3d sc_1 = getView().worldToScreen(getP1());
      sc_1.z = 0;
      Rectifier.rectify(sc_0, sc_1);

      CamFrustum camFrust = new CamFrustum(getView(), 
                                          new Point2d(sc_0.x, sc_0.y), 
                                          new Point2d(sc_1.x, sc_1.y));
      
      // The loop below pairs pts[i] with pts[i+4] for i = 0..3, using each pair as the direction
      // of one corner ray.
      Point3d[] pts = camFrust.getVerts();

      
      List<Point3d> pts2d = new ArrayList<Point3d>();
      final double snapTol = 1e-6;
      Model model = new Model();
      
      // If the two drag ends share no room, no faces are visited and an empty model is returned.
      for (IEgressOccupiable room : getValidRooms())
         for (Face face : room.getFaces())
      {
         // project the four corners onto the face
         Plane3d plane = face.plane;
         
         Point3d p1 = Inter3D.rayPlaneIntersection(pts[0],
                                                   Util3D.vector(pts[0], pts[4]),
                                                   plane, snapTol);
         Point3d p2 = Inter3D.rayPlaneIntersection(pts[1],
                                                   Util3D.vector(pts[1], pts[5]),
                                                   plane, snapTol);
         Point3d p3 = Inter3D.rayPlaneIntersection(pts[2],
                                                   Util3D.vector(pts[2], pts[6]),
                                                   plane, snapTol);
         Point3d p4 = Inter3D.rayPlaneIntersection(pts[3],
                                                   Util3D.vector(pts[3], pts[7]),
                                                   plane, snapTol);
         // If any of the four corner rays gives no hit on this face's plane, the face is skipped,
         // since a partial quad cannot be built.
         if (p1 == null || p2 == null || p3 == null || p4 == null)
            continue;
         
         // now convert to face coords
         Matrix4d xform = Util.getWorldToLocalXform(plane);
         Point2d lp1 = ShapeUtil.invXform2d(xform, p1);
         Point2d lp2 = ShapeUtil.invXform2d(xform, p2);
         Point2d lp3 = ShapeUtil.invXform2d(xform, p3);
         Point2d lp4 = ShapeUtil.invXform2d(xform, p4);
         Area agentArea = new Area(ShapeUtil.toPath(new Point2d[] { lp1, lp2, lp3, lp4 }));
         // Clipping against the face outline keeps only the part of the rectangle that lies on
         // this face; an empty result means the rectangle misses it.
         agentArea.intersect(new FilledShape(face).getPlanarArea());
         if (!agentArea.isEmpty())
         {
            FilledShape cutFace = new FilledShape(agentArea);
            
            cutFace.setPlane(plane);
            
            GeomUtil.addFaceToModel(model, 0, plane, cutFace.getBoundary().toWorldParms(0.1));
            
         }
         
      }

      return model;
   }

   private Collection<IEgressOccupiable> getValidRooms()
   {
      // An identity set adds a room only once, even when several start/end snap pairs match it.
      LinkedIdentityHashSet<IEgressOccupiable> ret = new LinkedIdentityHashSet<IEgressOccupiable>();
      Collection<RayGeomFinder.IntersectInfo> startPts = getP0SnapInfo();
      Collection<RayGeomFinder.IntersectInfo> endPts = getP1SnapInfo();
      for (RayGeomFinder.IntersectInfo startInfo : startPts)
         for (RayGeomFinder.IntersectInfo endInfo : endPts)
            // both ends of line lie in the same building room
            if (startInfo.searchGeom.getSource() == endInfo.searchGeom.getSource())
         ret.add((IEgressOccupiable)startInfo.searchGeom.getSource());
      return ret;
   }

}
