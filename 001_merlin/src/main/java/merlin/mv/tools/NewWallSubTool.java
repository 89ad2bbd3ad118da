/*
 * Configures the generic two-point tool for wall-sub building: X-or-Y drag tolerance, status
 * messages for the points and length, and a Shift key that flips the width sign.
 */
package merlin.mv.tools;

import java.awt.event.KeyEvent;

import javax.vecmath.Point3d;

import merlin.Intl;
import merlin.builders.WallSubBuilder;

public class NewWallSubTool extends ANewTwoPointTool<WallSubBuilder> {

    public NewWallSubTool(IToolController ctrlr) {
        super(ctrlr);
    }

    @Override
    protected int getTolMode() {
        return TOLMODE_X_OR_Y;
    }

    @Override
    protected String getShapeName() {
        return Intl.__("Wall");
    }

    @Override
    protected String getOnePointMessage(Point3d p1) {
        return String.format(Intl.__("Wall - First point: %s"), toString(p1));
    }

    @Override
    protected String getTwoPointMessage(Point3d p1, Point3d p2) {
        double length = p2.distance(p1);
        // The length is the straight distance between the points; (0,0,0) to (3,4,0) reports 5.
        return String.format(Intl.__("Wall - Second point: %s - length=%s"), toString(p2), toString(length));
    }

    @Override
    public void keyPressed(KeyEvent e) {
        pauseRepaint();
        super.keyPressed(e);
        if (e.getKeyCode() == KeyEvent.VK_SHIFT) {
            // While Shift is held the width is forced negative, and keyReleased restores the
            // positive value; a width of 0.2 becomes -0.2 and then 0.2 again.
            props().setWidth(-Math.abs(props().getWidth()));
        }
        resumeRepaint(true);
    }

    @Override
    public void keyReleased(KeyEvent e) {
        pauseRepaint();
        super.keyReleased(e);
        if (e.getKeyCode() == KeyEvent.VK_SHIFT) {
            props().setWidth(Math.abs(props().getWidth()));
        }
        resumeRepaint(true);
    }
}
