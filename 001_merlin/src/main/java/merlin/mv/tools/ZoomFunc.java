/*
 * Makes a cursor tool zoom the view by dragging the mouse up or down. A press records the starting
 * y, and each drag step turns the change in y since the last event into a multiplying factor for
 * the view's zoom, then repaints. Snapping and drawing are turned off for this tool.
 */
package merlin.mv.tools;

import java.awt.Cursor;
import java.awt.event.MouseEvent;

import javax.vecmath.Point2d;

import merlin.gui.guiUtil;

public class ZoomFunc extends AToolFunction
{
	private static final Cursor s_cursor =
		guiUtil.createTheCursor("Zoom", "Zoom32.gif", 12, 12);
	
	private double d_mouseYLast;
	private Point2d d_zoomLoc;
	
	@Override
	public Cursor getCursor(CursorTool tool)
	{
		return s_cursor;
	}

	@Override
	public boolean isSnappingEnabled()
	{
		return false;
	}

	@Override
	public boolean isDrawable(CursorTool tool)
	{
		return false;
	}

	@Override
	public void mousePressed(CursorTool tool, MouseEvent ev)
	{
		tool.getView().getCamera();
		
		d_zoomLoc = tool.getView().windowScreenToViewScreen(ev.getPoint());
		d_mouseYLast = d_zoomLoc.y;
	}

	@Override
	public void mouseReleased(CursorTool tool, MouseEvent ev)
	{
	}

	@Override
	public void mouseMoved(CursorTool tool, MouseEvent ev)
	{
	}

	@Override
	public void mouseDragged(CursorTool tool, MouseEvent ev)
	{
		if (d_mouseYLast == tool.getCurrentSnappedPos().y)
			return;
		
		double y = tool.getCurrentSnappedPos().y;
		
		// With a surface 600 wide and y moving from 300 to 200, n = 100*3/600 = 0.5 and factor =
		// 1/2^0.5 ≈ 0.71. The reverse move gives n = -0.5 and factor ≈ 1.41, so equal drags in
		// opposite directions cancel.
		double n = (d_mouseYLast - y) * 3 / tool.getView().getSurface().getWidth();
		double factor = 1 / Math.pow(2.0, n);
		
		tool.getView().zoom(factor);

		d_mouseYLast = y;
		
		tool.repaintSurface();
	}

}
