/*
 * Describes a flat convex polygon given by 3D corners, with a world transform applied on top of
 * the stored points. Containment, plane, boundary and area are each recomputed from the corners on
 * every call; nothing derived is cached. Containment first checks the distance to the corners'
 * plane, then runs a point-in-polygon test. Boundaries come either as a 2D path in the polygon's
 * own plane or as a closed ring of 3D line segments, and the area comes from projecting the
 * corners into the plane.
 */
package merlin.data.geom;

import java.awt.geom.AffineTransform;
import java.awt.geom.Area;
import java.awt.geom.Path2D;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import javax.vecmath.Matrix4d;
import javax.vecmath.Point2d;
import javax.vecmath.Point3d;

import merlin.geom.ConvexPolySearch;
import merlin.geom.Geometry;
import merlin.geom.IGeomSource;
import merlin.geom.SearchGeomCollector;

import melvotra.geometry.IParametric2D;
import melvotra.geometry.IParametric3D;
import melvotra.geometry.Inter3D;
import melvotra.geometry.LineSeg3D;
import melvotra.geometry.Plane3d;
import melvotra.geometry.ShapeUtil;
import melvotra.geometry.Util;
import melvotra.geometry.Util2D;
import melvotra.util.FilteredCollection;

public class ConvexPoly extends Geom3D implements Serializable, ISolid2D
{

    private static final long serialVersionUID = 1L;
    private static final Plane3d s_invalidPlane = new Plane3d(0, 0, 0, 0);

    public ConvexPoly(Point3d... corners)
    {
        super(corners);
        // This check runs only when assertions are enabled; the corners are handed to the base
        // class either way.
        assert corners.length >= 3 : "ConvexPoly must have at least 3 points but had only " + corners.length;
    }

    @Override
    public boolean contains(Point3d ptWorld)
    {
        // The corners go through the world transform first, because the query point is given in
        // world coordinates.
        Point3d[] corners = xform(getUnXformedPoints());
        Plane3d plane = new Plane3d(corners);
        // A plane equal to the all-zero plane is treated as no plane, and nothing is reported
        // inside.
        if (plane.equals(s_invalidPlane))
            return false;
        // Points at distance 1e-06 or more from the plane are rejected before the more costly
        // polygon test.
        if (plane.distance(ptWorld) >= 1e-06)
            return false;
        return Inter3D.pointInPoly(1e-06, ptWorld, corners);
    }

    public Area getShapeAsArea()
    {
        return new Area(ShapeUtil.toPath(this.getWorldToLocalXform(), this.getUnXformedPoints()));
    }

    @Override
    public boolean equals(Object obj)
    {
        return obj instanceof ConvexPoly && super.equals(obj);
    }

    @Override
    public AffineTransform getLocalToPlaneXform()
    {
        // Local and plane coordinates are treated as the same, so a new identity transform is
        // returned on each call.
        return new AffineTransform();
    }

    @Override
    public AffineTransform getPlaneToLocalXform()
    {
        return new AffineTransform();
    }

    @Override
    public Matrix4d getWorldToPlaneXform()
    {
        return Geometry.getWorldToLocalXform(getPlane());
    }

    @Override
    public Matrix4d getPlaneToWorldXform()
    {
        return Geometry.getLocalToWorldXform(getPlane());
    }

    public boolean isSolid()
    {
        return true;
    }

    @Override
    public Plane3d getPlane()
    {
        Point3d[] corners = xform(getUnXformedPoints());
        return new Plane3d(corners);
    }

    public Path2D.Double getShape()
    {
        Matrix4d w2p = Geometry.getWorldToLocalXform(new Plane3d(getUnXformedPoints()));
        // mul multiplies on the right, so a point first goes through the world-to-local transform
        // and then through the one built from the stored corners' plane.
        w2p.mul(this.getWorldToLocalXform());
        return ShapeUtil.toPolygon(w2p, getUnXformedPoints());
    }

    @Override
    public void getSearchGeom(IGeomSource res, SearchGeomCollector coll, long flags)
    {
        Point3d[] pts = getXformedPoints();
        coll.add(new ConvexPolySearch(res, pts));
    }

    @Override
    public IOutline2D getBoundary()
    {
        Point3d[] pts = getXformedPoints();
        Plane3d p = new Plane3d(pts);
        // When the world corners give no valid plane, an empty path is returned instead of a
        // polygon.
        if (!p.isValid())
        {
            return new GeneralShape(new Path2D.Double());
        }
        Matrix4d z2w = Util.getLocalToWorldXform(p);
        Matrix4d w2z = Util.getWorldToLocalXform(p);
        Path2D.Double shape = ShapeUtil.toPolygon(w2z, getXformedPoints());
        GeneralShape gs = new GeneralShape(shape);
        // The polygon is drawn in plane coordinates, and z2w is attached so users can map it back
        // to world.
        gs.setLocalToWorldXform(z2w);
        return gs;
    }

    @SuppressWarnings("unchecked")
    public <T extends IParametric2D> Collection<T> getLocalBoundary(double tol, Class<T> type)
    {
        return ShapeUtil.getBoundary2D(this.getShape(), null, tol, type);
    }

    public List<IParametric2D> getLocalBoundary(double tol)
    {
        return ShapeUtil.getBoundary2D(this.getShape(), null, tol);
    }

    public List<IParametric3D> getWorldBoundary(double tol)
    {
        ArrayList<IParametric3D> res = new ArrayList<IParametric3D>();
        Point3d[] pts = getXformedPoints();
        Point3d last, cur;
        for (int i = 0; i < pts.length; i++)
        {
            last = pts[i];
            // The modulo wraps the last corner back to the first, so n corners give n segments;
            // three corners give 0-1, 1-2 and 2-0.
            cur = pts[(i + 1) % pts.length];
            res.add(new LineSeg3D(last, cur));
        }
        return res;
    }

    public <T extends IParametric3D> Collection<T> getWorldBoundary(double tol, Class<T> type)
    {
        return new FilteredCollection<T>(getWorldBoundary(tol), type);
    }

    public double getArea(double tol)
    {
        Matrix4d w2p = new Matrix4d(getWorldToPlaneXform());
        // The copied world-to-plane matrix times local-to-world takes stored points from local to
        // world to plane, and z is then dropped.
        w2p.mul(getLocalToWorldXform());
        Point3d[] pts = getUnXformedPoints();
        Point2d[] pts2d = new Point2d[pts.length];
        // One scratch point is reused, so each corner is copied into it before the in-place
        // transform.
        Point3d tmp = new Point3d();
        for (int i = 0; i < pts.length; i++)
        {
            tmp.set(pts[i]);
            w2p.transform(tmp);
            pts2d[i] = new Point2d(tmp.x, tmp.y);
        }
        double area = Util2D.simplePolygonArea(pts2d);
        return area;
    }

}
