/*
 * Rotates the camera like a trackball. A press maps the mouse onto a virtual hemisphere and stores
 * that vector. Each drag maps the new position the same way, uses the cross product of the old and
 * new vectors as the axis, and takes the angle from asin of the cross length divided by both
 * lengths. It then orbits the camera by -1.5 times that angle in degrees. Release and move do
 * nothing.
 */
package eltabex.mv;

import java.awt.Component;
import java.awt.Image;
import java.awt.Point;
import java.awt.Toolkit;
import java.awt.event.MouseEvent;

import javax.swing.ImageIcon;
import javax.vecmath.Vector3d;

import melvotra.gui.colorscheme.ColorMgr;
import melvotra.gui.guiStatusMessage;
import melvotra.scene3d.nativebuffered.QuickSaveRestoreLayer;

public class OrbitTool extends CursorTool
{
	private Vector3d d_vLast = new Vector3d();
	
	public OrbitTool(Component attachedComponent, QuickSaveRestoreLayer qsr, ColorMgr colorManager, guiStatusMessage statusMessage)
	{
		super(attachedComponent, qsr, colorManager, statusMessage);
		
		Image img = new ImageIcon(ClassLoader.getSystemResource("eltabex/icons/orbit32.png")).getImage();
		setToolCursor(Toolkit.getDefaultToolkit().createCustomCursor(img, new Point(15, 15), "Drag"));
	}
	
	public boolean shouldSnap() {return false;}
	
	protected boolean isDrawable() {return false;}
	
	protected void updateMouseProps() 
	{
	}
	
	/**
	 * Centres the point on the surface and flips y so that up is positive. z lies on a sphere of
	 * radius width/2.5 and is 0 outside it. Example: on a 500x500 surface r is 200, and the point
	 * (300,250) gives x=50, y=0 and z=sqrt(40000-2500), about 193.6.
	 */
	private void turnMEIntoVec(MouseEvent e, Vector3d v)
	{
		double x = e.getX() - getView().getSurface().getWidth() / 2.0;
		double y = -(e.getY() - getView().getSurface().getHeight() / 2.0);
		double r = getView().getSurface().getWidth() / 2.5;
		v.x = x;
		v.y = y;
		v.z = ((r*r <= x*x + y*y)? 0 : Math.sqrt(r*r - x*x - y*y));
	}
	
	public void mousePressed(MouseEvent e) 
	{
		super.mousePressed(e);
		
		turnMEIntoVec(e, d_vLast);
	}
	
	public void mouseReleased(MouseEvent e) {}

	public void mouseMoved(MouseEvent e) {}
	
	public void mouseDragged(MouseEvent e) 
	{
		updateCurrentEvent(e);
		
		Vector3d vNew = new Vector3d(), vRotate = new Vector3d();
		turnMEIntoVec(e, vNew);
		
		Vector3d diff = new Vector3d();
		diff.sub(vNew, d_vLast);
		vRotate.cross(d_vLast, vNew);
		
		// For very small motions d_vLast is not updated, so the motion adds up over later drags
		// until the cross product reaches 0.1.
		if (vRotate.length() < 0.1) return;
		
		double asinArg = vRotate.length() / (d_vLast.length() * vNew.length());
		// Clamping keeps rounding error from pushing the asin argument above 1, which would give
		// NaN.
		if (asinArg > 1.0) asinArg = 1.0;
		else if (asinArg < -1.0) asinArg = -1.0;
		double angle = Math.asin(asinArg) * 180 / 3.1415926; // asin returns radians. we need degs
		vRotate.normalize();

		getView().getCamera().orbit(-1.5*angle, vRotate.x, vRotate.y, vRotate.z);
		d_vLast.set(vNew);
	
		getView().getSurface().repaint();
	}
	
	public String getStatusMessage() {return " ";}
}
