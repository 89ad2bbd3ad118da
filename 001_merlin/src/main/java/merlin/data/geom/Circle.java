/*
 * Models a circle as an ellipse whose width and height both equal the diameter, centered on the
 * local origin. Four drag handles sit on the local axes at one radius from the center. Each drag
 * intersects a ray with the circle's plane, moves the hit point into local coordinates and uses
 * its distance from the origin as the new radius. A handle's start copies the current shape so
 * that finish can put the old radius back when the drag is not committed.
 */
package merlin.data.geom;

import java.awt.geom.Ellipse2D;
import java.io.Serializable;
import java.util.Arrays;
import java.util.Collection;

import javax.vecmath.Point2d;
import javax.vecmath.Point3d;
import javax.vecmath.Vector3d;

import merlin.manip.AHandle;
import merlin.manip.IHandle;
import merlin.manip.IManipulatable;

import melvotra.geometry.Inter3D;

public class Circle extends Ellipse implements Serializable
{

    static final long serialVersionUID = 1L;

    public Circle(double radius)
    {
        setData(radius);
    }

    @Override
    public boolean equals(Object obj)
    {
        return obj instanceof Circle && super.equals(obj);
    }

    public void setData(double radius)
    {
        // Both extents get the full diameter, so radius 3 becomes a 6 by 6 ellipse spanning -3 to
        // 3 on each axis.
        double diameter = radius + radius;
        super.setData(diameter, diameter);
    }

    public double getRadius()
    {
        // Height and width are kept equal by setData, so half of either one is the radius.
        return getShape().getHeight() * 0.5;
    }

    public Point2d getCenter()
    {
        Ellipse2D e = getShape();
        return new Point2d(e.getCenterX(), e.getCenterY());
    }

    @Override
    public Collection<? extends IHandle> generateManipHandles()
    {
        // The multipliers give unit directions +x, +y, -x and -y, which getLocation scales by the
        // current radius.
        return Arrays.asList(new Handle(1,0),new Handle(0,1),new Handle(-1,0),new Handle(0,-1));
    }
    
    private class Handle extends AHandle
    {

        private Ellipse2D.Double d_tempCircle;
        private double d_xm;
        private double d_ym;

        public Handle(double xm, double ym)
        {
            d_xm = xm;
            d_ym = ym;
        }

        @Override
        public IManipulatable getAttachedObj()
        {
            return Circle.this;
        }

        @Override
        public boolean equals(Object obj)
        {
            if (!(obj instanceof Handle))
                return false;
            Handle rh = (Handle) obj;
            return super.equals(obj) && d_xm == rh.d_xm && d_ym == rh.d_ym;
        }

        @Override
        public void start()
        {
            // save state of the circle so that we can restore if not committed
            d_tempCircle = (Ellipse2D.Double) getShape().clone();
        }

        @Override
        public void finish(boolean committed)
        {
            // The saved width is a diameter, so it is halved back to a radius, e.g. width 6
            // restores radius 3; start must have run before this call.
            if (!committed)
                setData(d_tempCircle.width * 0.5);
            d_tempCircle = null;
        }

        @Override
        public Point3d getLocation()
        {
            double r = getRadius();
            // A handle with multipliers (0,-1) on a circle of radius 2 sits at local (0,-2,0)
            // before being mapped to world.
            Point3d res = new Point3d(r * d_xm, r * d_ym, 0);
            getLocalToWorldXform().transform(res);
            return res;
        }

        @Override
        public boolean modifyHandleLocation(Vector3d otherPlaneZ, Point3d otherPlaneO, Point3d lastLocation)
        {
            // With no intersection within the 1e-06 tolerance the circle is left as it was and the
            // drag reports no change.
            Point3d endWorld = Inter3D.rayPlaneIntersection(otherPlaneO, otherPlaneZ, getPlane(), 1e-06);
            if (endWorld == null)
            {
                return false;
            }
            getWorldToLocalXform().transform(endWorld);
            // Only x and y count, so any of the four handles sets the same radius, e.g. a local
            // hit at (3,4) gives radius 5.
            double r = Math.sqrt(endWorld.x * endWorld.x + endWorld.y * endWorld.y);
            setData(r);
            return true;
        }

    }

}
