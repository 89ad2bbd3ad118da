/*
 * Navigates the camera with the mouse in two modes and hands plain clicks to a selection function.
 * A middle-button click toggles roam mode, which shows a blank cursor and uses a Robot to warp the
 * pointer back to a fixed anchor after each move, so that motion is read as offsets; Escape leaves
 * it. respondToMouse first re-derives the X and Z angles from the camera. It then either
 * translates the camera for the held modifier combination or, when none is held, adds the mouse
 * offset to those angles and reapplies them as absolute rotations. Outside roam mode, clicks are
 * replayed to the selection function with its snap settings borrowed for the duration.
 */
package merlin.mv.tools;

import java.awt.AWTException;
import java.awt.Cursor;
import java.awt.Image;
import java.awt.Point;
import java.awt.Robot;
import java.awt.Toolkit;
import java.awt.event.KeyEvent;
import java.awt.event.MouseEvent;

import javax.swing.ImageIcon;
import javax.vecmath.AxisAngle4d;
import javax.vecmath.Matrix3d;
import javax.vecmath.Point3d;
import javax.vecmath.Vector3d;

import merlin.mv.ModelScene;

import melvotra.scene3d.nativebuffered.Camera;

public class ModifiedGameRoamTool extends CursorTool {
    private final SelectionFunc d_selectionTool;
    private Cursor d_toolCursor;
    private Robot d_robot;
    private Point d_lastMouseLocation;
    private boolean d_roamMode = false;
    private ModelScene d_modelScene;
    private double d_rotX = 0;
    private double d_rotZ = 0;
    /**
     * Scales panning speed: each pixel moves the camera 0.002 times this value, which is 0.05
     * units at the default of 25.
     */
    double d_maxModelDim = 25;

    public ModifiedGameRoamTool(IToolController ctrl, SelectionFunc selectTool) {
        super(ctrl);
        final Image img = new ImageIcon(ClassLoader.getSystemResource("merlin/icons/blank16.gif"))
            .getImage();

        Toolkit toolkit = Toolkit.getDefaultToolkit();
        d_modelScene = ctrl.getMainScene();
        try {
            d_toolCursor = toolkit.createCustomCursor(img, new Point(15, 16), "Freelook");
        } catch (IndexOutOfBoundsException e) {
            // If the image cannot be used as a custom cursor, roam mode shows the default cursor
            // instead.
            System.err.println("unable to create first person POV cursor");
            d_toolCursor = Cursor.getDefaultCursor();
        }
        d_selectionTool = selectTool;
        // Snapping stays off, except while a click is forwarded to the selection function in
        // mouseReleased.
        setSnappingEnabled(false);
        // create a java robot to move mouse around
        try {
            // If creation fails, d_robot stays null and respondToMouse forces roam mode off, since
            // the pointer then cannot be recentred.
            d_robot = new Robot();
        } catch (AWTException e) {
        }
    }

    @Override
    protected void updateMouseProps() {
    } // override to consume events without changing properties of lastmousemove

    @Override
    protected boolean enableZoomAboutPoint() {
        return false;
    }

    @Override
    protected boolean isDrawable() {
        return false;
    }

    @Override
    public void activate() {
        super.activate();
        // Paired with popModifyEnabled in deactivate, where the pop runs before super.deactivate()
        // and so mirrors this order.
        d_selectionTool.pushModifyEnabled(false);
    }

    @Override
    public void deactivate() {
        d_selectionTool.popModifyEnabled();
        super.deactivate();
    }

    @Override
    public void mousePressed(MouseEvent e) {
        super.mousePressed(e);
        if (d_roamMode) {
            return;
        }
    }

    /*
     * Translate the camera view direction into rotation angles about X and Z;
     * no rotation about Y is computed
     */
    private void calculateRotation() {

        Camera cam = getView().getCamera();
        Point3d posVector = new Point3d(cam.getPosition());
        Point3d refVector = new Point3d(cam.getReference());

        Vector3d viewVector = new Vector3d();
        Vector3d upAxis = new Vector3d(0, 1, 0);
        double rotz = 0;
        double rotx = 0;

        // Z rotation
        viewVector.sub(refVector, posVector);

        // The view vector is projected onto XY and measured against +Y. Because (0,1,0) × (x,y,0)
        // has z = -x, a view pointing toward +X gets a negative angle. Example: view (1,1,0) gives
        // 45°, negated to -45°.
        Vector3d rotMat = new Vector3d(viewVector.x, viewVector.y, 0);
        rotz = upAxis.angle(rotMat);
        Vector3d crossMat = new Vector3d();
        crossMat.cross(upAxis, rotMat);
        if (crossMat.z < 0) {
            rotz = -rotz;
        }
        // A view straight along Z projects to a zero vector, whose angle is NaN; the Z angle is
        // then taken as 0.
        if (new Double(rotz).isNaN()) {
            rotz = 0;
        }

        // Rotate the view vector
        AxisAngle4d roter = new AxisAngle4d(0., 0., 1., -rotz);
        // Rotating by -rotz undoes the Z turn and brings the view into the YZ plane. Example:
        // (1,1,0) turned by 45° becomes (0,√2,0).
        Matrix3d rotZ = new Matrix3d();
        rotZ.set(roter);
        rotZ.transform(viewVector);

        // X rotation
        rotMat = new Vector3d(0, viewVector.y, viewVector.z);
        rotx = upAxis.angle(rotMat);
        crossMat = new Vector3d();
        // (0,1,0) × (0,y,z) has x = z, so a view tilted downward (z < 0) gives a negative X angle.
        crossMat.cross(upAxis, rotMat);
        if (crossMat.x < 0) {
            rotx = -rotx;
        }
        if (new Double(rotx).isNaN()) {
            rotx = 0;
        }

        // Stored in degrees, the unit that the 360 wrap and the 89 clamp in respondToMouse work
        // in.
        d_rotZ = rotz * 180. / Math.PI;
        d_rotX = rotx * 180. / Math.PI;

    }

    @Override
    public void mouseDragged(MouseEvent e) {
        respondToMouse(e);
    }

    @Override
    public void mouseMoved(MouseEvent e) {
        // Outside roam mode plain moves do nothing. In roam mode every move rotates or pans, and
        // the blank cursor is reapplied each time.
        if (d_roamMode) {
            this.getAttachedComponent().setCursor(d_toolCursor);
            respondToMouse(e);
        }
    }

    @Override
    public void mouseReleased(MouseEvent e) {
        // if a point is clicked, perform selection
        updateCurrentEvent(e);
        // Drags end here with no selection and no mode change.
        if (dragAboveTolerance(TOLMODE_X_OR_Y)) {

        } else {
            if (e.getButton() == MouseEvent.BUTTON2) { // middle button switches
                                                       // roam mode
                if (d_roamMode) {
                    restoreSystemCursor();
                } else {
                    this.getAttachedComponent().setCursor(d_toolCursor);
                }
                d_roamMode = !d_roamMode;
            }
            // This also runs on the middle click that has just left roam mode. The selection
            // function's snap filter and snapping flag are borrowed only around the replayed press
            // and release, then switched back off.
            if (!d_roamMode) {
                setSnapFilter(d_selectionTool.getSnapFilter(this));
                boolean snappingEnabledInSelectionTool = d_selectionTool.isSnappingEnabled();
                setSnappingEnabled(snappingEnabledInSelectionTool);
                super.mouseReleased(e);
                d_selectionTool.mousePressed(this, e);
                d_selectionTool.mouseReleased(this, e);
                setSnapFilter(null);
                setSnappingEnabled(false);
            }

        }
        // Clearing the anchor makes the next drag or roam move start with a zero offset.
        d_lastMouseLocation = null;
    }

    // /////////////////////////////////////
    // camera rotations
    //
    public void respondToMouse(MouseEvent e) {
        pauseRepaint();
        updateCurrentEvent(e);

        // Without a Robot the pointer cannot be recentred, so roam mode is turned off.
        if (d_robot == null) {
            if (d_roamMode) {
                restoreSystemCursor();
            }
            d_roamMode = false;
        }

        // Angles are re-read from the camera on every event, so each rotation increment builds on
        // the current camera rather than on stale fields.
        calculateRotation();

        if (d_lastMouseLocation == null) {
            // On the first event after a reset the anchor is the current point, which gives dx =
            // dy = 0.
            d_lastMouseLocation = e.getPoint();
        }

        // translate (pan) along view vector and along XY
        // Change my camera position
        int dx = e.getX() - d_lastMouseLocation.x;
        int dy = e.getY() - d_lastMouseLocation.y;

        int rotModifier = 0, move1modifier, move1modifier2, move2modifier, move2modifier2, move3modifier, move3modifier2;
        if (d_roamMode) {
            // In roam mode the anchor stays fixed and the pointer is moved back to its screen
            // position, so every event's offset is measured from the same spot.
            Point ptl = getAttachedComponent().getLocationOnScreen();
            int centerX = ptl.x + d_lastMouseLocation.x;
            int centerY = ptl.y + d_lastMouseLocation.y;
            // set mouse position to the center
            d_robot.mouseMove(centerX, centerY);
            // In roam mode, ALT or button 3 drives move1, and CTRL or button 1 drives move2 and
            // move3. Outside roam mode both alternatives in each pair are the same mask, so button
            // 1 must be held together with ALT or CTRL.
            move2modifier = move3modifier = MouseEvent.CTRL_DOWN_MASK;
            move2modifier2 = move3modifier2 = MouseEvent.BUTTON1_DOWN_MASK;
            move1modifier = MouseEvent.ALT_DOWN_MASK;
            move1modifier2 = MouseEvent.BUTTON3_DOWN_MASK;
        } else {
            move2modifier = move2modifier2 = move3modifier = move3modifier2 = MouseEvent.BUTTON1_DOWN_MASK
                | MouseEvent.CTRL_DOWN_MASK;
            move1modifier = move1modifier2 = MouseEvent.BUTTON1_DOWN_MASK | MouseEvent.ALT_DOWN_MASK;
        }

        boolean move1held = ((e.getModifiersEx() & move1modifier) == move1modifier)
            || ((e.getModifiersEx() & move1modifier2) == move1modifier2);
        boolean move2held = ((e.getModifiersEx() & move2modifier) == move2modifier)
            || ((e.getModifiersEx() & move2modifier2) == move2modifier2);
        boolean move3held = ((e.getModifiersEx() & move3modifier) == move3modifier)
            || ((e.getModifiersEx() & move3modifier2) == move3modifier2);
        boolean dragingHeld = move1held || move2held || move3held;
        // rotModifier is 0, so its mask test always passes and rotation happens whenever no move
        // is held. move2 and move3 use identical masks, so they always fire together.
        boolean rotateHeld = !dragingHeld && ((e.getModifiersEx() & rotModifier) == rotModifier);

        Camera cam = getView().getCamera();

        if (dragingHeld) {
            double sensitivity = 0.002;
            // Example: moving 10 px right gives dxt = 10 × 0.002 × 25 = 0.5.
            double translationMultiplier = sensitivity * d_maxModelDim;
            double dxt = dx * translationMultiplier;
            double dyt = dy * (-1.0) * translationMultiplier; // y flipped
            if (move1held) {
                // A pure world-Z translation, independent of the camera's orientation.
                Vector3d upVector = new Vector3d(0, 0, dyt);
                cam.translateWorld(upVector, true);
            }
            if (move2held) {
                Vector3d rightVector = cam.getRightVector();

                // draw vertical from the right vector at 90 degrees
                Vector3d vert = new Vector3d();
                Vector3d up = new Vector3d(0, 0, 1);

                // +Z × right gives a level direction perpendicular to the right vector, so this
                // move keeps the camera's height unchanged.
                vert.cross(up, rightVector);
                vert.normalize();
                vert.scale(dyt);

                cam.translateWorld(vert, true);
            }
            if (move3held) {
                // Only dx is used here; dyt is consumed by the two moves above.
                cam.translateEye(dxt, 0., 0., true);
            }
        }
        if (rotateHeld) {
            // rotate around x and z axes

            double rotationMultiplier = 0.35 / 2;
            // 0.175° per pixel; moving up (negative dy) increases d_rotX.
            d_rotX -= rotationMultiplier * dy;
            d_rotZ -= rotationMultiplier * dx;
            double dRotMult = d_rotX / 360.0;
            // Only values beyond one full turn are wrapped, and the fraction is kept: 370° becomes
            // 10°, and -370° becomes -10°.
            if (dRotMult > 1.0) {
                // subtract off 360 from everything
                d_rotX = (dRotMult - Math.floor(dRotMult)) * 360.0;
            } else if (dRotMult < -1.0) {
                d_rotX = (dRotMult - Math.ceil(dRotMult)) * 360.0;
            }
            dRotMult = d_rotZ / 360.0;
            if (dRotMult > 1.0) {
                // subtract off 360 from everything
                d_rotZ = (dRotMult - Math.floor(dRotMult)) * 360.0;
            } else if (dRotMult < -1.0) {
                d_rotZ = (dRotMult - Math.ceil(dRotMult)) * 360.0;
            }

            double maxX = 89.0; // prevent x rotation beyond flat

            // Clamped to ±89° so that the camera never tips past vertical.
            if (d_rotX > maxX) {
                d_rotX = maxX;
            } else if (d_rotX < -maxX) {
                d_rotX = -maxX;
            }
            // reset rotation - only care about absolute angles
            cam.resetRotation();

            // Rotations are applied as absolute angles to the camera reset just above, X first and
            // then Z.
            cam.rotate(d_rotX, 1, 0, 0);
            cam.rotate(d_rotZ, 0, 0, 1);
        }

        repaintSurface();

        // In roam mode the anchor is left in place for the Robot to recentre on.
        if (!d_roamMode) {
            d_lastMouseLocation = e.getPoint();
        }
        this.resumeRepaint();
    }

    @Override
    public void keyReleased(KeyEvent e) {
        pauseRepaint();
        super.keyReleased(e);
        switch (e.getKeyCode()) {
        case KeyEvent.VK_ESCAPE:
            // leave roam mode and restore the system cursor
            restoreSystemCursor();
            d_roamMode = false;
            repaintSurface();
            break;
        }
        resumeRepaint();
    }
}
