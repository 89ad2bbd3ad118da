/*
 * Holds an open elliptical arc as a Java2D Arc2D centered on the local origin. Callers give the
 * angles in radians with a turning direction; setData moves the end angle so the sweep turns the
 * requested way, then negates both angles and converts them to Arc2D degrees. The arc is transient
 * and goes through serializeGeom and deserializeGeom as six doubles.
 */
package merlin.data.geom;

import java.awt.geom.Arc2D;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;

public class EllipticalArc extends AOutlinedShape<Arc2D> implements Serializable
{

    static final long serialVersionUID = 1L;
    /**
     * This field is skipped by Java serialization and saved as frame, start and extent instead.
     */
    private transient Arc2D d_arc;

    public EllipticalArc()
    {
    }

    public EllipticalArc(double width, double height, double startAng, double endAng, boolean ccw)
    {
        setData(width, height, startAng, endAng, ccw);
    }

    @Override
    public boolean equals(Object obj)
    {
        return obj instanceof EllipticalArc && super.equals(obj);
    }

    @Override
    public void restoreFrom(Object o)
    {
        EllipticalArc fsrc = beginRestore(EllipticalArc.class, o);
        // With no source from beginRestore the call returns early and endRestore is not called.
        if (fsrc == null)
            return;
        super.restoreFrom(o);
        d_arc = fsrc.d_arc;
        endRestore();
    }

    @Override
    public Arc2D getShape()
    {
        return d_arc;
    }

    private static double adjustAngle2(double startAngle, double endAngle,
            boolean ccw)
    {
        // Adds or subtracts one full turn so the sweep sign matches ccw. Start 0, end pi/2 and ccw
        // false give dtheta -3pi/2; start pi/2, end 0 and ccw true give 3pi/2. Equal angles keep
        // dtheta 0, which is an empty arc, not a full circle.
        double dtheta = endAngle - startAngle;
        if (startAngle < endAngle && !ccw)
        {
            dtheta -= 2.0 * Math.PI;
        }
        else if (startAngle > endAngle && ccw)
        {
            dtheta += 2.0 * Math.PI;
        }
        return startAngle + dtheta;
    }

    /**
     * Sets an open arc centered at (0,0) from angles given in radians.
     * 
     * @param width
     * @param height
     * @param startAngle
     * @param endAngle
     * @param ccw
     */
    public void setData(double width, double height,
            double startAngle, double endAngle, boolean ccw)
    {
        double endAngle2 = adjustAngle2(startAngle, endAngle, ccw);
        // In the first example above the sweep becomes start 0 and extent 270 degrees; in the
        // second, start -90 and extent -270.
        double as = -Math.toDegrees(startAngle);
        double ae = -Math.toDegrees(endAngle2);
        double ext = ae - as;
        d_arc = new Arc2D.Double(-width * 0.5, -height * 0.5, width, height, as
                , ext, Arc2D.OPEN);
        changedEvt();
    }

    @Override
    protected void serializeGeom(ObjectOutputStream os) throws IOException
    {
        os.writeDouble(d_arc.getMinX());
        os.writeDouble(d_arc.getMinY());
        os.writeDouble(d_arc.getWidth());
        os.writeDouble(d_arc.getHeight());
        os.writeDouble(d_arc.getAngleStart());
        // Start and extent are written in Arc2D degrees, so reading them back needs no conversion
        // from radians.
        os.writeDouble(d_arc.getAngleExtent());
    }

    @Override
    protected void deserializeGeom(ObjectInputStream in) throws IOException,
            ClassNotFoundException
    {
        // Reads the values in the order they were written, and the closure type is always OPEN.
        d_arc = new Arc2D.Double(in.readDouble(), in.readDouble(),
                in.readDouble(), in.readDouble(), in.readDouble(),
                in.readDouble(), Arc2D.OPEN);
        changedEvt();
    }

    @Override
    public Object clone()
    {
        return (EllipticalArc) super.clone();
    }
}
