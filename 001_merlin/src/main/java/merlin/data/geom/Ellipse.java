/*
 * Stores an ellipse as a Java2D Ellipse2D centered on the local origin, with width and height as
 * its only data. The shape field is transient, so serializeGeom and deserializeGeom write and read
 * its frame as four doubles in a fixed order. Four manipulation handles sit at the ends of the two
 * axes. Dragging one projects the drag onto the ellipse's plane and sets that axis to twice the
 * local distance, and a drag past the center collapses the axis to zero. A handle's start saves a
 * copy of the shape, and finish restores it when the drag is not committed.
 */
package merlin.data.geom;

import java.awt.geom.Ellipse2D;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.util.Arrays;
import java.util.Collection;

import javax.vecmath.Point3d;
import javax.vecmath.Vector3d;

import merlin.manip.AHandle;
import merlin.manip.IHandle;
import merlin.manip.IManipulatable;

import melvotra.geometry.Inter3D;

public class Ellipse extends AOutlinedShape<Ellipse2D> implements Serializable, IManipulatable
{

    static final long serialVersionUID = 1L;
    /**
     * Java serialization skips this field; its frame goes through serializeGeom as minX, minY,
     * width and height.
     */
    private transient Ellipse2D.Double d_ellipse;

    public Ellipse()
    {
    }

    public Ellipse(double width, double height)
    {
        setData(width, height);
    }

    @Override
    public boolean equals(Object obj)
    {
        return obj instanceof Ellipse && super.equals(obj);
    }

    @Override
    public void restoreFrom(Object o)
    {
        Ellipse fsrc = beginRestore(Ellipse.class, o);
        // When beginRestore gives no source, nothing is restored and endRestore is not called.
        if (fsrc == null)
            return;
        super.restoreFrom(o);
        // The source's shape object itself is assigned here, not a fresh copy.
        d_ellipse = fsrc.d_ellipse;
        endRestore();
    }

    public void setData(double width, double height)
    {
        // The frame is offset by half the size so the ellipse stays centered, e.g. width 4 and
        // height 2 give frame (-2,-1,4,2); changedEvt then announces the new shape.
        d_ellipse = new Ellipse2D.Double(-width * 0.5, -height * 0.5, width, height);
        changedEvt();
    }

    @Override
    public Ellipse2D getShape()
    {
        return d_ellipse;
    }

    @Override
    protected void deserializeGeom(ObjectInputStream in) throws IOException, ClassNotFoundException
    {
        // Reads the four values in the same order serializeGeom writes them, so changing one
        // method means changing the other.
        d_ellipse = new Ellipse2D.Double(in.readDouble(), in.readDouble(), in.readDouble(), in.readDouble());
        changedEvt();
    }

    @Override
    protected void serializeGeom(ObjectOutputStream out) throws IOException
    {
        out.writeDouble(d_ellipse.getMinX());
        out.writeDouble(d_ellipse.getMinY());
        out.writeDouble(d_ellipse.getWidth());
        out.writeDouble(d_ellipse.getHeight());
    }

    @Override
    public Object clone()
    {
        return (Ellipse) super.clone();
    }

    @Override
    public Collection<? extends IHandle> generateManipHandles()
    {
        return Arrays.asList(new WidthHandle(-1), new WidthHandle(1),
                new HeightHandle(-1), new HeightHandle(1));
    }

    private abstract class Handle extends AHandle
    {

        /**
         * Its sign picks the side of the axis the handle sits on, -1 or +1.
         */
        protected final double d_mult;
        private Ellipse2D.Double d_tempEllipse;

        protected abstract boolean modifyLocalLoc(Point3d locLoc);

        protected abstract Point3d getLocalLoc();

        public Handle(double mult)
        {
            d_mult = mult;
        }

        @Override
        public boolean equals(Object obj)
        {
            if (!(obj instanceof Handle))
                return false;
            Handle rh = (Handle) obj;
            return super.equals(obj) && d_mult == rh.d_mult;
        }

        @Override
        public void start()
        {
            // Keeps a copy of the shape so an uncommitted drag can be undone in finish.
            d_tempEllipse = (Ellipse2D.Double) d_ellipse.clone();
        }

        @Override
        public void finish(boolean committed)
        {
            if (!committed)
                setData(d_tempEllipse.width, d_tempEllipse.height);
            d_tempEllipse = null;
        }

        protected boolean setWidth(double width)
        {
            // An unchanged size returns false without firing changedEvt, so modifyHandleLocation
            // reports no change.
            if (width == d_ellipse.width)
                return false;
            setData(width, d_ellipse.height);
            return true;
        }

        protected boolean setHeight(double height)
        {
            if (height == d_ellipse.height)
                return false;
            setData(d_ellipse.width, height);
            return true;
        }

        @Override
        public IManipulatable getAttachedObj()
        {
            return Ellipse.this;
        }

        @Override
        public Point3d getLocation()
        {

            Point3d res = getLocalLoc();
            getLocalToWorldXform().transform(res);
            return res;
        }

        @Override
        public boolean modifyHandleLocation(Vector3d otherPlaneZ,
                Point3d otherPlaneO, Point3d lastLocation)
        {
            Point3d endWorld = Inter3D.rayPlaneIntersection(otherPlaneO,
                    otherPlaneZ, getPlane(), 1e-06);
            if (endWorld == null)
                return false;
            // locLoc is the same object as endWorld and is changed in place into local
            // coordinates.
            Point3d locLoc = endWorld;
            getWorldToLocalXform().transform(locLoc);
            boolean changed = modifyLocalLoc(locLoc);
            if (!changed)
                return false;
            return true;
        }

    }

    private class WidthHandle extends Handle
    {

        public WidthHandle(double mult)
        {
            super(mult);
        }

        @Override
        public boolean equals(Object obj)
        {
            return obj instanceof WidthHandle && super.equals(obj);
        }

        @Override
        protected Point3d getLocalLoc()
        {
            return new Point3d(d_mult * d_ellipse.width * 0.5, 0, 0);
        }

        @Override
        protected boolean modifyLocalLoc(Point3d locLoc)
        {
            // Dragging past the center to the other side sets width 0; otherwise width is twice
            // the distance from the axis. A +1 handle dragged to x = 3 gives width 6, and dragged
            // to x = -1 gives 0.
            if ((d_mult > 0 && locLoc.x < 0) || (d_mult < 0 && locLoc.x > 0))
                return setWidth(0.0);
            else
                return setWidth(Math.abs(locLoc.x) * 2);
        }
    }

    private class HeightHandle extends Handle
    {

        public HeightHandle(double mult)
        {
            super(mult);
        }

        @Override
        public boolean equals(Object obj)
        {
            return obj instanceof HeightHandle && super.equals(obj);
        }

        @Override
        public Point3d getLocalLoc()
        {
            return new Point3d(0, d_mult * d_ellipse.height * 0.5, 0);
        }

        @Override
        protected boolean modifyLocalLoc(Point3d locLoc)
        {
            // The same rule on y: a -1 handle dragged to y = -2 gives height 4, and dragged to y =
            // 0.5 gives 0.
            if ((d_mult > 0 && locLoc.y < 0) || (d_mult < 0 && locLoc.y > 0))
                return setHeight(0.0);
            else
                return setHeight(Math.abs(locLoc.y) * 2);
        }

    }

}
