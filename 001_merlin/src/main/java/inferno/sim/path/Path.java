package inferno.sim.path;

import inferno.data2.TriPoint;
import inferno.geom.Inter;

import java.io.Serializable;
import java.util.ArrayList;

import javax.vecmath.Point3d;
import javax.vecmath.Vector3d;

/**
 * Chain of seek targets parametrised by t in [0,1] over arc length. Lengths and t values are
 * cached on first use, so later seek point moves are not reflected.
 */
public class Path implements Serializable {
    static final long serialVersionUID = 1L;
    private ArrayList<IPathSeek> d_path;
    private double[] d_tForPt;
    private Double memoLength = null;
    
    public Path(ArrayList<IPathSeek> pl) {
        // At least two points are needed so there is one segment.
        assert pl.size() >= 2;
        d_path = pl;
    }
    public IPathSeek getGoal() {
        return d_path.get(d_path.size()-1);
    }
    /**
     * For example, segment lengths 3 and 1 give t values [0, 0.75, 1]. A zero total length makes
     * interior values NaN.
     */
    private double[] getTForPt() {
        if (d_tForPt == null) {
            d_tForPt = new double[d_path.size()];
            double comp=0.0;
            for (int i=0; i<d_path.size(); ++i) {
                if (i == 0) d_tForPt[i] = 0.0;
                else if (i == d_path.size() - 1) d_tForPt[i] = 1.0;
                else {
                    double l = length(i-1);
                    d_tForPt[i] = (comp + l)/length();
                    comp += l;
                }
            }
        }
        return d_tForPt;
    }
    public IPathSeek pointAt(int i0) {
        return d_path.get(i0);
    }
    public int getNumPoints() {
        return d_path.size();
    }
    public ArrayList<IPathSeek> getPoints() {
        return d_path;
    }
    public double length() {
        if (memoLength == null) {
            double sum = 0.0;
            for (int i=0; i<d_path.size()-1; ++i) {
                sum += length(i);
            }
            memoLength = new Double(sum);
        }
        return memoLength.doubleValue();
    }
    public double length(int t) {
        return d_path.get(t).getSeekPt().p.distance(
                d_path.get(t+1).getSeekPt().p);
    }
    /** Determines the direction at the particular point, by
     * subtracting pointAt(t0) from pointAt(t0+0.01) and normalizing
     */
    public Vector3d dirAt(double t0) {
        Point3d currtarget = pointAt(t0);
        // Past t=1 the last segment is extended, so a direction still exists. Coincident points
        // make normalize produce NaN.
        Point3d nexttarget = pointAt(t0+0.01);
        Vector3d v = new Vector3d(nexttarget);
        v.sub(currtarget);
        v.normalize();
        return v;
    }

    private Point3d pointAlong(TriPoint p0, TriPoint p1, double dist) {
        Vector3d v = new Vector3d(p1.p);
        v.sub(p0.p);
        v.normalize();
        v.scale(dist);
        v.add(p0.p);
        return new Point3d(v);
    }
    public Point3d pointAt(double t) {
        double[] tarr = getTForPt();
        int ix = 0;
        // ix never passes the last segment's start, and t at or below 0 keeps segment 0.
        for (int i=0; i<tarr.length - 1; ++i) {
            if (t > tarr[i]) ix = i;
            if (t < tarr[i]) break;
        }
        // For example, t=0.8, tarr[1]=0.75 and total length 4 give 0.2 along segment 1.
        double distAlongInCurrIxSeg = (t-tarr[ix])*length();
        return pointAlong(d_path.get(ix).getSeekPt(),
                    d_path.get(ix+1).getSeekPt(),
                    distAlongInCurrIxSeg);
    }
    public double project(double t, double dist) {
        // The result is not clamped and may fall outside [0,1].
        return t + dist / length();
    }
    /**
     * This is only meaningful for paths that lie nearly on the same plane,
     * as in a logical path lying nicely on the floor level, where if there is
     * some variance in y due to stairs or falling off the edge of the plane,
     * the logical y is what yields the correct t.
     * @return A value between 0 and 1
     */
    public double nearPt(Point3d p, Point3d into) {
        assert !Double.isNaN(p.x);
        int ix = -1;
        Point3d nearestPoint = null;
        double ds = Double.MAX_VALUE;
        for (int i=0; i<d_path.size()-1; ++i) {
            Point3d lpoint = Inter.nearPointOnLineSeg(p,
                        d_path.get(i).getSeekPt().p,
                        d_path.get(i+1).getSeekPt().p);
            double nds = p.distanceSquared(lpoint);
            if (nds < ds) {
                ds = nds; ix = i; nearestPoint = lpoint;
            }
        }
        double t = Double.NaN;
        if (nearestPoint != null) {
            double sumLength = 0.0;
            for (int i=0; i<ix; ++i) {
                sumLength += length(i);
            }
            // t counts arc length up to the nearest point over the full length.
            sumLength += d_path.get(ix).getSeekPt().p.distance(nearestPoint);
            t = sumLength / length();
            if (into != null) into.set(nearestPoint);
        }
        return t;
    }
    public static interface Test {
        public boolean test(Path p, double t);
    }
    
    /**
     * Finds the greatest maximum value on the path t such that test(p,t) is
     * true, in low to high range, where false above the level of true, and with
     * a specified minimum tolerance
     */
    public double findMaxTrue(Test test, double a, double b, double tolerance)
    {
        // Bisection; for example, range 1 and tolerance 0.01 take 7 tests. a itself is never
        // tested and is returned if every test fails.
        double afs = a, bfs = b;
        //lone assumption:
        //function is true on low and false on high, with a single
        //switching point
        while (bfs - afs > tolerance) {
            double x = (afs + bfs)/2;
            //if it is true, jump forward
            if (test.test(this, x)) afs = x;
            else bfs = x;
        }
        return afs;
    }
}
