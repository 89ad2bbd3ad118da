package melvotra.scene3d;

import java.awt.event.MouseEvent;

import javax.vecmath.Point3d;

/**
 * No-op MouseListener3D, so subclasses override only the events they need.
 */
public class MouseAdapter3D implements MouseListener3D {
	@Override
	public void mousePressed(int x, int y, Point3d rayDirection, Point3d cameraCoordinates) {
		//Default implementation - if pressed, should be overriden
	}
	@Override
	public void mouseMoved(int x, int y, Point3d rayDirection, Point3d cameraCoordinates) {
		//Default implementation - if moved, should be overriden
	}
	@Override
	public void mouseReleased(int x, int y, Point3d rayDirection, Point3d cameraCoordinates) {
		//Default implementation - if released, should be overriden
	}
	/**
	 * Clicks get the whole MouseEvent rather than x and y.
	 */
	@Override
	public void mouseClicked(MouseEvent e, Point3d rayDirection, Point3d cameraCoordinates) {
		//Default implementation - if clicked, should be overriden
	}
}
