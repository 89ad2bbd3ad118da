package inferno.geom;

import inferno.data2.Occupant;
import inferno.sim.OccAgent;

import java.util.Arrays;
import java.util.List;

import javax.vecmath.Matrix3d;
import javax.vecmath.Matrix4d;
import javax.vecmath.Point3d;
import javax.vecmath.Tuple3d;
import javax.vecmath.Vector3d;

import org.junit.Assert;
import org.junit.Test;

import melvotra.geometry.BoundingSphere;
import melvotra.geometry.Inter2D;
import melvotra.geometry.Inter3D;
import melvotra.geometry.Util3D;
import melvotra.util.theUtil;

public class Inter {
    /**
     * A geometric tolerance, far larger than the machine epsilon of double.
     */
    public static final double DBL_EPSILON = 1e-9;
    public static final double DBL_POINT_EPSILON = 1e-6;

    public static double dist (Point3d a, Point3d b) {
        return a.distance(b);
    }

    public static boolean radius (Point3d orig, double r, Point3d other) {
        // Inclusive: a point exactly at distance r counts.
        return dist(orig, other) <= r;
    }

    /**
     * The strict < means touching spheres do not count. Squared values avoid a sqrt. Example:
     * radii 1 and 1 at distance 2 gives 4 < 4, which is false.
     */
    public static boolean spheresIsect(Point3d comp1, double r1, Point3d comp2, double r2) {
        double sr = r1 + r2;
        double dist2 = comp1.distanceSquared(comp2);
        return dist2 < sr * sr;
    }

    /**
     * intersects the line through a and b with the plane through c, d and e.
     * @param a the first point of the line
     * @param b the second point of the line
     * @param c one triangle corner
     * @param d another triangle corner
     * @param e another triangle corner
     * @return a point holding [t,u,v]: t is the position along the line as a
     * multiple of {@code <b - a>}, u and v are the weights of {@code <d - c>}
     * and {@code <e - c>} giving the same point on the plane.
     */
    public static Point3d linePlane (Point3d a, Point3d b, Point3d c, Point3d d, Point3d e) {
        // Solves a + t(b - a) = c + u(d - c) + v(e - c), rearranged as t(a - b) + u(d - c) + v(e -
        // c) = a - c. The columns are therefore the negated line direction and the two triangle
        // edges. If the line is parallel to the plane, or the corners are collinear, the matrix is
        // singular and vecmath's invert throws SingularMatrixException.
        Matrix3d m = new Matrix3d(a.x-b.x, d.x-c.x, e.x-c.x,
                a.y-b.y, d.y-c.y, e.y-c.y,
                a.z-b.z, d.z-c.z, e.z-c.z);
        m.invert();
        Point3d res = new Point3d(a.x-c.x, a.y-c.y, a.z-c.z);
        m.transform(res);
        return res;
    }

    public static void linePoint (Point3d res, Point3d p, Vector3d w, double t) {
        res.set(p.x + t*w.x, p.y + t*w.y, p.z + t*w.z);
    }

    public static Point3d linePoint (Point3d p, Vector3d w, double t) {
        return new Point3d(p.x + t*w.x, p.y + t*w.y, p.z + t*w.z);
    }

    public static Point3d lineSegPoint (Point3d a, Point3d b, Vector3d w, double t) {
        // When t is clamped, the argument a or b itself is returned, not a copy, so a caller that
        // changes the result changes the input. w is only read when 0 < t < 1.
        if (t <= 0) return a;
        if (t >= 1) return b;
        return linePoint(a, w, t);
    }

    public static void lineSegPoint (Point3d res, Point3d a, Point3d b, double t) {
        if (t <= 0) res.set(a);
        else {
            if (t >= 1) res.set(b);
            else linePoint (res, a, vector(a, b), t);
        }
    }

    public static Point3d linePlane(Point3d origin, Vector3d dir, Plane3d plane,
                                    double eps) {
        double t = linePlaneT(origin, dir, plane, eps);
        return Double.isNaN(t) ? null : linePoint(origin, dir, t);
    }

    public static double linePlaneT(Point3d origin, Vector3d dir, Plane3d plane,
                                    double eps) {
        return linePlaneT(origin, dir, plane.x, plane.y, plane.z, plane.w, eps);
    }

    public static double linePlaneT(Point3d origin, Vector3d dir, double px, double
            py, double pz, double pw, double eps) {
        // The plane is n·x + w = 0 with n = (px,py,pz). When the direction is within eps of
        // parallel to the plane the result is NaN, which callers test with Double.isNaN. Example:
        // plane z = 2 is (0,0,1,-2), and from the origin along (0,0,1) t = 2.
        double dot = px*dir.x + py*dir.y + pz*dir.z;
        if (theUtil.eq0(dot, eps)) return Double.NaN;
        return -(px*origin.x + py*origin.y + pz*origin.z + pw)/(dot);
    }

    public static double lineSegLineDistance(Point3d a, Point3d b, Point3d p,
                                             Vector3d w, double eps) {
        Point3d aa = new Point3d(), pp = new Point3d();
        // For parallel lines every point of the segment is equally far from the line, so the
        // distance from a alone stands in for the whole segment.
        return !lineSegLineProximity(a, b, p, w, aa, pp, eps) ?
                nearDistToLine(a, p, w) : aa.distance(pp);
    }

    public static double lineSegLineDistanceSq(Point3d a, Point3d b, Point3d p,
                                             Vector3d w, double eps) {
        Point3d aa = new Point3d(), pp = new Point3d();
        return !lineSegLineProximity(a, b, p, w, aa, pp, eps) ?
                nearDistToLineSq(a, p, w) : aa.distanceSquared(pp);
    }

    /**
     * @return false if the lines are parallel. Otherwise true, and the closest
     * points of segment a,b and line p,d are written to {@code outAB} and
     * {@code outPD} when they are not null.
     */
    public static boolean lineSegLineProximity(Point3d a, Point3d b, Point3d p,
                                               Vector3d d, Point3d outAB,
                                               Point3d outPD, double eps) {
        // A -1 stops lineLineProximity from computing the parameter for an output that is null.
        double[] tu = {outAB != null ? 0d : -1d, outPD != null ? 0d : -1d};
        if (!lineLineProximity(a, vector(a,b), p, d, tu, eps)) return false;
        // The segment parameter is clamped to [0,1]; the line parameter is not.
        if (outAB != null) lineSegPoint(outAB, a, b, tu[0]);
        if (outPD != null) linePoint(outPD, p, d, tu[1]);
        return true;
    }

    /**
     * @return false if the lines are parallel. Otherwise true, and the closest
     * points of line a,ab and line p,d are written to {@code outAB} and
     * {@code outPD} when they are not null.
     */
    public static boolean lineLineProximity(Point3d a, Vector3d ab, Point3d p,
                                            Vector3d d, Point3d outAB,
                                            Point3d outPD, double eps) {
        double[] tu = {outAB != null ? 0d : -1d, outPD != null ? 0d : -1d};
        if (!lineLineProximity(a, ab, p, d, tu, eps)) return false;
        if (outAB != null) linePoint(outAB, a, ab, tu[0]);
        if (outPD != null) linePoint(outPD, p, d, tu[1]);
        return true;
    }

    /**
     * @return false if the lines are parallel. Otherwise true, and each entry of
     * {@code tu} that is not -1 is set to the parameter of the closest point:
     * {@code tu[0]} along ab from a, {@code tu[1]} along d from p.
     */
    public static boolean lineLineProximity (
            Point3d a, Vector3d ab, Point3d p, Vector3d d, double[] tu, double eps) {
        // tu is both input and output. An entry of -1 marks a parameter the caller does not want,
        // and that entry is left untouched. Any other entry is overwritten.
        assert tu.length >= 2;
        Vector3d axd = new Vector3d();
        axd.cross(ab, d);                                       // parallel check
        // eps is compared with the squared length of ab × d, so the threshold scales with the
        // square of both direction lengths.
        if (theUtil.eq0(axd.dot(axd), eps)) return false;
        if (-1 != tu[0]) {
            // ab intersect some plane containing p,d
            Vector3d pxd = new Vector3d();
            // axd × d is the normal of the plane that holds the line p,d and the common
            // perpendicular. Line a,ab crosses that plane at its point of closest approach.
            pxd.cross(axd, d);
            double pxdw = Plane3d.calcD(pxd, p);
            tu[0] = linePlaneT(a, ab, pxd.x, pxd.y, pxd.z, pxdw, eps);
        }
        if (-1 != tu[1]) {
            // pd intersect some plane containing a,ab
            Vector3d axb = new Vector3d();
            // The same construction, mirrored, gives the closest point on line p,d.
            axb.cross(axd, ab);
            double axbw = Plane3d.calcD(axb, a);
            tu[1] = linePlaneT(p, d, axb.x, axb.y, axb.z, axbw, eps);
        }
        return true;
    }

    public static Point3d lineLine (Point3d s1, Vector3d d1, Point3d s2, Vector3d
            d2, double iEps, double lEps) {
        Point3d c1 = new Point3d();
        Point3d c2 = new Point3d();
        if (!lineLineProximity(s1, d1, s2, d2, c1, c2, lEps)) return null;
        // iEps is how close the two closest points must be to count as a crossing. lEps only
        // decides parallelism.
        return c1.distance(c2) <= iEps ? c1 : null;
    }

    /**
     * @return false iff the lines are parallel. Otherwise true, and {@code aa}
     * and {@code pp} (when not null) are set to the closest points of line
     * segments p1,p2 and p3,p4.
     */
    public static boolean lineSegLineSegProximity(
            Point3d p1, Point3d p2, Point3d p3, Point3d p4,
            Point3d aa, Point3d pp, double eps) {

        Vector3d d13 = Inter.vector(p1,p2);
        Vector3d d34 = Inter.vector(p3,p4);
        double[] tu = {aa != null ? 0d : -1d, pp != null ? 0d : -1d};
        if (!lineLineProximity(p1, d13, p3, d34, tu, eps)) return false;
        // Each parameter is clamped to its own segment independently of the other.
        if (aa != null) lineSegPoint(aa, p1, p2, tu[0]);
        if (pp != null) lineSegPoint(pp, p3, p4, tu[1]);
        return true;
    }

    /**
     * @return null if lines are parallel or the closest approach is > than precision.
     * otherwise point of closest intersection "on" line segment.
     */
    public static Point3d lineSegLineSeg (Point3d p1, Point3d p2, Point3d p3, Point3d p4,
            double precision, double eps) {
        Point3d p13 = new Point3d();
        Point3d p34 = new Point3d();
        if (!lineSegLineSegProximity(p1, p2, p3, p4, p13, p34, eps)) return null;
        return p13.distance(p34) <= precision ? new Point3d(p13) : null;
    }

    /**
     * finds where the line {@code p + t*d} meets the coplanar line segment a,b.
     * {@code tu} receives the parameters on the line and on the segment.
     * @return the intersection point, or null if they don't meet within eps.
     */
    public static Point3d copRayLineSeg(Point3d p, Vector3d d, Point3d a, Point3d b,
                                       double[] tu, double eps) {
        Vector3d ab = vector(a, b);
        // tu[0] is measured along d from p and tu[1] along ab from a. copLineLine writes them only
        // for non-parallel lines.
        if (!copLineLine(p, d, a, ab, tu, eps)) {
            // parallel: check if on the same line
            if (isOnLine(a, p, d, eps)) {
                double t1 = Util3D.tOnLine(p, d, a);
                double t2 = Util3D.tOnLine(p, d, b);
                // Opposite signs mean the ray origin lies between the segment ends.
                if ((t1 < 0 && t2 > 0) || (t1 > 0 && t2 < 0)) {
                    // p lies between a and b
                    tu[0] = 0;
                    tu[1] = Util3D.tOnLineSeg(a, b, p);
                    return new Point3d(p);
                } else if (t1 >= 0 && t2 >= 0){
                    // segment lies ahead of p, take the nearer end
                    if (t1 <= t2) {
                        tu[0] = t1;
                        tu[1] = 0;
                        return new Point3d(a);
                    } else {
                        tu[0] = t2;
                        tu[1] = 1;
                        return new Point3d(b);
                    }
                } // else segment lies behind p
            }
            return null;
        }

        Point3d onLine = linePoint(p, d, tu[0]);
        // Only the returned point is clamped; tu[1] keeps the unclamped value. The point returned
        // may be a or b itself.
        Point3d onSeg = lineSegPoint(a, b, ab, tu[1]);
        return onLine.distance(onSeg) <= eps ? onSeg : null;
    }

    public static Point3d copLineSegLineSeg(Point3d a, Point3d b, Point3d c, Point3d d,
                                    double precision) {
        Vector3d ab = vector(a, b);
        final Vector3d cd = Inter.vector(c, d);
        double[] tu = new double[2];
        // precision serves both as the parallel threshold on the squared cross length and as the
        // distance tolerance below.
        if (!copLineLine(a, ab, c, cd, tu, precision)) return null;
        Point3d pa, pc;
        // clamp to the segments
        if (tu[0] <= 0) pa = a;
        else if (tu[0] >= 1) pa = b;
        else pa = new Point3d(a.x + tu[0] * ab.x, a.y + tu[0] * ab.y, a.z + tu[0] * ab.z);
        if (tu[1] <= 0) pc = c;
        else if (tu[1] >= 1) pc = d;
        else pc = new Point3d(c.x + tu[1] * cd.x, c.y + tu[1] * cd.y, c.z + tu[1] * cd.z);
        return pa.distance(pc) <= precision ? new Point3d(pa) : null;
    }

    public static boolean copLineLine (
            Point3d a, Vector3d ab, Point3d t, Vector3d u, double[] tu, double eps) {
        assert tu.length >= 2;
        // For the point t and the direction u, tu[0] = ((t - a) × u)·(ab × u) / |ab × u|². eps is
        // a threshold on that squared cross length. tu is untouched when the method returns false.
        Vector3d orth = cross(ab, u);
        double orthsq = orth.lengthSquared();
        // parallel lines
        if (orthsq < eps) return false;
        double kInv= 1 / orthsq;
        Vector3d ta = Inter.vector(a, t);
        Vector3d dir = Inter.cross(ta, u);
        tu[0] = Inter.dot(dir, orth) * kInv;
        // Negating both orth and ta gives ((a - t) × ab)·(u × ab), which is the parameter along u
        // measured from t.
        orth.negate();
        ta.negate();
        dir = Inter.cross(ta, ab);
        tu[1] = Inter.dot(dir, orth) * kInv;
        return true;
    }

    /**
     * Expects [t,u,v] from linePlane. The bounds are inclusive, so points on edges and corners
     * count as inside.
     */
    public static boolean inTri(Tuple3d t) {
        return 0 <= t.y && t.y <= 1 &&
                0 <= t.z && t.z <= 1 &&
                t.y + t.z <= 1;
    }

    public static boolean pointBox (Point3d p, Bounds3D box) {
        return p.x >= box.min.x &&
                p.y >= box.min.y &&
                p.z >= box.min.z &&
                p.x <= box.max.x &&
                p.y <= box.max.y &&
                p.z <= box.max.z;
    }

    public static boolean pointOnPoly (Point3d p, Plane3d plane, double eps,
                                       Point3d... poly) {
        // The plane test always uses DBL_EPSILON; eps applies only to the in-polygon test.
        if (Math.abs(plane.dot(p)) > Inter.DBL_EPSILON) return false;
        return Inter3D.pointInPoly(eps, p, poly);
    }

    public static Point3d nearPtTri (Point3d p, Point3d a, Point3d b, Point3d c) {
        Vector3d n = Inter.cross(Inter.vector(a, b), Inter.vector(a,c));
        // Using p + n as the second point makes t a multiple of n itself, so p + t*n below is the
        // foot of the perpendicular on the triangle's plane.
        Point3d pn = new Point3d(p); pn.add(n);
        Point3d res = linePlane(p, pn, a, b, c);
        // res.y and res.z are the edge weights u and v. inTri ignores res.x.
        if (inTri(res)) {
            Point3d proj = new Point3d(p);
            n.scale(res.x);
            proj.add(n);
            return proj;
        }
        // edges
        final Point3d ab = nearPointOnLineSeg(p, a, b);
        final Point3d bc = nearPointOnLineSeg(p, b, c);
        final Point3d ca = nearPointOnLineSeg(p, c, a);
        final double lab = dist(ab, p), lbc = dist(bc, p), lca = dist(ca, p);
        if (lab <= lbc && lab <= lca) return ab;
        if (lbc <= lab && lbc <= lca) return bc;
        return ca;
    }

    public static boolean isPointOnLineSeg(Point3d p, Point3d a, Point3d b, double
            eps){
        return nearPointOnLineSeg(p, a, b).distance(p) <= eps;
    }

    public static double nearDistToLineSegSq (Point3d p, Point3d a, Point3d b) {
        return p.distanceSquared(nearPointOnLineSeg(p, a, b));
    }

    public static double nearDistToLineSeg (Point3d p, Point3d a, Point3d b) {
        return p.distance(nearPointOnLineSeg(p, a, b));
    }

    public static Point3d nearPointOnLineSeg (Point3d p, Point3d a, Point3d b) {
        Vector3d d = vector(a, b);
        return lineSegPoint(a, b, d, nearTOnLine(p, a, d));
    }

    public static boolean isOnLine(Point3d p, Point3d a, Vector3d d, double eps) {
        return nearPointOnLine(p, a, d).distance(p) <= eps;
    }

    public static Point3d nearPointOnLine (Point3d p, Point3d a, Vector3d d) {
        return Util3D.linePoint(a, d, nearTOnLine(p, a, d));
    }

    public static double nearTOnLine (Point3d o, Point3d a, Vector3d d) {
        double x = o.x-a.x, y = o.y-a.y, z = o.z-a.z;
        // The result is in units of d, not of length. Example: a = (0,0,0), d = (2,0,0), o =
        // (1,5,0) gives 2 / 4 = 0.5. A zero-length d makes the denominator zero.
        return (x*d.x + y*d.y + z*d.z) / (d.dot(d));
    }

    public static double nearDistToLine (Point3d p, Point3d a, Vector3d d) {
        return Math.sqrt(nearDistToLineSq(p, a, d));
    }

    /**
     * Subtracting the squared projection gives the squared distance only when d has unit length.
     * Example: a = (0,0,0), d = (1,0,0), p = (3,4,0) gives 25 - 9 = 16, so the distance is 4.
     */
    public static double nearDistToLineSq (Point3d p, Point3d a, Vector3d d) {
        Vector3d ap = vector(a, p);
        double apds = d.dot(ap);
        return ap.lengthSquared() - apds * apds;
    }

    public static boolean pointInInfCylinder(Point3d p, Point3d a, Vector3d d, double r) {
        return nearDistToLineSq(p, a, d) <= r * r;
    }

    public static boolean lineInInfCylinder(Point3d p, Point3d q, Point3d a, Vector3d d, double
            r) {
        Vector3d pq = vector(p, q);
        Point3d seg = new Point3d();
        double [] tu = {0,-1};
        // Only the segment parameter is requested; tu[1] stays -1.
        if (!lineLineProximity(p, pq, a, d, tu, Inter.DBL_EPSILON)) {
            // lines are parallel, check the end points
            return pointInInfCylinder(p, a, d, r) || pointInInfCylinder(q, a, d, r);
        }
        // The clamped point of segment pq that lies nearest the axis.
        lineSegPoint(seg, p, q, tu[0]);
        return pointInInfCylinder(seg, a, d, r);
    }

    public static boolean triangleInfCylinder(
            Point3d triA, Point3d triB, Point3d triC, Plane3d plane,
            Point3d a, Vector3d d, double r, double eps) {
        // point check
        if (pointInInfCylinder(triA, a, d, r) ||
                pointInInfCylinder(triB, a, d, r) ||
                pointInInfCylinder(triC, a, d, r)) return true;

        if (lineInInfCylinder(triA, triB, a, d, r) ||
                lineInInfCylinder(triB, triC, a, d, r) ||
                lineInInfCylinder(triC, triA, a, d, r)) return true;

        // Checked last because it is the costliest. It catches an axis that pierces the triangle
        // while all corners and edges lie outside.
        return null != linePolyIntersection(a, d, plane, eps, triA, triB, triC);
    }

    private static boolean isVecZero(Vector3d v) {
        return v.epsilonEquals(VEC_ZERO, Inter.DBL_EPSILON);
    }

    /**
     * @return the intersection of the line from origin along the normal of
     * {@code facing} with the polygon, if it lies on or in front of
     * {@code facing} (within tolerance); otherwise null.
     */
    public static Point3d rayPolyIntersection (
            Point3d origin, Plane3d facing, double tolerance, double eps,
            Plane3d poly, Point3d... polyPoints) {
        Point3d pt = linePolyIntersection(origin, facing.getNormal(), poly, eps, polyPoints);
        // Written as a negation so that a NaN from facing.dot also yields null.
        return pt == null || !(facing.dot(pt) >= -tolerance) ? null : pt;
    }

    public static Point3d linePolyIntersection (
            Point3d origin, Vector3d dir, Plane3d plane, double eps,
            Point3d... polyPoints) {
        assert polyPoints.length >= 3;
        Point3d res = linePlane(origin, dir, plane, eps);
        return res == null || !Inter3D.pointInPoly(eps, res, polyPoints) ? null : res;
    }

    public static void projectLine(Point3d lineA, Point3d lineB, Point3d outA,
                                   Point3d outB, Plane3d plane) {
        plane.project(lineA, outA);
        plane.project(lineB, outB);
    }

    ///////////////////////////////////////////////////////////////////////////
    //////////////////////////// Vector Operations ////////////////////////////
    ///////////////////////////////////////////////////////////////////////////

    public static Vector3d vector(Tuple3d p1, Tuple3d p2) {
        return new Vector3d(p2.x - p1.x, p2.y - p1.y, p2.z - p1.z);
    }

    public static <T extends Tuple3d> T vectorEq(T p1, T p2) {
        // p1 becomes p2 - p1, the vector from the old p1 to p2.
        p1.set(p2.x - p1.x, p2.y - p1.y, p2.z - p1.z);
        return p1;
    }

    public static Vector3d normalize(Vector3d v) {
        Vector3d vt = new Vector3d(v);
        double len = vt.lengthSquared();
        // A zero vector comes back as a zero copy instead of being divided by zero.
        if (len == 0.0) return vt;
        vt.scale(1/Math.sqrt(len));
        return vt;
    }

    public static Vector3d normalizeEq(Vector3d v) {
        // Unlike normalize, this has no zero-length guard.
        v.normalize();
        return v;
    }

    public static Vector3d cross(Vector3d a, Vector3d b) {
        return new Vector3d(a.y*b.z - b.y*a.z, b.x*a.z - a.x*b.z, a.x*b.y - b.x*a.y);
    }

    public static Vector3d crossEq(Vector3d a, Vector3d b) {
        // All three components are computed from the original a before set, so overwriting a in
        // place is correct.
        a.set(a.y*b.z - b.y*a.z, b.x*a.z - a.x*b.z, a.x*b.y - b.x*a.y);
        return a;
    }

    public static <T extends Tuple3d> T addEq(T a, Tuple3d b) {
        a.add(a, b);
        return a;
    }

    public static Vector3d add(Vector3d a, Tuple3d b) {
        return new Vector3d(a.x + b.x, a.y + b.y, a.z + b.z);
    }

    public static Point3d add(Point3d a, Tuple3d b) {
        return new Point3d(a.x + b.x, a.y + b.y, a.z + b.z);
    }

    public static <T extends Tuple3d> T subEq(T a, Tuple3d b) {
        a.sub(a, b);
        return a;
    }

    public static Vector3d sub(Vector3d a, Tuple3d b) {
        return new Vector3d(a.x - b.x, a.y - b.y, a.z - b.z);
    }

    public static Point3d sub(Point3d a, Tuple3d b) {
        return new Point3d(a.x - b.x, a.y - b.y, a.z - b.z);
    }

    public static double dot (Tuple3d a, Tuple3d b) {
        return a.x*b.x + a.y*b.y + a.z*b.z;
    }

    public static Vector3d scale(Vector3d a, double b) {
        return new Vector3d(a.x*b, a.y*b, a.z*b);
    }

    public static <T extends Tuple3d> T scaleEq(T a, double b) {
        a.scale(b);
        return a;
    }

    public static Vector3d negate(Vector3d v) {
        return new Vector3d(-v.x, -v.y, -v.z);
    }

    public static <T extends Tuple3d> T negateEq(T v) {
        v.negate();
        return v;
    }

    public static Point3d transform(Matrix4d m, Point3d p) {
        // Matrix4d.transform applies the translation to a Point3d but not to a Vector3d. Points
        // move, while directions are only rotated and scaled.
        Point3d pt = new Point3d(p);
        m.transform(pt);
        return pt;
    }

    public static Point3d transformEq(Matrix4d m, Point3d p) {
        m.transform(p);
        return p;
    }

    public static Vector3d transform(Matrix4d m, Vector3d v) {
        Vector3d vt = new Vector3d(v);
        m.transform(vt);
        return vt;
    }

    public static Vector3d transformEq(Matrix4d m, Vector3d v) {
        m.transform(v);
        return v;
    }

    public static double det(double x1, double x2, double y1, double y2) {
        // Determinant of the 2x2 matrix with rows (x1, x2) and (y1, y2).
        return x1*y2 - x2*y1;
    }

    /**
     * isVecZero compares against this shared instance, so it must never be modified.
     */
    public static final Vector3d VEC_ZERO = new Vector3d(0,0,0);

    @Test public void testRaySphereIsect() {
        // two intersections
        double[] c1 = Inter3D.raySphereIsectT(new Point3d(0, 0,0), new
                Vector3d(1,0,0), new Point3d(3.5,0,0), 4, Inter.DBL_POINT_EPSILON);
        Assert.assertNotNull(c1);
        // The expected values match a sphere of radius 2 (4 = 2²): 3.5 ± 2 gives 1.5 and 5.5.
        Assert.assertEquals(1.5, c1[0], Inter.DBL_POINT_EPSILON);
        Assert.assertEquals(5.5, c1[1], Inter.DBL_POINT_EPSILON);

        // touches the surface
        double[] c1a = Inter3D.raySphereIsectT(new Point3d(0, 0,0), new Vector3d(1,0
                ,0), new Point3d(3.5,-2,0), 4, Inter.DBL_POINT_EPSILON);
        Assert.assertNotNull(c1a);
        Assert.assertEquals(c1a[0], c1a[1], Inter.DBL_POINT_EPSILON);
        Assert.assertEquals(3.5, c1a[0], Inter.DBL_POINT_EPSILON);

        // touches the surface on the other side
        double[] c1b = Inter3D.raySphereIsectT(new Point3d(0, 0,0), new Vector3d(1,0
                ,0), new Point3d(3.5,2,0), 4, Inter.DBL_POINT_EPSILON);
        Assert.assertNotNull(c1b);
        Assert.assertEquals(c1b[0], c1b[1], Inter.DBL_POINT_EPSILON);
        Assert.assertEquals(3.5, c1b[0], Inter.DBL_POINT_EPSILON);

        // no intersection
        double[] c2 = Inter3D.raySphereIsectT(new Point3d(0, 0,0), new Vector3d(1,0
                ,0), new Point3d(3.5,-3,0), 4, Inter.DBL_POINT_EPSILON);
        Assert.assertNull(c2);

        // both intersections behind the ray origin
        double[] c3 = Inter3D.raySphereIsectT(new Point3d(1, 2,3), new Vector3d(0,0
                ,1), new Point3d(1,2,0), 4, Inter.DBL_POINT_EPSILON);
        Assert.assertNotNull(c3);
        // The centre is 3 below the origin along the ray, so t = -3 ± 2 gives -5 and -1.
        Assert.assertEquals(-5d, c3[0], Inter.DBL_POINT_EPSILON);
        Assert.assertEquals(-1d, c3[1], Inter.DBL_POINT_EPSILON);
    }

    @Test public void testMovingSphereSphereIsect() {
        double[] s1 = Inter3D.movingSphereSphereIsect(new Point3d(0,0,0), 1, new Vector3d
                (1,0,0), new Point3d(3.5,0,0), 2, Inter.DBL_POINT_EPSILON);
        // Radii 1 and 2 sum to 3, and the centres start 3.5 apart on the path, so contact occurs
        // at t = 0.5.
        Assert.assertEquals(.5, s1[0], Inter.DBL_POINT_EPSILON);

        double[] s1a = Inter3D.movingSphereSphereIsect(new Point3d(0,0,0), 1, new Vector3d
                (1, 0,0), new Point3d(3.5,-3,0), 2, Inter.DBL_POINT_EPSILON);
        // At an offset of 3 the sum of radii is just reached at closest approach, t = 3.5. An
        // offset of 4 exceeds 3, so that case is null.
        Assert.assertEquals(3.5d, s1a[0], Inter.DBL_POINT_EPSILON);

        double[] s1b = Inter3D.movingSphereSphereIsect(new Point3d(0,0,0), 1, new Vector3d
                (1, 0,0), new Point3d(3.5,3,0), 2, Inter.DBL_POINT_EPSILON);
        Assert.assertEquals(3.5d, s1b[0], Inter.DBL_POINT_EPSILON);

        Assert.assertTrue(Inter3D.movingSphereSphereIsect(new Point3d(0, 0,0), 1, new Vector3d(1,0
                ,0), new Point3d(3.5,-4,0), 2, Inter.DBL_POINT_EPSILON) == null);

        double[] s2a = Inter3D.movingSphereSphereIsect(new Point3d(1,2,3), 1, new Vector3d
                (0, 0,1), new Point3d(1,2,0), 2, Inter.DBL_POINT_EPSILON);
        // The sphere lies behind the moving one, so contact time is -3 - 3 = -6.
        Assert.assertEquals(-6d, s2a[0], Inter.DBL_POINT_EPSILON);
    }

    /**
     * @return true iff the line intercepts the box
     */
    public static boolean lineAABB(Point3d o, Vector3d dir, Point3d min, Point3d max) {
        // A zero-size box is tested as a point, within DBL_EPSILON of the line, instead of by the
        // exact face bounds.
        if (min.equals(max)) {
            return Inter.nearDistToLine(min, o, dir) < DBL_EPSILON;
        }
        // The line runs both ways, so a face hit may have negative t. The bounds are inclusive, so
        // touching an edge or corner counts.
        if (Inter.lineXFace(o, dir, min.y, max.y, min.z, max.z, min.x) != null ||
                Inter.lineXFace(o, dir, min.y, max.y, min.z, max.z, max.x) != null ||

                Inter.lineYFace(o, dir, min.x, max.x, min.z, max.z, min.y) != null ||
                Inter.lineYFace(o, dir, min.x, max.x, min.z, max.z, max.y) != null ||

                Inter.lineZFace(o, dir, min.x, max.x, min.y, max.y, min.z) != null ||
                Inter.lineZFace(o, dir, min.x, max.x, min.y, max.y, max.z) != null) return true;

        return false;
    }

    public static Point3d lineXFace(Point3d o, Vector3d d, double y1, double y2,
                                   double z1, double z2, double xPt) {
        // This is an exact zero check: a tiny nonzero d.x gives a huge t rather than null.
        if (d.x == 0) return null;
        double t = (xPt - o.x) / d.x;
        double yPt = o.y + (t*d.y), zPt = o.z + (t*d.z);
        if (y1 <= yPt && yPt <= y2 && z1 <= zPt && zPt <= z2) {
            return new Point3d(xPt, yPt, zPt);
        } else return null;
    }

    public static Point3d lineYFace(Point3d o, Vector3d d, double x1, double x2,
                                    double z1, double z2, double yPt) {
        if (d.y == 0) return null;
        double t = (yPt - o.y) / d.y;
        double xPt = o.x + (t*d.x), zPt = o.z + (t*d.z);
        if (x1 <= xPt && xPt <= x2 && z1 <= zPt && zPt <= z2) {
            return new Point3d(xPt, yPt, zPt);
        } else return null;
    }

    public static Point3d lineZFace(Point3d o, Vector3d d, double x1, double x2,
                                    double y1, double y2, double zPt) {
        if (d.z == 0) return null;
        double t = (zPt - o.z) / d.z;
        double xPt = o.x + (t*d.x), yPt = o.y + (t*d.y);
        if (x1 <= xPt && xPt <= x2 && y1 <= yPt && yPt <= y2) {
            return new Point3d(xPt, yPt, zPt);
        } else return null;
    }

    public static double getIntersectVol(BoundingSphere bs1, List<BoundingSphere> l) {
        double r = bs1.radius;
        double vol = 0.0;
        for (int i = 0; i < l.size(); ++i) {
            BoundingSphere bs2 = l.get(i);
            double d = bs2.radius;

            double xi = bs1.center.distance(bs2.center);

            // no overlap
            if (!(xi < (d + r)))
                continue;
                // one sphere inside the other
            else if (!(xi + Math.min(d, r) > Math.max(d, r))) {
                if (d < r)
                    vol += Math.PI * 4 / 3 * d * d * d;
                else
                    vol += Math.PI * 4 / 3 * r * r * r;
            } else {
                // alpha is the cap height cut from the sphere of radius d, and beta from the
                // sphere of radius r. Example: r = d = 1, xi = 1 gives alpha = beta = 0.5, each
                // cap is π/3·0.25·2.5 ≈ 0.654, and the lens is about 1.309 = 5π/12.
                double alpha = (r - d + xi) * (d + r - xi) / (2 * xi);
                double beta = (d - r + xi) * (d + r - xi) / (2 * xi);

                // A cap taller than a hemisphere is taken as the whole sphere minus the
                // complementary cap of height 2d - alpha. This equals the plain cap formula.
                if (alpha > d) {
                    double half_dist = (d * 2 - alpha);
                    vol += Math.PI * 4 / 3 * Math.pow(d, 3) - Math.PI / 3 * half_dist * half_dist * (3 * d - half_dist);
                } else {
                    vol += Math.PI / 3 * alpha * alpha * (3 * d - alpha);
                }

                if (beta > r) {
                    double half_dist = (r * 2 - beta);
                    vol += Math.PI * 4 / 3 * Math.pow(r, 3) - Math.PI / 3 * half_dist * half_dist * (3 * r - half_dist);
                } else {
                    vol += Math.PI / 3 * beta * beta * (3 * r - beta);
                }
            }
        }

        return vol;
    }

    /**
     * Same lens sum as above, with the radius and location taken from each agent's Occupant.
     */
    public static double getIntersectVol(Point3d oc1, double r1, List<OccAgent> l) {
        double vol = 0.0;
        for (int i = 0; i < l.size(); i++) {
            Occupant bs2 = l.get(i).getOcc();
            double r2 = bs2.radius;
            double dist = oc1.distance(bs2.loc);

            // no overlap
            if (!(dist < (r1 + r2)))
                continue;

            else {
                // one sphere inside the other
                if (!(dist + Math.min(r1,r2) > Math.max(r1, r2))) {
                    if (r2 < r1)
                        vol += Math.PI * 4 / 3 * r2 * r2 * r2;
                    else
                        vol += Math.PI * 4 / 3 * r1 * r1 * r1;
                } else {
                    double alpha = (r1 - r2 + dist) * (r2 + r1- dist) / (2.0 * dist);
                    double beta = (r2 - r1+ dist) * (r2 + r1- dist) / (2.0 * dist);

                    if (alpha > r2) {
                        double half_dist = (r2 * 2 - alpha);
                        vol += Math.PI * 4 / 3 * Math.pow(r2, 3) - Math.PI / 3 * half_dist * half_dist * (3 * r2- half_dist);
                    }
                    else
                        vol += Math.PI / 3 * alpha * alpha * (3 * r2- alpha);


                    if (beta > r1) {
                        double half_dist = (r1 * 2 - beta);
                        vol += Math.PI * 4/3 * Math.pow(r1, 3) - Math.PI/3 * half_dist * half_dist * (3 * r1 - half_dist);
                    }
                    else
                        vol += Math.PI/3 * beta * beta * (3 * r1 - beta);
                }
            }
        }

        return vol;
    }

    public static double[] movingCylMovingCylIsect (Point3d aLower, double aR, double
            aH, Vector3d aVel, Point3d bLower, double bR, double bH, Vector3d bVel, double
            eps) {
        // relative to cyl a
        Vector3d bVelRel = Util3D.sub(aVel, bVel);
        // Folding both velocities into one lets b be treated as fixed.
        return movingCylCylIsect(aLower, aR, aH, bVelRel, bLower, bR, bH, eps);
    }

    /**
     * @param aLower the lowest point on the cylinder a
     * @param aR the radius of cylinder a
     * @param aH the height of cylinder a
     * @param aVel the velocity of cylinder a
     * @param bLower the lowest point on the cylinder b
     * @param bR the radius of cylinder b
     * @param bH the height of cylinder b
     * @return null if no intersection, or [t1,t2] the times of intersection
     * of the moving cylinder objects.
     */
    public static double[] movingCylCylIsect (Point3d aLower, double aR, double aH, Vector3d
            aVel, Point3d bLower, double bR, double bH, double eps) {
        // can be broken down as imaginary center line with radius, and line seg
        return movingLinesegCylIsect(aLower, aH, aVel, bLower, bR + aR, bH, eps);
    }

    public static double[] movingLinesegCylIsect (Point3d p1, double aH, Vector3d aVel, Point3d p2, double cyR,
                                                  double cyH, double eps) {
        // The ray starts at the segment's midpoint, and b is lowered by aH/2 and made aH taller.
        // Example: aH = 2 and b spanning z 0 to 3 becomes -1 to 4, with the ray starting at p1.z +
        // 1.
        Point3d p1a2 = new Point3d(p1);
        p1a2.z += .5 * aH;
        return Inter.rayCylIsect(p1a2, aVel, new Point3d(p2.x, p2.y, p2.z - .5 * aH), cyR, cyH + aH,
                eps);
    }

    /**
     * Finds the "t" values for a line that intersects the cylinder. Touching
     * the side of the cylinder gives the same t for both values.
     * @param o the starting position of the ray
     * @param d the direction of the ray -- doesn't need to be normalized
     * @param aLowerCyl the lowest point on the cylinder
     * @param cyR the radius of the cylinder
     * @param cyH the height of the cylinder (along the z axis)
     * @param eps a global epsilon (how small is a radius? what is considered straight?)
     * @return null, or [t1, t2] as the time increments needed for when the ray
     * enters and leaves the cylinder
     */
    public static double[] rayCylIsect (Point3d o, Vector3d d, Point3d aLowerCyl,
                                       double cyR, double cyH, double eps) {
        // 0. don't move = no movement isects
        if (theUtil.eq0(d.lengthSquared(), eps * eps)) return null;
        // 0a. bad cyl or bad shape
        if (theUtil.eq0(cyR, eps) || theUtil.eq0(cyH, eps)) return null;
        // t = movement along the axis d
        // 1. shapes are infinite projected along z, so use as a circle projection
        // 2. isect cycle, then line to find t's
        // 3. no isect, null.
        // some constants
        final double cylinderZStart = aLowerCyl.z, cylinderZStop = aLowerCyl.z + cyH;
        if (theUtil.eq0(d.z, eps)) {
            // horizontal ray: must start within the cylinder's height
            if (theUtil.ge(o.z, cylinderZStart, eps) && theUtil.le(o.z, cylinderZStop, eps)) {
                return Inter2D.lineCircleIsect(o.x, o.y, d.x, d.y, aLowerCyl.x, aLowerCyl.y,
                        cyR, eps);
            } else return null;
        } else {
            if (theUtil.eq0(d.x, eps) && theUtil.eq0(d.y, eps)) {
                // vertical ray: intersects the end caps if it is inside the circle
                double vx = aLowerCyl.x-o.x, vy = aLowerCyl.y-o.y;
                // The squared distance is compared with the squared radius, so the tolerance is
                // squared as well.
                if (theUtil.le(vx*vx+vy*vy, cyR*cyR, eps*eps)) {
                    // d.z is not near zero here. These are the times at which the ray crosses the
                    // bottom and top planes.
                    double t1 = 1/d.z * (cylinderZStart - o.z),
                            t2 = 1/d.z * (cylinderZStop - o.z);


                    // A negative d.z reverses the order, so the pair is sorted.
                    if (t1 <= t2) return new double[]{t1, t2};
                    else return new double[]{t2, t1};
                } else return null; // ray is outside the cylinder
            } else {
                // regular case! non z axis vector
                double[] tIsectZ = Inter2D.lineCircleIsect(o.x, o.y, d.x, d.y, aLowerCyl.x,
                        aLowerCyl.y, cyR, eps);
                if (tIsectZ == null) return null;   // return null on no intersect

                // times at which the ray reaches the bottom and top planes
                double t1 = 1/d.z * (cylinderZStart - o.z),
                        t2 = 1/d.z * (cylinderZStop - o.z);
                if (t2 < t1) { double r = t1; t1 = t2; t2 = r; }
                // With the eps tolerance, ranges that only touch still count as overlapping.
                if (theUtil.gt(tIsectZ[0], t2, eps) || theUtil.lt(tIsectZ[1], t1, eps)) {
                    // circle and height ranges don't overlap
                    return null;
                } else if (tIsectZ[0] == tIsectZ[1]) {
                    // tangent
                    return tIsectZ;
                } else {
                    // the overlap of both ranges is given by the middle two of the four values
                    double[] tIsectZ2 = {tIsectZ[0], tIsectZ[1], t1, t2};
                    Arrays.sort(tIsectZ2);
                    // Example: circle range [1,5] and height range [2,8] sort to 1,2,5,8, giving
                    // [2,5]. The result reuses the tIsectZ array.
                    tIsectZ[0] = tIsectZ2[1];
                    tIsectZ[1] = tIsectZ2[2];
                    return tIsectZ;
                }
            }
        }
    }
}
