/*
 * Path target fixed at one point. It is visible when the mesh reports the straight path from the
 * source clear for the given clearance.
 */
package inferno.sim.path;

import inferno.data2.Mesh;
import inferno.data2.TriPoint;
import inferno.data2.WingedEdge;

import java.io.Serializable;

public class WaypointSeek implements IPathSeek, Serializable {
    static final long serialVersionUID = 1L;
    private final TriPoint pt;
    /**
     * True until the first update, so a new waypoint reports visible before any check.
     */
    private boolean isVisible = true;
    public WaypointSeek(TriPoint pt) {
        this.pt = pt;
    }
    /**
     * Checks to see if the target is visible, informing the caller so if
     * necessary
     */
    public boolean isVisible(final TriPoint src, double clearance, Mesh xmesh) {
        // Recomputes visibility from src before reporting it, unlike isVisible(), which returns
        // the last result.
        updateSeekPt(src, clearance, xmesh);
        return isVisible;
    }
    public boolean updateSeekPt(final TriPoint src, double clearance, Mesh xmesh) {
        isVisible = !xmesh.isPathObstructed(src, pt, clearance);
        return isVisible;
    }
    public boolean isVisible() {
        return isVisible;
    }
    public TriPoint getSeekPt() {
        return pt;
    }
    public boolean isReached(WingedEdge e, TriPoint src) {
        // Reached within squared distance 1e-09, about 3.2e-05 units; the edge is ignored.
        return pt.p.distanceSquared(src.p) < 1e-09;
    }
    public String toString() {
        StringBuffer buf = new StringBuffer("[PathFollow$WaypointSeek: ");
        buf.append("isVisible=" + isVisible);
        buf.append(", pt=" + pt.p);
        buf.append("]");
        return buf.toString();
    }
}
