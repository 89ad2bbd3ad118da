/*
 * Searches a planar convex polygon given by its corner points, answering the face, edge and vertex
 * queries that FaceSearch dispatches. The corners are kept as given and their plane is computed
 * once in the constructor. Face hits use that plane, edge queries walk each side from one corner
 * to the next, and getExtensions turns every side into a LineSearch.
 */
package merlin.geom;

import java.util.Arrays;
import java.util.Collection;

import javax.vecmath.Point3d;
import javax.vecmath.Vector3d;

import melvotra.geometry.AABox;
import melvotra.geometry.Inter3D;
import melvotra.geometry.Plane3d;
import melvotra.geometry.RTree;
import melvotra.geometry.Util3D;

public class ConvexPolySearch extends FaceSearch
{
    private final Point3d[] d_points;
    private final Plane3d d_plane;

    public ConvexPolySearch(final IGeomSource source, final Point3d... points)
    {
        super(source, 0);
        assert points.length >= 3;
        d_points = points;
        d_plane = new Plane3d(points);
    }

    @Override
    public AABox getBounds()
    {
        AABox bounds = new AABox();
        bounds.add(d_points);
        return bounds;
    }

    @Override
    protected void getFaceVertices(Collection<Point3d> r, RTree.IRTreeTest tester)
    {
        r.addAll(Arrays.asList(d_points));
    }

    @Override
    protected void getClosestToEdges(Collection<Point3d> r, final Point3d p0,
        final Point3d p1, final Vector3d dir, RTree.IRTreeTest tester)
    {
        Point3d s = new Point3d();
        for (int i = 0; i < d_points.length; ++i)
        {
            Point3d p0i = d_points[i];
            // The modulo closes the loop: with 4 corners, i = 3 pairs corner 3 with corner 0.
            Point3d p1i = d_points[(i + 1) % d_points.length];
            // s is reused for every side, so each hit is copied before it is added.
            if (Inter3D.lineLineSegProximity(null, s, p0, dir, p0i, p1i))
                r.add(new Point3d(s));
        }
    }

    @Override
    protected Point3d getFaceIsect(Point3d p0, Point3d p1, Vector3d dir, RTree.IRTreeTest tester)
    {
        Point3d r = new Point3d();
        // A miss within the 1e-6 tolerance returns null, which FaceSearch treats as no hit and
        // drops.
        return Inter3D.linePolyIntersection(r, p0, dir, d_plane, 1e-6, d_points) ? r : null;
    }

    @Override
    public void getExtensions(Collection<SearchGeom> returnedGeom)
    {
        for (int i = 0; i < d_points.length; ++i)
        {
            Point3d p0 = d_points[i];
            Point3d p1 = d_points[(i + 1) % d_points.length];
            returnedGeom.add(new LineSearch(getSource(), p0, Util3D.vector(p0, p1)));
        }
    }
}
