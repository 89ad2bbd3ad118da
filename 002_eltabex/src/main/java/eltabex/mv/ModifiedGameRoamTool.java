package eltabex.mv;

import java.awt.AWTException;
import java.awt.Component;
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

import melvotra.geometry.GeomConstants;
import melvotra.gui.colorscheme.ColorMgr;
import melvotra.gui.guiStatusMessage;
import melvotra.scene3d.nativebuffered.Camera;
import melvotra.scene3d.nativebuffered.QuickSaveRestoreLayer;

/**
 * First-person camera tool. Plain mouse movement turns the view, and modifier or button
 * combinations move it. In roam mode, mouse movement without any button held also turns the view,
 * and the pointer is pinned in place.
 */
public class ModifiedGameRoamTool extends CursorTool
{
	private final SelectionTool d_selectionTool;
	private Cursor d_toolCursor;

	private Robot d_robot;
	/**
	 * current rotation around X axis in degrees
	 */
	private double d_rotX;
	/**
	 * current rotation around Z axis in degrees
	 */
	private double d_rotZ;
	/**
	 * if true, plain mouse motion rotates the view and the pointer is held at
	 * its last location; toggled with the middle mouse button
	 */
	private boolean d_roamMode = false;

	/**
	 * position of last mouse event, i.e. mousePressed, mouseDragged, etc
	 */
	private Point d_lastMouseLocation;

	public ModifiedGameRoamTool(Component attachedComponent, QuickSaveRestoreLayer qsr, ColorMgr colorManager, guiStatusMessage statusMessage, SelectionTool selectionTool)
	{
		super(attachedComponent, qsr, colorManager, statusMessage);

        Image img = new ImageIcon(ClassLoader.getSystemResource("eltabex/icons/blank16.gif")).getImage();
        Toolkit tk = Toolkit.getDefaultToolkit();
        //creating the custom cursor may fail; fall back to the default cursor
        try {
	        // createCustomCursor throws IndexOutOfBoundsException if the hotspot lies outside the
	        // cursor image.
	        d_toolCursor = tk.createCustomCursor(img, new Point(15,16), "Freelook");
        }
        catch (IndexOutOfBoundsException e) {
        	System.err.println("unable to create first person POV cursor");
        	d_toolCursor = Cursor.getDefaultCursor();
        }
		d_rotX = 0.0;
		d_rotZ = 0.0;

		d_selectionTool = selectionTool;
		// If the Robot can't be created, d_robot stays null. respondToMouse then forces roam mode
		// off, so the pointer is never warped.
		try {
	        d_robot = new Robot();
        }
        catch (AWTException ignored) {

        }
	}

	@Override
    public void activate()
	{
		super.activate();

		// Clicks outside roam mode are forwarded to the selection tool, so it is given this tool's
		// pressed-key state.
		d_selectionTool.setPressedKeys(getPressedKeys());
	}

	@Override
    public boolean shouldSnap()
	{
		return false;
	}

	@Override
    protected void updateMouseProps()
	{
	    //we don't want to do basic translation
	}

	@Override
	protected boolean enableZoomAboutPoint()
	{
		return false;
	}

	@Override
    public void mousePressed(MouseEvent e)
	{
		super.mousePressed(e);
		if (d_roamMode)
			return;
	}

	/**
	 * calculates d_rotZ and d_rotX given current camera viewpoint
	 */
	private void calculateRotation()
	{
		Camera c = getView().getCamera();
		Point3d pos = new Point3d(c.getPosition());
		Point3d ref = new Point3d(c.getReference());
		Vector3d view = new Vector3d();
		view.sub(ref, pos);
		Vector3d y = new Vector3d(0, 1, 0);

		// The view direction is projected onto the XY plane. Its angle from +Y is the heading,
		// unsigned in the range 0 to pi.
		Vector3d xy = new Vector3d(view.x, view.y, 0);

		double zAngleR = y.angle(xy);

		//need to take care of sign
		Vector3d zSign = new Vector3d();
		// y cross xy equals (0, 0, -view.x), so the heading turns negative when the view points
		// toward +X. For example, looking along +X gives -90 degrees.
		zSign.cross(y, xy);
		if (zSign.z < 0)
			zAngleR = -zAngleR;

		// A vertical view has a zero-length projection, which makes the angle NaN. In that case
		// the heading falls back to 0.
		if (Double.isNaN(zAngleR))
			zAngleR = 0;

		//'undo' the current rotation around z axis so we can determine the orientation around x
		AxisAngle4d axisAngle = new AxisAngle4d(0, 0, 1, -zAngleR);
		Matrix3d rot = new Matrix3d();
		rot.set(axisAngle);
		// Rotating by minus the heading brings the view into the YZ plane. Its angle from +Y there
		// is the pitch.
		rot.transform(view);
		Vector3d yz = new Vector3d(0, view.y, view.z);

		double xAngleR = y.angle(yz);

		//need to take care of sign
		Vector3d xSign = new Vector3d();
		// y cross yz equals (view.z, 0, 0), so looking downward gives a negative pitch.
		xSign.cross(y, yz);
		if (xSign.x < 0)
			xAngleR = -xAngleR;

		if (Double.isNaN(xAngleR))
			xAngleR = 0;

		d_rotZ = zAngleR * 180.0 / Math.PI;
		d_rotX = xAngleR * 180.0 / Math.PI;
	}

	@Override
	public void mouseDragged(MouseEvent e)
	{
		respondToMouse(e);
	}

	@Override
	public void mouseMoved(MouseEvent e)
	{
		// Outside roam mode, moving the mouse without a button held does nothing.
		if (!d_roamMode)
			return;
		getAttachedComponent().setCursor(d_toolCursor);
		respondToMouse(e);
	}

	@Override
	public void mouseReleased(MouseEvent e)
	{
		// Clearing the anchor makes the next drag start with a delta of 0, 0.
		d_lastMouseLocation = null;
	}

	@Override
	public void mouseClicked(MouseEvent e)
	{
		//we explicitly care about center mouse button
		if (e.getButton() == MouseEvent.BUTTON2)
		{
			//toggle our roam mode
			if (d_roamMode)
				restoreSystemCursor();
			else
				getAttachedComponent().setCursor(d_toolCursor);
			d_roamMode = !d_roamMode;
		}
		// This is also reached by the middle click that just turned roam mode off. That click is
		// forwarded as a press-release pair.
		if (!d_roamMode)
		{
			super.mouseClicked(e);
			//respond to selection
			d_selectionTool.mousePressed(e);
			d_selectionTool.mouseReleased(e);
		}
	}

	public void respondToMouse(MouseEvent e)
	{
		updateCurrentEvent(e);
		// The Robot is needed to pin the pointer below, so roam mode can't run without it.
		if (d_robot == null)
		{	//we can't do anything if we don't have a robot
			//TOTO:  we should notify user that we can't do nice things
			if (d_roamMode)
				restoreSystemCursor();
			d_roamMode = false;
		}
		// The angles are re-read from the camera on every event, so camera changes made elsewhere
		// are picked up.
		calculateRotation();
		if (d_lastMouseLocation == null)
			d_lastMouseLocation = e.getPoint();
		//get change between last position and new position
		int dx = e.getX() - d_lastMouseLocation.x;
        int dy = e.getY() - d_lastMouseLocation.y;

        //determine which 'modifier' makes some type of transformation
        int orbitMod = 0;
        int translateModForward, translateModForward2, translateModRight, translateModRight2, translateModVertical, translateModVertical2;
        // In roam mode a single input is enough. Ctrl or the left button moves forward and right;
        // Alt or the right button moves vertically.
        if (d_roamMode)
        {
        	translateModForward = MouseEvent.CTRL_DOWN_MASK;
        	translateModForward2 = MouseEvent.BUTTON1_DOWN_MASK;
        	translateModRight = translateModForward;
        	translateModRight2 = translateModForward2;
        	translateModVertical = MouseEvent.ALT_DOWN_MASK;
        	translateModVertical2 = MouseEvent.BUTTON3_DOWN_MASK;

    		//in roam mode, keep the pointer at its last location
            Point windowLocation = getAttachedComponent().getLocationOnScreen();
        	// The pointer is warped back to the anchor. The anchor is not updated in roam mode, so
        	// every delta is measured from the same point.
        	d_robot.mouseMove(windowLocation.x + d_lastMouseLocation.x, windowLocation.y + d_lastMouseLocation.y);
        }
        else
        {
        	// Outside roam mode, the modifier and the left button must both be held.
        	translateModForward = MouseEvent.CTRL_DOWN_MASK | MouseEvent.BUTTON1_DOWN_MASK;
        	translateModForward2 = translateModForward;
        	translateModRight = translateModForward;
        	translateModRight2 = translateModRight;
        	translateModVertical = MouseEvent.ALT_DOWN_MASK | MouseEvent.BUTTON1_DOWN_MASK;
        	translateModVertical2 = translateModVertical;
        }

        //either modifier combination triggers the transformation
        boolean shouldTranslateVert = ((e.getModifiersEx() & translateModVertical) == translateModVertical) ||
        	((e.getModifiersEx() & translateModVertical2) == translateModVertical2);
        boolean shouldTranslateForward = ((e.getModifiersEx() & translateModForward) == translateModForward) ||
        	((e.getModifiersEx() & translateModForward2) == translateModForward2);
        boolean shouldTranslateRight = ((e.getModifiersEx() & translateModRight) == translateModRight) ||
        	((e.getModifiersEx() & translateModRight2) == translateModRight2);
        boolean shouldTranslate = shouldTranslateVert || shouldTranslateForward || shouldTranslateRight;
        // orbitMod is 0, and anything masked with 0 equals 0, so the view orbits whenever no
        // translation applies.
        boolean shouldOrbit = !shouldTranslate && ((e.getModifiersEx() & orbitMod) == orbitMod);

        Camera c = getView().getCamera();

		//do our translations
        if (shouldTranslate)
        {
	        // 0.05 world units per pixel, with dy negated. For example, moving the mouse 20 pixels
	        // up gives +1.0. Forward and right share masks, so they always apply together.
	        double paramX = dx * 0.05;
	        double paramY = dy * -0.05;
	        if (shouldTranslateVert)
	        	c.translateWorld(new Vector3d(0, 0, paramY), true);
	        if (shouldTranslateForward)
	        {
	        	Vector3d right = c.getRightVector();
	        	Vector3d forward = new Vector3d();
	        	// Z cross right is horizontal, so moving forward keeps the current height.
	        	forward.cross(GeomConstants.VEC3D_ZPOS, right);
	        	forward.normalize();
	        	forward.scale(paramY);
	        	c.translateWorld(forward, true);
	        }
	        if (shouldTranslateRight)
	        	c.translateEye(paramX, 0, 0, true);
        }

		//
		//now, let's take care of the rest of the mouse movement; it usually results in rotation, but this may differ based on input params
		//	NOTE:  the angle we're tracking isn't the angle between the x and y axis; it's the angle between the camera lookat vector and the world Z axis
		//
		if (shouldOrbit)
		{
	        // For example, 100 pixels turns the view 17.5 degrees.
	        final double modFactor = 0.175;	//scale from mouse units to degress
	        d_rotX = d_rotX - (dy * modFactor);
	        d_rotZ = d_rotZ - (dx * modFactor);

	        //wrap around any multiple of 360 degrees
	        double overRotX = d_rotX / 360.0;
	        if (overRotX > 1.0)
	        	d_rotX = (overRotX - Math.floor(overRotX)) * 360.0;
	        else if (overRotX < -1.0)
	        	d_rotX = (overRotX - Math.ceil(overRotX)) * 360.0;

	        double overRotY = d_rotZ / 360.0;
	        if (overRotY > 1.0)
	        	d_rotZ = (overRotY - Math.floor(overRotY)) * 360.0;
	        else if (overRotY < -1.0)
	        	d_rotZ = (overRotY - Math.ceil(overRotY)) * 360.0;

	        //we need to make sure we can't go vertical
	        if (d_rotX > 89.0)
	        	d_rotX = 89.0;
	        else if (d_rotX < -89.0)
	        	d_rotX = -89.0;

	        // The rotation is rebuilt from scratch. Pitch about X is applied before heading about
	        // Z.
	        c.resetRotation();
	        c.rotate(d_rotX, 1.0, 0, 0);
	        c.rotate(d_rotZ, 0, 0, 1.0);
		}
        getView().getSurface().repaint();
        // The anchor follows the pointer only outside roam mode.
        if (!d_roamMode)
        	d_lastMouseLocation = e.getPoint();
	}

 @Override
public void keyReleased(KeyEvent e)
 {
	 super.keyReleased(e, false);

 	switch(e.getKeyCode())
 	{
 		// Escape always leaves roam mode and restores the cursor.
 		case KeyEvent.VK_ESCAPE:
 			restoreSystemCursor();
 			d_roamMode = false;
 			getView().getSurface().repaint();
 			break;
 	}
 }

	@Override
    protected boolean isDrawable()
	{
		return false;
	}
}
