/*
 * Represents a 2D line segment as a Line2D.Double held in a transient field. serializeGeom writes
 * the four endpoint coordinates as doubles, and deserializeGeom reads them back to rebuild the
 * line. Both setData overloads replace the line with a new object and fire changedEvt.
 */
package merlin.data.geom;

import java.awt.geom.Line2D;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;

import javax.vecmath.Point2d;

/**
 * 2D Line segment.  Does not use plane because it's a line.
 */
public class LineSeg2d extends AOutlinedShape<Line2D> implements Serializable {
    private static final long serialVersionUID = 1L;

    private transient Line2D d_line;


    public LineSeg2d(double x1, double y1, double x2, double y2) {
        setData(x1, y1, x2, y2);
    }

    public LineSeg2d(Point2d start, Point2d end) {
        setData(start, end);
    }

    @Override
    public void restoreFrom(Object obj) {
        LineSeg2d saved = beginRestore(LineSeg2d.class, obj);
        if (saved == null)
            return;

        super.restoreFrom(obj);

        // The saved Line2D reference is shared, not copied.
        d_line = saved.d_line;
        endRestore();
    }

    @Override
    public boolean equals(Object rhso) {
        if (!(rhso instanceof LineSeg2d))
            return false;

        return super.equals(rhso);
    }

    public void setData(Point2d start, Point2d end) {
        // The coordinates of start and end are copied into the new line, so later changes to those
        // points do not affect it.
        d_line = new Line2D.Double(start.x, start.y, end.x, end.y);
        changedEvt();
    }

    public void setData(double x1, double y1, double x2, double y2) {
        d_line = new Line2D.Double(x1, y1, x2, y2);
        changedEvt();
    }

    @Override
    public Line2D getShape() {
        return d_line;
    }

    @Override
    protected void serializeGeom(ObjectOutputStream oos) throws IOException {
        oos.writeDouble(d_line.getX1());
        oos.writeDouble(d_line.getY1());
        oos.writeDouble(d_line.getX2());
        oos.writeDouble(d_line.getY2());
    }

    @Override
    protected void deserializeGeom(ObjectInputStream ois) throws IOException, ClassNotFoundException {
        // Java evaluates arguments left to right, so the four reads fill x1, y1, x2, y2 in the
        // same order serializeGeom wrote them.
        d_line = new Line2D.Double(ois.readDouble(), ois.readDouble(), ois.readDouble(), ois.readDouble());
        changedEvt();
    }

    @Override
    public Object clone() {
        return (LineSeg2d)super.clone();
    }
}
