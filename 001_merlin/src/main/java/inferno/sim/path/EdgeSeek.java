/*
 * Seeks a crossing point on a set of mesh edges. Each update picks a point near the given segment,
 * and falls back to a fixed backup point when that one is blocked. updateSeekPt sets both the seek
 * point and the visibility flag that getSeekPt and isVisible then report.
 */
package inferno.sim.path;

import inferno.data2.Mesh;
import inferno.data2.Tri;
import inferno.data2.TriPoint;
import inferno.data2.WingedEdge;

import java.io.Serializable;
import java.util.ArrayList;

import javax.vecmath.Point3d;

import melvotra.geometry.Inter3D;
import melvotra.geometry.Util3D;
import melvotra.util.theUtil;

public class EdgeSeek implements IPathSeek, Serializable {
    static final long serialVersionUID = 1L;
    
    /**
     * Segment whose nearest point to the source decides which edge, and which spot on it, is
     * sought.
     */
    private final Point3d[] endpoints;
    private final WingedEdge[] edges;
    private TriPoint currEdgeSeek;
    private final TriPoint backupPt;
    private final double radius;

    private boolean visible = true;

    /**
     * Only the edges travellable for the given radius are kept.
     * @param backupPt A TriPoint which is on the current traversal triangle, or
     * will be.
     */
    public EdgeSeek(Mesh xmesh, WingedEdge[] e, Point3d[] endpoints, TriPoint backupPt, double radius)
    {
        // Only edges travellable at this radius are kept. If none are, updateSeekPt falls back
        // to backupPt.
        ArrayList<WingedEdge> passableEdges = new ArrayList<WingedEdge>(e.length);
        for (WingedEdge e0: e) {
            if (xmesh.isEdgeTravellable(e0, radius)) passableEdges.add(e0);
        }
        this.edges = passableEdges.toArray(new WingedEdge[passableEdges.size()]);
        this.endpoints = endpoints;
        currEdgeSeek = backupPt;
        this.backupPt = backupPt;

        this.radius = radius;
    }
    /**
     * Projects src onto the endpoints segment, then takes the first passable edge after the first
     * whose line parameter for that point lies in [0,1] within 1e-06, else edges[0]. It asks the
     * mesh for an unobstructed point on that edge for this radius. If src cannot see that point,
     * the backup point is tried.
     */
    public boolean updateSeekPt(final TriPoint src, double clearance, Mesh mesh) {
        currEdgeSeek = null;
        visible = false;
        if (edges.length == 0) {
            currEdgeSeek = backupPt;
            visible = !mesh.isPathObstructed(src, currEdgeSeek, clearance);
            return visible;
        }
        final Point3d midpt = Inter3D.nearestPointOnLineSeg(
                    endpoints[0], endpoints[1], src.p);
        int i=0;
        WingedEdge bestEntered = edges[0];
        for (i=1; i<edges.length; ++i) {
            WingedEdge test = edges[i];
            double tOnSeg = Util3D.tOnLine(test.base.n1.p, 
                        Util3D.vector(test.base.n1.p, test.base.n2.p),
                        midpt);
            if (theUtil.ge0(tOnSeg, 1e-06) && theUtil.le(tOnSeg, 1.0, 1e-06)) {
                bestEntered = test;
                break;
            }
        }
        // Either adjacent triangle can place the point; t1 is used when present.
        Tri visTri = bestEntered.t1 != null ? bestEntered.t1 : bestEntered.t2;
        currEdgeSeek = mesh.getUnobstructedPointOnEdge(radius, new TriPoint(visTri , midpt), bestEntered);
        assert currEdgeSeek != null;
        visible = !mesh.isPathObstructed(src, currEdgeSeek, clearance);
        if (visible) {
            return true;
        }
        //fall back to the backup point
        currEdgeSeek = backupPt;
        visible = !mesh.isPathObstructed(src, currEdgeSeek, clearance);
        return visible;
    }
    /** Gets the current seek point.
     */
    public TriPoint getSeekPt() {
        return currEdgeSeek;
    }
        
    public boolean isVisible() { 
        return visible; 
    }
    /**
     * Only the passable edges kept by the constructor count as reached, matched by identity.
     */
    public boolean isReached(WingedEdge edge, TriPoint src) {
        for (WingedEdge e: edges) if (e == edge) return true;
        return false;
    }
}
