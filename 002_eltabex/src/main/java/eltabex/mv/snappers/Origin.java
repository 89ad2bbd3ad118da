/*
 * Renderable marker that holds a location, a color, a visibility flag and a base camera for the
 * native scene. Each setter marks the native data dirty so the change gets rewritten.
 * writeNativeData sends three doubles of location, four color floats, the visibility flag and then
 * the camera, and the reading side depends on that order.
 */
package eltabex.mv.snappers;

import java.awt.Color;

import javax.vecmath.Point3d;

import melvotra.io.nativexfer.INativeStream;
import melvotra.scene3d.nativebuffered.Camera;
import melvotra.scene3d.nativebuffered.IRenderable;

public class Origin extends IRenderable
{
   public Origin(Point3d loc)
   {
      d_color = Color.BLACK;
      // The location is copied here and in setLocation, so changing the caller's point later does
      // not move the marker; getLocation, however, returns the stored object itself.
      d_location = new Point3d(loc);

      nativeConstructed(Origin.class);
   }

   @Override
   public void writeNativeData(INativeStream writer)
   {
      writer.writeDoubles(new double[]{d_location.x, d_location.y, d_location.z});

      // A four-element array receives the red, green, blue and alpha components, in that order.
      float[] color = d_color.getComponents(new float[4]);
      writer.writeFloats(color);
      writer.writeBoolean(d_visible);
      writer.write(d_baseCamera);
   }

   @Override
   public Class resolveNativeClass()
   {
      return Origin.class;
   }

   public void setLocation(Point3d loc)
   {
      d_location = new Point3d(loc);
      markNativeDirty();
   }

   public Point3d getLocation()
   {
      return d_location;
   }

   public void setColor(Color color)
   {
      d_color = color;
      markNativeDirty();
   }

   public Color getColor()
   {
      return d_color;
   }

   public void setVisible(boolean visible)
   {
      d_visible = visible;
      markNativeDirty();
   }

   public boolean isVisible()
   {
      return d_visible;
   }

   public void setBaseCamera(Camera c)
   {
      d_baseCamera = c;
      markNativeDirty();
   }

   public Camera getBaseCamera()
   {
      return d_baseCamera;
   }


   private Point3d d_location;
   private Color d_color;
   /**
    * Markers are visible until setVisible(false) is called.
    */
   private boolean d_visible = true;
   private Camera d_baseCamera;
}
