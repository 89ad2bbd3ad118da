/*
 * Zooms the view to a dragged box: on release, the rectangle between the initial and current
 * snapped positions becomes the new view, centred on its midpoint and scaled by the smaller of the
 * two axis magnifications so the whole box stays visible. Press, move and drag do nothing, drag
 * guides are always shown, and a fixed zoom-box cursor is used.
 */
package merlin.mv.tools;

import java.awt.Cursor;
import java.awt.event.MouseEvent;

import javax.vecmath.Point2d;

import merlin.gui.guiUtil;

import melvotra.scene3d.Rectifier;
import melvotra.scene3d.nativebuffered.IRenderSurface;

public class ZoomBoxFunc extends AToolFunction
{
    private static final Cursor s_cursor =
    guiUtil.createTheCursor(
        "Zoom Box", "ZoomboxCur.gif", 15, 15);

    public Cursor getCursor(CursorTool ctrl)
    {
        return s_cursor;
    }

    public boolean isSnappingEnabled()
    {
	return false;
    }

    public boolean showDragGuides(CursorTool ctrl)
    {
	return true;
    }

    public boolean useQuickRepaint(CursorTool ctrl)
    {
	return true;
    }

    public void mouseMoved(CursorTool ctrl, MouseEvent e)
    {}

    public void mouseDragged(CursorTool ctrl, MouseEvent e)
    {}

    public void mousePressed(CursorTool ctrl, MouseEvent e)
    {}

    // Zooms the view to the box dragged between the initial snapped
    // position p0 and the current snapped position p1.
    public void mouseReleased(CursorTool ctrl, MouseEvent e)
    {
	if (ctrl.dragAboveTolerance(CursorTool.TOLMODE_X_OR_Y)) {
	    Point2d p0 = ctrl.getInitialSnappedPos();
	    Point2d p1 = ctrl.getCurrentSnappedPos();
	    
	    // A box of zero width or height would give an infinite magnification, so the drag guides
	    // are cleared and nothing zooms.
	    if (p0.x == p1.x || p0.y == p1.y) {
                // Repaint any drag guides off screen.
                ctrl.repaintSurface();
	    	return;
            }
	    
		IRenderSurface surf = ctrl.getView().getSurface();
		
		// The width and height below are taken as p1 minus p0 after this call.
		Rectifier.rectify(p0, p1);
		
		Point2d newCenter = new Point2d();
		newCenter.add(p1, p0);
		newCenter.scale(0.5);
		
		double shiftX = (surf.getWidth() - (p1.x + p0.x)) * 0.5;
		double shiftY = (surf.getHeight() - (p1.y + p0.y)) * 0.5;
		
		double winWidth = p1.x - p0.x;
		double winHeight = p1.y - p0.y;
		
		// For example, an 800x600 surface and a 200x100 box give magX 4 and magY 6; the smaller,
		// 4, is used, so the box's 200 units of width fill the 800-unit surface and its height
		// fits inside.
		double magX = surf.getWidth() / winWidth;
		double magY = surf.getHeight() / winHeight;
		
		ctrl.getView().zoom(magX <= magY ? magX : magY, newCenter);
                // Repaint any drag guides off screen.
                ctrl.repaintSurface();
	}
    }

}
