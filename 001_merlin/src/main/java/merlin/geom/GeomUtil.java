/*
 * Static geometry helpers: point distances and tolerance equality for double and float tuples,
 * lifting a 2D triangulation into a 3D mesh, finding a point inside a 2D boundary, and adding
 * planar faces to a solid model. The methods share no state, and findPointInPoly draws its
 * directions from randomVec with a generator it creates itself.
 */
package merlin.geom;

import java.util.Collection;
import java.util.List;
import java.util.Random;

import javax.vecmath.Matrix4d;
import javax.vecmath.Point2d;
import javax.vecmath.Point3d;
import javax.vecmath.Tuple3d;
import javax.vecmath.Tuple3f;
import javax.vecmath.Vector2d;

import merlin.data.geom.ISolid2D;
import merlin.data.geom.Mesh;

import melvotra.delaunay.TriangulatorInfo;
import melvotra.geometry.IParametric2D;
import melvotra.geometry.Inter2D;
import melvotra.geometry.IParametric3D;
import melvotra.geometry.Plane3d;
import melvotra.geometry.Util2D;
import melvotra.geometry.nmt.Model;
import melvotra.util.theUtil;

public class GeomUtil
{
    public static double dist(Tuple3d t0, Tuple3d t1)
    {
        double dx = t1.x - t0.x;
        double dy = t1.y - t0.y;
        double dz = t1.z - t0.z;
        return Math.sqrt(dx * dx + dy * dy + dz * dz);
    }

    /**
     * The differences are taken in float and widened to double before squaring.
     */
    public static double dist(Tuple3f t0, Tuple3f t1)
    {
        double dx = t1.x - t0.x;
        double dy = t1.y - t0.y;
        double dz = t1.z - t0.z;
        return Math.sqrt(dx * dx + dy * dy + dz * dz);
    }

    /**
     * The tolerance is inclusive, so points exactly tol apart count as the same point.
     */
    public static boolean samePt(Tuple3d p0, Tuple3d p1, double tol)
    {
        return dist(p0, p1) <= tol;
    }

    public static boolean samePt(Tuple3f p0, Tuple3f p1, double tol)
    {
        return dist(p0, p1) <= tol;
    }

    public static Mesh to3DMesh(TriangulatorInfo triang, Matrix4d parmToWorldXform)
    {
        Point3d[] points = new Point3d[triang.points.length];
        for (int i = 0; i < triang.points.length; ++i)
        {
            Point2d p = triang.points[i];
            // Each 2D point is placed at z = 0 before the matrix maps it into world space. The
            // triangle indices pass through unchanged because the points keep their order.
            Point3d p3 = new Point3d(p.x, p.y, 0);
            parmToWorldXform.transform(p3);
            points[i] = p3;
        }
        return new Mesh(points, triang.triangles, (byte) 2);
    }

    public static Vector2d randomVec(Random r)
    {
        double x = 0;
        double y = 0;
        // Redraws until x and y are not both zero, so the direction is never zero-length. Each
        // component lies in [-0.5, 0.5).
        while (x == 0 && y == 0)
        {
            x = r.nextDouble() - 0.5;
            y = r.nextDouble() - 0.5;
        }
        return new Vector2d(x, y);
    }

    /**
     * Casts random lines from a boundary point and returns the middle of the first
     * non-degenerate inside segment; falls back to the boundary point.
     */
    public static Point2d findPointInPoly(List<? extends IParametric2D> parms, double xyTol)
    {
        if (parms.isEmpty())
            return null;
        // The rays start at the point at parameter 0.5 of the first boundary curve.
        Point2d start = parms.get(0).get(0.5);
        // A fixed seed gives the same directions, and so the same result, for the same input.
        Random r = new Random(0);
        for (int failures = 0; failures < 10; ++failures)
        {
            Vector2d vec = randomVec(r);
            List<double[]> isect = Inter2D.trimLineToPoly(parms, start, vec, xyTol);
            for (double[] seg: isect)
            {
                if (theUtil.eq(seg[0], seg[1], xyTol))
                    continue; //non-rigorous way to evaluate an intersection (edge of a face)
                // For seg = {1.0, 3.0}, the returned point lies at parameter 2.0 along vec from
                // start.
                return Util2D.linePoint(start, vec, (seg[0] + seg[1]) * 0.5);
            }
        }
        return start;
    }

    public static boolean addFaceToModel(Model model, int index, Plane3d faceSurface,
        Collection<? extends IParametric3D> boundary)
    {
        return model.addFace(index, faceSurface, boundary);
    }

    public static boolean addFaceToModel(ISolid2D solid, Model model, int surfaceIndex)
    {
        return model.addFace(surfaceIndex, solid.getPlane(), solid.getBoundary().toWorldParms(0.1));
    }
}
