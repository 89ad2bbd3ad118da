/*
 * Declares callbacks for mouse press, move, release and click. The first three receive integer x
 * and y together with a ray direction and camera coordinates as Point3d. Click receives the AWT
 * MouseEvent in place of x and y.
 */
package melvotra.scene3d;

import java.awt.event.MouseEvent;

import javax.vecmath.Point3d;

public interface MouseListener3D {
	public void mousePressed(int x, int y, Point3d rayDirection, Point3d cameraCoordinates);
	public void mouseMoved(int x, int y, Point3d rayDirection, Point3d cameraCoordinates);
	public void mouseReleased(int x, int y, Point3d rayDirection, Point3d cameraCoordinates);
	public void mouseClicked(MouseEvent e, Point3d rayDirection, Point3d cameraCoordinates);
}
