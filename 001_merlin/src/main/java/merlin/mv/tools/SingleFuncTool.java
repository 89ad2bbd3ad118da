/*
 * Adapts one IToolFunction into a CursorTool. Each callback runs the CursorTool behaviour and
 * forwards to the function, passing this tool as the controller so the function can query picks,
 * views and snapped positions. Mouse and lifecycle calls are bracketed by pauseRepaint and
 * resumeRepaint around both parts.
 */
package merlin.mv.tools;

import java.awt.Cursor;
import java.awt.event.MouseEvent;

import merlin.geom.RayGeomFinder;

public class SingleFuncTool extends CursorTool
{
    private IToolFunction d_function;
    
    public SingleFuncTool(IToolController modelView,
			  IToolFunction function)
    {
	super(modelView, true);
	d_function = function;

        // Make sure this SingleFuncTool is initialized once its fields are set.
        init();
    }

    // Override the default, to let the function supply the snap filter.
    protected RayGeomFinder.IIntersectFilter getSnapFilter()
    {
        return d_function.getSnapFilter(this);
    }

    public IToolFunction getFunction()
    {
	return d_function;
    }
    
    /**
     * The base activates first, then the function; deactivate reverses the order.
     */
    public void activate()
    {
	pauseRepaint();
	super.activate();
	d_function.activate(this);
	resumeRepaint();
    }
    
    public void deactivate()
    {
	pauseRepaint();
	d_function.deactivate(this);
	super.deactivate();
	resumeRepaint();
    }

    public void cancel()
    {
	pauseRepaint();
	// The function cancels before the base cancel runs.
	d_function.cancel(this);
	super.cancel();
        resumeRepaint();
    }

    protected Cursor getCursor()
    {
	Cursor c = d_function.getCursor(this);
	// A null cursor from the function falls back to the default cursor.
	return c == null ? super.getCursor() : c;
    }

    public boolean isDrawable()
    {
        // Drawable only when both the base and the function agree.
        return super.isDrawable() && d_function.isDrawable(this);
    }
    
    public boolean showDragGuides()
    {
	return d_function.showDragGuides(this);
    }

    public boolean useQuickRepaint()
    {
	return d_function.useQuickRepaint(this);
    }

    public boolean isSnappingEnabled()
    {
        return d_function.isSnappingEnabled();
    }

    public void mousePressed(MouseEvent e)
    {
	// For each mouse event the base handler runs first, then the function.
	pauseRepaint();
	super.mousePressed(e);
	d_function.mousePressed(this, e);
        resumeRepaint();
    }

    public void mouseReleased(MouseEvent e)
    {
	pauseRepaint();
	super.mouseReleased(e);
	d_function.mouseReleased(this, e);
	resumeRepaint();
    }

    public void mouseDragged(MouseEvent e)
    {
	pauseRepaint();
	super.mouseDragged(e);
	d_function.mouseDragged(this, e);
        resumeRepaint();
    }

    public void mouseMoved(MouseEvent e)
    {
	pauseRepaint();
	super.mouseMoved(e);
	d_function.mouseMoved(this, e);
	resumeRepaint();
    }

    public String getStatusMessage()
    {
	return d_function.getStatusMessage(this);
    }
}
