/*
 * Default IToolFunction: activate, deactivate and cancel do nothing, and the status is a single
 * space. Drawing and snapping are on with no snap filter, and drag guides and quick repaint are
 * off.
 */
package merlin.mv.tools;

import merlin.geom.RayGeomFinder;

public abstract class AToolFunction implements IToolFunction
{

	public void activate(CursorTool tool)
	{}

	public void deactivate(CursorTool tool)
	{}

	public void cancel(CursorTool tool)
	{}

	public String getStatusMessage(CursorTool tool)
	{
		return " ";
	}
	
	public boolean showDragGuides(CursorTool tool)
	{
		return false;
	}
	public boolean useQuickRepaint(CursorTool tool)
	{
		return false;
	}
	public boolean isDrawable(CursorTool tool)
	{ 
		return true;
	}

	public boolean isSnappingEnabled()
	{ 
		return true; 
	}

	public RayGeomFinder.IIntersectFilter getSnapFilter(CursorTool tool)
	{ 
		return null; 
	}

}
