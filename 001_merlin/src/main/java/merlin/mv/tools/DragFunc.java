/*
 * Pans the camera by dragging. On press it records the world point under the cursor at the
 * camera's distance depth; on each drag it maps the cursor to world space, constrains it against
 * that point through the view, moves the camera by the difference and repaints. Snapping and
 * drawing are turned off.
 */
package merlin.mv.tools;

import java.awt.Cursor;
import java.awt.event.MouseEvent;

import javax.vecmath.Point2d;
import javax.vecmath.Point3d;
import javax.vecmath.Vector3d;

import merlin.gui.guiUtil;

import melvotra.scene3d.nativebuffered.Camera;

public class DragFunc
extends AToolFunction
{
	public static Cursor s_cursor =
		guiUtil.createTheCursor("Drag", "DRAG.gif", 15, 15);

	private Point3d d_dragLast;

	@Override
	public Cursor getCursor(CursorTool xactiveTool)
	{
		return s_cursor;
	}

	@Override
	public boolean isSnappingEnabled()
	{
		return false;
	}

	@Override
	public boolean isDrawable(CursorTool xactiveTool)
	{
		return false;
	}

	@Override
	public void mousePressed(CursorTool xactiveTool, MouseEvent e)
	{
		Camera cam = xactiveTool.getView().getCamera();
		// Screen depth at the camera's focus distance, so the recorded point lies at that distance
		// rather than on the near plane.
		double z = cam.calcScreenZValue(cam.getDistance());
		Point2d vsp = xactiveTool.getView().windowScreenToViewScreen(e.getPoint());
		d_dragLast = xactiveTool.getView().screenToWorld(
				new Point3d(vsp.x, vsp.y, z));
	}

	@Override
	public void mouseDragged(CursorTool xactiveTool, MouseEvent e)
	{
		Point2d vsp = xactiveTool.getView().windowScreenToViewScreen(e.getPoint());
		Point3d np = xactiveTool.getView().screenToWorld(
				new Point3d(vsp.x, vsp.y, 0));
		Point3d constrained = xactiveTool.getView().constrainPointToView(d_dragLast, np);
		Vector3d move = new Vector3d();
		// move runs from the constrained cursor point back to the pressed point, and the camera is
		// translated by it.
		move.sub(d_dragLast, constrained);
		xactiveTool.getView().getCamera().translateWorld(move, true);
		xactiveTool.repaintSurface();
	}

	@Override
	public void mouseReleased(CursorTool xactiveTool, MouseEvent e)
	{ }

	@Override
	public void mouseMoved(CursorTool xactiveTool, MouseEvent e)
	{ }
}
