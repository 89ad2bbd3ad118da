/*
 * Zooms the view as the mouse is dragged vertically, and treats a press and release with no
 * movement as a single selection. mousePressed stores the start position in view-screen
 * coordinates. Each drag event compares the current y with the last stored y, zooms by a factor
 * taken from that difference, and stores the new y. The cursor is a custom image with its hotspot
 * at (12, 12).
 */
package inferno.vis.tools;

import java.awt.Image;
import java.awt.Point;
import java.awt.Toolkit;
import java.awt.event.MouseEvent;

import javax.swing.ImageIcon;
import javax.vecmath.Point2d;

public class ZoomTool extends CursorTool 
{
	private ISelectionHandler d_selHandler;
	private double d_mouseYLast;
	private Point2d d_zoomLoc; 
	
	public ZoomTool(IToolController toolController, ISelectionHandler selHandler)
	{
		super(toolController);

		Image image = new ImageIcon(
		  ClassLoader.getSystemResource("melvotra/gui/graphics/Zoom32.gif")).getImage();

		setToolCursor(
			Toolkit.getDefaultToolkit().createCustomCursor(
			        		image, new Point(12, 12), "Zoom")
		);
		
		d_selHandler = selHandler;
	}
	
	@Override
	public boolean shouldSnap()
	{
		return false;
	}
	
	@Override
	protected void updateMouseProps()
	{
	}
	
	@Override
	public void mousePressed(MouseEvent event)
    {
		super.mousePressed(event);
		
		getView().getCamera();
		//record mouse zoom start pos
        d_zoomLoc =
            getView().windowScreenToViewScreen(event.getPoint());
        // The last y is seeded at press time so the first drag event measures from the press
        // point.
        d_mouseYLast = d_zoomLoc.y;
    }
    
	@Override
	public void mouseReleased(MouseEvent event)
    {
		super.mouseReleased(event);
		
        //if no drag then handle a select event here...
        if (!dragAboveTolerance(TOLMODE_X_OR_Y) && d_selHandler != null)
        {
            // A release within tolerance counts as a click and is passed to the selection handler
            // with the snapped position and the start point.
            d_selHandler.handleSelectionSingle(
                    this, event, getView(), getCurrentSnappedPos(), getP1());
        }
    }
	
	@Override
	public void mouseMoved(MouseEvent event)
	{
	}
	
	@Override
	public void mouseDragged(MouseEvent event)
    {

		updateCurrentEvent(event);
		
		// If the pointer has not moved vertically, there is no zoom and no repaint.
		if (d_mouseYLast == getCurrentSnappedPos().y)
			return;
		
		double zoomLocY = getCurrentSnappedPos().y;
		double num = d_mouseYLast - zoomLocY;
		//TODO: sensitivity parameter
		double zoomFactor = 1.0 / Math.pow(2, num * 3 / getView().getSurface().getWidth());
		getView().zoom(zoomFactor);
		d_mouseYLast = zoomLocY;
		
		getView().getSurface().repaint();
	}

	@Override
	protected boolean isDrawable() {
		return false;
	}

	
}
