/*
 * Turns mouse drags into camera orbits with a virtual trackball. Each cursor position is mapped to
 * a point on a sphere centred on the drawing surface. Each drag step then rotates the camera about
 * the cross product of the previous and current sphere vectors, by an angle taken from that cross
 * product. The function disables snapping and draws nothing, and it shows its cursor only while
 * dragging.
 */
package merlin.mv.tools;

import java.awt.Cursor;
import java.awt.event.MouseEvent;

import javax.vecmath.Vector3d;

import merlin.gui.guiUtil;

public class OrbitFunc extends AToolFunction {
    private static final Cursor s_cursor = guiUtil.createMerlinCursor("Orbit", "orbit32.png", 15, 15);
    /**
     * Sphere vector of the last accepted cursor position; mousePressed sets it and each applied
     * drag step replaces it.
     */
    private Vector3d d_vLast = new Vector3d();

    @Override
    public Cursor getCursor(CursorTool tool) {
        // Null outside a drag.
        return tool.isDragging() ? s_cursor : null;
    }

    @Override
    public boolean isSnappingEnabled() {
        return false;
    }

    @Override
    public boolean isDrawable(CursorTool t) {
        return false; // this function doesn't draw anything within dragging
    }

    /**
     * Maps a mouse position to a vector from the surface centre, with y flipped so up is positive.
     * For a 1000 px wide surface the radius is 400, and a point 100 px right of centre gives (100,
     * 0, sqrt(160000 - 10000) ≈ 387.3).
     */
    private void turnMEIntoVec(CursorTool tool, MouseEvent evt, Vector3d out) {
        double dx, dy, dz;
        double dxFromCenter = evt.getX() - tool.getView().getSurface().getWidth() / 2.0;
        double dyFromCenter = -(evt.getY() - tool.getView().getSurface().getHeight() / 2.0);

        double virtualScreenRadius = tool.getView().getSurface().getWidth() / 2.5;

        dx = dxFromCenter;
        dy = dyFromCenter;

        // convert that x, y position into a z via the surrounding sphere
        if (virtualScreenRadius * virtualScreenRadius <= dx * dx + dy * dy) {
            // On or outside the sphere's rim, the point lies flat in the screen plane.
            dz = 0;
        } else {
            dz = Math.sqrt((virtualScreenRadius * virtualScreenRadius - dx * dx - dy * dy));
        }

        out.set(dx, dy, dz);
    }

    @Override
    public void mousePressed(CursorTool tool, MouseEvent evt) {
        turnMEIntoVec(tool, evt, d_vLast);
    }

    @Override
    public void mouseReleased(CursorTool tool, MouseEvent evt) {
    }

    @Override
    public void mouseMoved(CursorTool tool, MouseEvent evt) {
    }

    @Override
    public void mouseDragged(CursorTool tool, MouseEvent evt) {
        Vector3d vNew = new Vector3d();
        Vector3d cross = new Vector3d();

        turnMEIntoVec(tool, evt, vNew);
        Vector3d vDiff = new Vector3d();
        vDiff.sub(vNew, d_vLast);

        cross.cross(d_vLast, vNew);

        // When the move is too small, d_vLast is kept, so small moves add up until they produce a
        // large enough cross product.
        if (cross.length() < .1) // the vectors are aligned
        {
            return;
        }

        // the length of the cross product gives the sine of the rotation angle
        double cross_beta = cross.length();
        // Dividing by both lengths turns the cross length into a ratio. From (0,0,400) to
        // (100,0,387.3) the cross is (0,40000,0) and the ratio is 40000/160000 = 0.25, about 14.5
        // degrees, so the camera orbits by about -21.7 degrees about +Y.
        double cosine_beta = cross_beta / (d_vLast.length() * vNew.length());
        if (cosine_beta > 1.0) {
            cosine_beta = 1.0;
        } else if (cosine_beta < -1.0) {
            cosine_beta = -1.0;
        }

        double beta_degrees = Math.asin(cosine_beta) * 180.0 / 3.1415926;

        cross.normalize();

        tool.getView().getCamera().orbit(-1.5 * beta_degrees, cross.x, cross.y, cross.z);

        // The new vector becomes the reference, so each drag step rotates only by the movement
        // since the last applied step.
        d_vLast.set(vNew);

        // and dump a repaint
        tool.repaintSurface();
    }
}
