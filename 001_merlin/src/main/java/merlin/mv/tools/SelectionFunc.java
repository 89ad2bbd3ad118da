/*
 * Turns mouse input into either handle manipulation or object selection for a cursor tool, and
 * shows a red cross-hair where a dragged handle lands on an invalid spot. A left press asks the
 * Merlin3DSelector for a handle under the cursor and selects it on the HandleManip. Later drags
 * start the manipulation and move that handle along the pick ray, and the release finishes it. A
 * release that did not pick a handle selects objects instead: by box if the drag passed tolerance,
 * or by a single pick otherwise. This object observes the HandleManip only while modification is
 * enabled, and activate and deactivate save and restore that setting on a stack.
 */
package merlin.mv.tools;

import java.awt.Color;
import java.awt.Component;
import java.awt.Cursor;
import java.awt.event.MouseEvent;
import java.util.Observable;
import java.util.Observer;
import java.util.Stack;

import javax.vecmath.Point3d;

import merlin.geom.RayGeomFinder;
import merlin.geom.SearchGeom;
import merlin.manip.HandleManip;
import merlin.manip.IHandle;

import melvotra.scene3d.nativebuffered.GenericActor;
import melvotra.scene3d.nativebuffered.IDisplayable;
import melvotra.scene3d.nativebuffered.View;

public class SelectionFunc extends AToolFunction implements Observer
{
    /**
     * Repainted whenever the invalid-location indicator changes visibility.
     */
    private final Component d_renderComp;

    // Whether mouse input is passed to the attached HandleManip.
    private boolean d_modifyEnabled = false;
    /**
     * Earlier modify settings; each pushModifyEnabled must be matched by one popModifyEnabled,
     * since popping an empty Stack throws.
     */
    private Stack<Boolean> d_modifyEnabledStack = new Stack<Boolean>();

    private HandleManip d_props;

    // Indicator for invalid handle placements.
    private GenericActor d_invalidLocActor = new GenericActor();

    private Merlin3DSelector d_selector = new Merlin3DSelector();
    /**
     * Button recorded at press and reset to 0 on release; a nonzero value means a button is held,
     * which getSnapFilter checks.
     */
    private int d_buttonPressed = 0;
    /**
     * True when the last left press landed on a handle, so the release that follows must not also
     * select objects.
     */
    private boolean d_selectingHandle = false;

    public SelectionFunc(Component renderComp, HandleManip props)
    {
	d_props = props;
	// d_modifyEnabled starts false, so this call takes the change branch and registers this object
	// as an observer of props.
	setModifyEnabled(true);
	d_invalidLocActor.setVisible(false);
	d_renderComp = renderComp;
    }

    public void update(Observable o, Object aspect)
    {
	// Only a handle move reported with this object as its source toggles the indicator.
	if (d_props.aPropChanged(HandleManip.HANDLE_MOVED) &&
	    d_props.wasSource(this)) {
	    // Show/hide the d_invalidLocActor depending on the current
	    // validity of the HandleManip.
	    d_invalidLocActor.setVisible(!d_props.wasLastMoveValid());
	    d_renderComp.repaint();
	}
	// Finishing the manipulation hides the indicator, whatever the source.
	if (d_props.aPropChanged(HandleManip.MANIP_FINISHED)) {
	    d_invalidLocActor.setVisible(false);
	    d_renderComp.repaint();
	}
    }

    /**
     * Rebuilds the indicator as an X of two red lines centred on current. The point is projected
     * to the screen, four corners 10 screen units away are built at depth 0.5, and these are
     * projected back to world space, so the X keeps its screen size at any zoom. For example, a
     * centre at screen (100, 50) gives corners (110, 60), (110, 40), (90, 40) and (90, 60).
     */
    private void updateInvalidLocActor(View v, Point3d current)
    {
	d_invalidLocActor.resetData();

	// pick a cross-hair X half-height.
	final double HALF_SIZE = 10;
	Point3d centerScr = v.worldToScreen(current);
	Point3d tr = new Point3d(centerScr.x + HALF_SIZE, 
				 centerScr.y + HALF_SIZE, 0.5);
	Point3d br = new Point3d(centerScr.x + HALF_SIZE, 
				 centerScr.y - HALF_SIZE, 0.5);
	Point3d bl = new Point3d(centerScr.x - HALF_SIZE, 
				 centerScr.y - HALF_SIZE, 0.5);
	Point3d tl = new Point3d(centerScr.x - HALF_SIZE, 
				 centerScr.y + HALF_SIZE, 0.5);

	Point3d trW = v.screenToWorld(tr);
	Point3d brW = v.screenToWorld(br);
	Point3d blW = v.screenToWorld(bl);
	Point3d tlW = v.screenToWorld(tl);

	d_invalidLocActor.setLineWidth(2);
	d_invalidLocActor.setEdgeColor(Color.RED);
	// The diagonals run top-right to bottom-left and bottom-right to top-left.
	d_invalidLocActor.addLine(trW, blW);
	d_invalidLocActor.addLine(brW, tlW);
	d_invalidLocActor.finalizeData();
    }

    public IDisplayable getDisplay()
    {
	return d_invalidLocActor;
    }

    public HandleManip props()
    {
	return d_props;
    }

    public Cursor getCursor(CursorTool ctrl)
    {
	return null;
    }

    public void pushModifyEnabled(boolean enabled)
    {
        d_modifyEnabledStack.push(d_modifyEnabled);
        setModifyEnabled(enabled);
    }

    public void popModifyEnabled()
    {
        setModifyEnabled(d_modifyEnabledStack.pop());
    }

    // The modifyEnabled setting influences whether handles on items can be selected or not.
    public void setModifyEnabled(boolean enabled)
    {
        // The early return keeps the observer from being added twice, or removed when it was never
        // added.
        if ( d_modifyEnabled == enabled )
            return;

	d_modifyEnabled = enabled;
	if (d_modifyEnabled)
	    d_props.addWeakObserver(this);
	else
	    d_props.deleteObserver(this);
    }

    /**
     * Returns a HandleFilter only while modification is enabled, a handle is selected and a button
     * is held; in every other case it returns null.
     */
    public RayGeomFinder.IIntersectFilter getSnapFilter(CursorTool ctrl)
    {
        // Ignore the handles while in the middle of a drag operation.
        if (d_modifyEnabled && d_props.getSelectedHandle() != null && d_buttonPressed != 0) {
            return new HandleFilter();
        }
        
        return null;
    }

    public boolean isSnappingEnabled()
    {
        return false;
    }
    
    public void activate(CursorTool ctrl)
    {
        // Paired with the pop in deactivate, so the setting from before activation comes back
        // afterwards.
        pushModifyEnabled(true);
    }
    
    public void deactivate(CursorTool ctrl)
    {
        popModifyEnabled();
    }

    public void cancel(CursorTool ctrl)
    {
	ctrl.pauseRepaint();
	// Passes false to finishManip, where a left-button release passes true, then clears the
	// selected handle and repaints once.
	props().finishManip(false);
	props().selectHandle(null);
	ctrl.repaintSurface();
        ctrl.resumeRepaint();
    }
    
    public boolean showDragGuides(CursorTool ctrl)
    {
        // Drag guides are shown when there is no HandleManip or no manipulation is running.
        return props() == null || !props().isManipStarted();
    }

    public boolean useQuickRepaint(CursorTool ctrl)
    {
	return true;
    }
    
    public void mouseMoved(CursorTool ctrl, MouseEvent e)
    {
    }

    public void mouseDragged(CursorTool ctrl, MouseEvent e)
    {
	// The first drag after a handle is selected starts the manipulation. Every drag then moves the
	// handle using the pick ray and getP1. All of this runs between pause(this) and resume().
	if (d_modifyEnabled && props().getSelectedHandle() != null) {
	    ctrl.pauseRepaint();

	    props().pause(this);

	    if (!props().isManipStarted())
		props().startManip();

	    CursorTool.Ray r = ctrl.getPickRay();
	    props().moveHandle(r.begin, r.dir, ctrl.getP1());

	    // Produce the handleInvalidMode indicator when necessary.
	    updateInvalidLocActor(ctrl.getView(), ctrl.getP1());
	    ctrl.repaintSurface();

	    props().resume();
            ctrl.resumeRepaint();
	}
    }    

    /**
     * Returns whether a handle was found; a null result also clears any earlier handle selection.
     */
    private boolean selectHandle(CursorTool ctrl, MouseEvent e)
    {
        // Select any handles under the cursor.
        IHandle h = d_selector.selectHandle(
            ctrl, e,ctrl.getView(),ctrl.getInitialSnappedPos());
        props().selectHandle(h);
        return h != null;
    }

    public void mousePressed(CursorTool ctrl, MouseEvent e)
    {
        // Every button is recorded, but only the left button tries to select a handle.
        d_buttonPressed = ctrl.getPressedButton();

        if ( d_modifyEnabled &&
             ctrl.getPressedButton() == MouseEvent.BUTTON1 ) {
            d_selectingHandle = selectHandle(ctrl, e);
            ctrl.repaintSurface();
        }
    }

    public void mouseReleased(CursorTool ctrl, MouseEvent e)
    {
        // The press state is read and cleared first, so every return path below leaves it reset.
        int b = d_buttonPressed;
        d_buttonPressed = 0;

        boolean preSelectingHandle = d_selectingHandle;
        d_selectingHandle = false;

        // Checks run in this order: an active manipulation ends (applied only for the left
        // button), a press that hit a handle selects nothing, a press with no initial snapped
        // position selects nothing, and otherwise objects are selected.
        if (props().isManipStarted()) {
        
            if ( b == MouseEvent.BUTTON1 ) {
                props().finishManip(true);
                ctrl.repaintSurface();
            }
            return;
        }

        // Don't select objects if manipulating a handle.
        if (preSelectingHandle) {
            return;
        }

        if ( ctrl.getInitialSnappedPos() == null ) {
            return;
        }
        
        // Select any objects under the cursor.
        if (ctrl.dragAboveTolerance( MouseEvent.BUTTON1)) {
            d_selector.handleSelectionMultiple(
                ctrl, e, ctrl.getView(),
                ctrl.getInitialSnappedPos(), ctrl.getCurrentSnappedPos());
        } else {
            d_selector.handleSelectionSingle(
                ctrl, e, ctrl.getView(),
                ctrl.getCurrentSnappedPos());
        }
    }

    /**
     * Passes every intersection through; passSearchGeom drops geometry that belongs to the
     * selected handle or to its attached object while a manipulation runs.
     */
    private class HandleFilter implements RayGeomFinder.IIntersectFilter
    {
        public int passIntersection(RayGeomFinder.IntersectInfo isect)
        {
            return PASS_CONT;
        }
        
        public boolean passSearchGeom(SearchGeom g, int subEle)
        {
            // Can't intersect with the currently selected handle while manipulating it.
            return !props().isManipStarted() ||
                (props().getSelectedHandle() != g.getSource() &&
                 props().getSelectedHandle().getAttachedObj() != g.getSource());
        }
    }
}
