/*
 * Abstract base for tools that draw flat shapes on the builder's Z plane. It maps the pick ray
 * onto that plane, lifts 2D builder points to 3D at that Z, forwards cancel to the builder, and
 * sends drags through mouseMoved so subclasses treat both alike.
 */
package merlin.mv.tools;

import java.awt.event.MouseEvent;

import javax.vecmath.Point2d;
import javax.vecmath.Point3d;

import merlin.builders.PlanarGeomBuilder;
import merlin.geom.Geometry;

import melvotra.geometry.Inter3D;

public abstract class NewPlanarGeomTool<T extends PlanarGeomBuilder>
      extends MerlinTool<T>
{
   
   public NewPlanarGeomTool(IToolController ts)
   {
      super(ts);
   }

   @Override
   public void cancel()
   {
      props().cancel();
      super.cancel();
   }

   @Override
   protected String getStatusMessage()
   {
      return getShapeName() + ": " + toString(getAddLoc());
   }

   protected abstract String getShapeName();

   protected Point3d getLoc(Point2d p)
   {
      if (p == null)
         return null;
      return new Point3d(p.x, p.y, props().getZLoc().getValue(Geometry.LENGTH_UNIT));
   }
   
   protected Point3d getAddLoc()
   {
      CursorTool.Ray r = getPickRay();
      // When the ray already starts exactly on the plane, its origin is used. In an ortho view,
      // the origin's z is replaced, so a begin of (3,4,10) on a plane at 0 gives (3,4,0).
      // Otherwise the ray is intersected with the plane.
      if (r.begin.z == props().getZLoc().getValue(Geometry.LENGTH_UNIT))
         return r.begin;
      if (isOrthoView())
         return new Point3d(r.begin.x, r.begin.y, props().getZLoc().getValue(Geometry.LENGTH_UNIT));
      Point3d p = new Point3d();
      if (Inter3D.lineZPlaneIntersection(p, r.begin, r.dir, props().getZLoc().getValue(Geometry.LENGTH_UNIT), 1e-9))
         return p;
      // Returns null when the perspective ray has no intersection with the Z plane; callers must
      // handle that.
      return null;
   }
   
   protected Point2d getPlanarAddLoc()
   {
      Point3d wp = getAddLoc();
      // the pick ray may miss the z plane
      if (wp == null)
         return null;
      return new Point2d(wp.x, wp.y);
   }
   
   @Override
   public void mouseDragged(MouseEvent e)
   {
      // update the same way as on a plain move
      
      super.mouseDragged(e);
      mouseMoved(e); 
   }
   
}
