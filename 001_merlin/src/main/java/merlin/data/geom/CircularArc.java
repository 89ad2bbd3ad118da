/*
 * Builds a circular arc either from a radius and start and end angles about the local origin, or
 * from two endpoints and a bulge. The bulge form works out the center and radius, then stores the
 * arc about the origin and moves that origin to the center through the local-to-world transform.
 * Radius and center are read back from the stored Arc2D frame, so they are given in local
 * coordinates.
 */
package merlin.data.geom;

import java.awt.geom.Arc2D;

import javax.vecmath.Matrix4d;
import javax.vecmath.Point2d;
import javax.vecmath.Vector2d;

import melvotra.geometry.Util;
import melvotra.geometry.Util2D;

public class CircularArc extends EllipticalArc
{

    static final long serialVersionUID = 1L;

    public CircularArc(double radius, double startAng, double endAng, boolean ccw)
    {
        setData(radius, startAng, endAng, ccw);
    }

    public CircularArc(Point2d endPt1, Point2d endPt2, double b)
    {
        double bulge = Math.abs(b);
        double dx = 0.5 * (endPt2.x - endPt1.x);
        double dy = 0.5 * (endPt2.y - endPt1.y);
        double cx, cy;
        // (cx,cy) is the half chord turned by a right angle, clockwise for positive b and
        // counterclockwise otherwise.
        if (b > 0)
        {
            cx = dy;
            cy = -dx;
        }
        else
        {
            cx = -dy;
            cy = dx;
        }
        double sagY = endPt1.x + dx;
        double sagZ = endPt1.y + dy;
        double m = Math.sqrt(dx * dx + dy * dy);
        double h = bulge * m;
        // With half chord m and sagitta h = bulge*m, the radius is (h*h + m*m)/(2h), written here
        // as (h + m/bulge)/2. Endpoints (0,0) and (2,0) with b = 1 give m = 1, h = 1 and r = 1.
        double r = Math.abs(0.5 * (h + m / bulge));
        // The center lies h - r along the unit perpendicular from the chord midpoint; in the
        // example above c = 0, so the center is the midpoint (1,0).
        double c = h - r;
        Vector2d center = new Vector2d(cx, cy);
        center.normalize();
        center.scale(c);
        double circY = sagY + center.x;
        double circZ = sagZ + center.y;
        double startAgl = Util2D.sAngle(1.0, 0.0, endPt1.x - circY, endPt1.y - circZ);
        double endAgl = Util2D.sAngle(1.0, 0.0, endPt2.x - circY, endPt2.y - circZ);
        set(circY, circZ, r, startAgl, endAgl, b >= 0);
    }

    @Override
    public boolean equals(Object obj)
    {
        return obj instanceof CircularArc && super.equals(obj);
    }

    public void setData(double radius, double startAng, double endAng, boolean ccw)
    {
        double diam = radius + radius;
        super.setData(diam, diam, startAng, endAng, ccw);
    }

    public void set(double r1, double r2, double radius, double startAgl, double endAgl, boolean ccw)
    {
        double diam = radius + radius;
        super.setData(diam, diam, startAgl, endAgl, ccw);
        // The arc is first built about the origin, then the translation to (r1,r2) places it, so
        // getCenter still returns (0,0).
        setToPlanarTrans(r1, r2);
    }

    public void setToPlanarTrans(double r1, double r2)
    {
        Matrix4d xf = Util.translateMat(r1, r2, 0);
        setLocalToWorldXform(xf);
    }

    public double getRadius()
    {
        return getShape().getHeight() * 0.5;
    }

    public Point2d getCenter()
    {
        Arc2D a = getShape();
        return new Point2d(a.getCenterX(), a.getCenterY());
    }

}
