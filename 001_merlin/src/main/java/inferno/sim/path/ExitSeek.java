/*
 * Edge seek whose target is any exit: crossing an edge marked as an exit counts as reached,
 * whatever edges were passed in.
 */
package inferno.sim.path;

import inferno.data2.Mesh;
import inferno.data2.TriPoint;
import inferno.data2.WingedEdge;

import javax.vecmath.Point3d;

public class ExitSeek extends EdgeSeek {
    
    public ExitSeek(Mesh xmesh, WingedEdge[] e,
                Point3d[] endpoints, TriPoint backupPt, double radius) {
        super(xmesh, e, endpoints, backupPt, radius);
    }
    public boolean isReached(WingedEdge e, TriPoint src) {
        boolean isReached = e.isExit();
        return isReached;
    }
}
