package merlin.mv.tools;

import java.awt.Cursor;
import java.awt.event.MouseEvent;

import merlin.geom.RayGeomFinder;

/**
 * Interface describing the effects/handlers for a CursorTool abstraction
 */
public interface IToolFunction {

	public String getStatusMessage(CursorTool tool);
	
	/**
	 * This method should *not* causes any construction-level changes
	 * to data as a result to mouse-button changes
	 * 
	 * @param tool
	 * @param e
	 */
	public void mouseReleased(CursorTool tool, MouseEvent e);
	
	/**
	 * This method should *not* causes any construction-level changes
	 * to data as a result to mouse-button changes
	 * 
	 * @param tool
	 * @param e
	 */
	public void mousePressed(CursorTool tool, MouseEvent e);
	
	/**
	 * FYI mouseMoved may also dispatch on a particular thread: Swing timer pause events always are
	 * guaranteed to be dispatched on the EDT though.
	 * 
	 * @param tool
	 * @param me
	 */
	public void mouseMoved(CursorTool tool, MouseEvent me);
	
	/**
	 * Unlike mousePressed and mouseReleased, no restriction on data changes is stated here.
	 */
	public void mouseDragged(CursorTool tool, MouseEvent me);
	
	public void activate(CursorTool tool);
	public void deactivate(CursorTool tool);
	public void cancel(CursorTool tool);
	
	/**
	 * 
	 * @return the cursor for this tool, or null if default should be used
	 */
	public Cursor getCursor(CursorTool tool);
	
	/**
	 * 
	 * @return whether tool wants to be drawn during event processing
	 */
	public boolean isDrawable(CursorTool tool);

	
	/**
	 * @param tool
	 * @return whether mouse-button press-dragging should show guides. For snapping, these should show the full handle structure,
	 * for other tools, probably just something like a mini cross-hair is sufficient.
	 */
	public boolean showDragGuides(CursorTool tool);
	
	/**
	 * @param tool
	 * @return whether paints may be throttled by the tool - false means tool can use full repainting.
	 */
	public boolean useQuickRepaint(CursorTool tool);
	
	/**
	 * 
	 * @return if false, snapping radius will be set to 0
	 */
	public boolean isSnappingEnabled();
	
	/**
	 * @param tool
	 * @return the filter to apply to snapped points, or null if no filter
	 * should be applied
	 */
	public RayGeomFinder.IIntersectFilter getSnapFilter(CursorTool tool);
}
