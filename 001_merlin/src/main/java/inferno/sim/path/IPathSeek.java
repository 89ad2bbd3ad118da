/*
 * Target along a path; updateSeekPt recomputes its point and visibility from a source, reported by
 * getSeekPt and isVisible.
 */
package inferno.sim.path;

import inferno.data2.Mesh;
import inferno.data2.TriPoint;
import inferno.data2.WingedEdge;

public interface IPathSeek {
    public boolean isVisible();
    public boolean updateSeekPt(TriPoint src, double clearance, Mesh mesh);
    public TriPoint getSeekPt();
    public boolean isReached(WingedEdge e, TriPoint src);
}
