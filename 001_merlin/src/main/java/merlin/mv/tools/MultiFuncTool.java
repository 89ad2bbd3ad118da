/*
 * Routes mouse and key events to one of several pluggable IToolFunction objects, chosen by event
 * kind (move, press-drag gesture, click) and by modifier (none, Alt, Shift; Shift wins when both
 * are down). A press selects the gesture function, which then receives the drag and release
 * events. A release that stayed within drag tolerance is also replayed as a press and release to
 * the click function. After that, the move function for the current modifiers takes over. Pressing
 * or releasing a modifier mid-interaction switches functions on the fly by synthesizing events at
 * the current snapped position, and unmapped codes resolve to a no-op default function.
 */
package merlin.mv.tools;

import java.awt.Cursor;
import java.awt.event.InputEvent;
import java.awt.event.KeyEvent;
import java.awt.event.MouseEvent;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import javax.vecmath.Point2d;

import merlin.geom.RayGeomFinder;

public class MultiFuncTool extends CursorTool
{
    // use 9 different events to control state transitions: normal,
    // alt-pressed and shift-pressed states for:
    // * mouse move
    // * mouse drag
    // * mouse click events
    public static final int NULL_EVENT_MOVE = 0;
    public static final int NULL_EVENT_GESTURE = 1; // click+drag
    public static final int NULL_EVENT_CLICK = 2; // just click
    public static final int ALT_EVENT_MOVE = 3;
    public static final int ALT_EVENT_GESTURE = 4;
    public static final int ALT_EVENT_CLICK = 5;
    public static final int SHIFT_EVENT_MOVE = 6;
    public static final int SHIFT_EVENT_GESTURE = 7;
    public static final int SHIFT_EVENT_CLICK = 8;

    private final IToolFunction d_defaultTool;
    /**
     * Several codes may map to the same function. get returns null for an unmapped code, and
     * setCurrentTool turns that null into the default function.
     */
    private final Map<Integer, IToolFunction> d_eventToolMap = new HashMap<>();
    /**
     * Non-null after construction; getCursor, showDragGuides, isSnappingEnabled and getSnapFilter
     * dereference it without a check.
     */
    private IToolFunction d_currentTool;
    private static final Cursor s_defaultCursor = new Cursor(Cursor.DEFAULT_CURSOR);

    public MultiFuncTool(IToolController ctrl) {
        super(ctrl, true);

        // create default tool
        d_defaultTool = new DefaultTool();
        // Installed before super.init(), so d_currentTool is set from then on.
        setCurrentTool(d_defaultTool);
        super.init();
    }

    @Override
    public void cancel() {
        // iterate through our function tools and cancel each one once
        ArrayList<IToolFunction> fns = new ArrayList<IToolFunction>();
        // Functions that are shared by several codes are cancelled only once.
        for (IToolFunction fn : d_eventToolMap.values()) {
            if (!fns.contains(fn)) {
                fn.cancel(this);
                fns.add(fn);
            }
        }
    }

    @Override
    public void activate() {
        super.activate();
        // With no modifiers this selects the NULL_EVENT_MOVE function, or the default one if that
        // code is unmapped.
        setToMove(0);
    }

    /**
     * Replaces any earlier function for the code. Because null maps the code to the default
     * function, later lookups of this code never return null.
     */
    public void setEventTool(int eventCode, IToolFunction fn) {
        if (fn == null) {
            fn = d_defaultTool; // prevent error by allowing null to imply
                                // default fn
        }
        d_eventToolMap.put(eventCode, fn);
    }

    /**
     * Example: setToolEvents(fn, ALT_EVENT_GESTURE, ALT_EVENT_CLICK) makes fn handle both Alt
     * drags and Alt clicks.
     */
    public void setToolEvents(IToolFunction fn, int... eventCodes) {
        for (int code : eventCodes) {
            setEventTool(code, fn);
        }
    }

    @Override
    public boolean showDragGuides() {
        return d_currentTool.showDragGuides(this);
    }

    @Override
    protected boolean isDrawable() {
        // Drawing needs the approval of both the superclass and the current function.
        if (!super.isDrawable()) {
            return false;
        }
        IToolFunction currentTool = d_currentTool;
        if (currentTool != null) {
            return currentTool.isDrawable(this);
        }
        return false;
    }

    @Override
    protected Cursor getCursor() {
        // if cursor is null, fall back to the superclass cursor
        Cursor c = d_currentTool.getCursor(this);
        // Unlike updateCursor, which falls back to s_defaultCursor instead.
        if (c == null) return super.getCursor();
        return c;
    }

    @Override
    public boolean isSnappingEnabled() {
        // Snapping follows the current function alone, without consulting the superclass setting.
        return d_currentTool.isSnappingEnabled();
    }

    private boolean shiftPressed(int modifiers) {
        return (modifiers & InputEvent.SHIFT_DOWN_MASK) == InputEvent.SHIFT_DOWN_MASK;
    }

    private boolean altPressed(int modifiers) {
        return (modifiers & InputEvent.ALT_DOWN_MASK) == InputEvent.ALT_DOWN_MASK;
    }

    private void setToMove(int mods) {
        IToolFunction fn = null;
        // Shift is tested before Alt, so Shift+Alt picks the Shift function; every lookup in this
        // class uses the same order.
        if (shiftPressed(mods)) {
            fn = d_eventToolMap.get(MultiFuncTool.SHIFT_EVENT_MOVE);
        } else if (altPressed(mods)) {
            fn = d_eventToolMap.get(MultiFuncTool.ALT_EVENT_MOVE);
        } else {
            fn = d_eventToolMap.get(MultiFuncTool.NULL_EVENT_MOVE);
        }
        setCurrentTool(fn);
    }

    private MouseEvent newMouseEvent(KeyEvent e, int id) {
        // The synthetic event sits at the current snapped position converted to window
        // coordinates, with the key event's modifiers, a click count of 1 and the pressed button.
        Point2d winPos = getView().viewScreenToWindowScreen(getCurrentSnappedPos());
        return new MouseEvent(e.getComponent(), id, e.getWhen(), e.getModifiersEx(),
            (int) winPos.x, (int) winPos.y, 1, false, getPressedButton());
    }

    private void updateKeyEvent(KeyEvent e) {
        if (isDragging()) // if dragging, we want to simulate a button release
                          // and click
        {
            // first: update to detect transitions
            IToolFunction fn = null;
            if (shiftPressed(e.getModifiersEx())) {
                fn = d_eventToolMap.get(MultiFuncTool.SHIFT_EVENT_GESTURE);
            } else if (altPressed(e.getModifiersEx())) {
                fn = d_eventToolMap.get(MultiFuncTool.ALT_EVENT_GESTURE);
            } else {
                fn = d_eventToolMap.get(MultiFuncTool.NULL_EVENT_GESTURE);
            }
            if (fn == d_currentTool) {
                // no transition!
                return;
            }

            // release, then transition and click (with mouse at same point)
            MouseEvent me = newMouseEvent(e, MouseEvent.MOUSE_RELEASED);
            // The old gesture function gets a release and the new one a press at the same point,
            // so a drag that gains or loses a modifier continues under the matching gesture
            // function.
            d_currentTool.mouseReleased(this, me);
            setCurrentTool(fn);

            me = newMouseEvent(e, MouseEvent.MOUSE_PRESSED);
            d_currentTool.mousePressed(this, me);
        } else // assume moving, but not dragging
        {
            // first: update to detect transitions
            IToolFunction fn = null;
            if (shiftPressed(e.getModifiersEx())) {
                fn = d_eventToolMap.get(MultiFuncTool.SHIFT_EVENT_MOVE);
            } else if (altPressed(e.getModifiersEx())) {
                fn = d_eventToolMap.get(MultiFuncTool.ALT_EVENT_MOVE);
            } else {
                fn = d_eventToolMap.get(MultiFuncTool.NULL_EVENT_MOVE);
            }
            if (fn == d_currentTool) {
                // no transition!
                return;
            }
            // The new move function gets a synthetic move at the current position right away,
            // rather than waiting for the mouse to move.
            setCurrentTool(fn);
            MouseEvent me = newMouseEvent(e, MouseEvent.MOUSE_MOVED);
            d_currentTool.mouseMoved(this, me);

        }
    }

    /**
     * Note: once the mouse event passes through the superclass there is no need
     * to make analogous (superclass has guaranteed absorbed logic). However in
     * case we need to change behavior we can always override in the future.
     */
    @Override
    public void keyPressed(KeyEvent e) {
        pauseRepaint();
        super.keyPressed(e);
        // Runs on both press and release, so a modifier going either down or up can switch
        // functions.
        updateKeyEvent(e);
        resumeRepaint();
    }

    @Override
    public void keyReleased(KeyEvent e) {
        pauseRepaint();
        super.keyReleased(e);
        updateKeyEvent(e);
        resumeRepaint();
    }

    @Override
    public void mousePressed(MouseEvent e) {
        pauseRepaint();
        IToolFunction fn = null;
        if (shiftPressed(e.getModifiersEx())) {
            fn = d_eventToolMap.get(MultiFuncTool.SHIFT_EVENT_GESTURE);
        } else if (altPressed(e.getModifiersEx())) {
            fn = d_eventToolMap.get(MultiFuncTool.ALT_EVENT_GESTURE);
        } else {
            fn = d_eventToolMap.get(MultiFuncTool.NULL_EVENT_GESTURE);
        }
        // The gesture function is chosen from the modifiers at press time. It keeps receiving drag
        // and release events until mouseReleased switches back.
        setCurrentTool(fn);
        super.mousePressed(e);
        d_currentTool.mousePressed(this, e);
        resumeRepaint();
    }

    @Override
    public void mouseMoved(MouseEvent e) {
        pauseRepaint();
        super.mouseMoved(e);
        d_currentTool.mouseMoved(this, e);
        updateCursor();
        resumeRepaint();

    }

    @Override
    public void mouseDragged(MouseEvent e) {
        pauseRepaint();
        super.mouseDragged(e);
        d_currentTool.mouseDragged(this, e);
        updateCursor();
        resumeRepaint();
    }

    @Override
    public void mouseReleased(MouseEvent e) {
        pauseRepaint();
        super.mouseReleased(e);
        // The gesture function always receives the release, even when the event is afterwards also
        // treated as a click.
        d_currentTool.mouseReleased(this, e);
        if (!dragAboveTolerance(TOLMODE_X_OR_Y)) // no drag, check if click
        {
            IToolFunction fn, oldFn;
            oldFn = d_currentTool;
            if (shiftPressed(e.getModifiersEx())) {
                fn = d_eventToolMap.get(MultiFuncTool.SHIFT_EVENT_CLICK);
            } else if (altPressed(e.getModifiersEx())) {
                fn = d_eventToolMap.get(MultiFuncTool.ALT_EVENT_CLICK);
            } else {
                fn = d_eventToolMap.get(MultiFuncTool.NULL_EVENT_CLICK);
            }

            // need to pass event!
            if (fn != null) {
                // The cursor is left alone for the short-lived click function, because oldFn is
                // restored right after.
                setCurrentTool(fn, false); // don't want to update Cursor
                fn.mousePressed(this, e);
                // The superclass receives this release a second time, between the click function's
                // press and its release.
                super.mouseReleased(e);
                fn.mouseReleased(this, e);

                // reset function
                setCurrentTool(oldFn);
            }

        }
        // reset tool cursor (prevent it from being stuck in rotate mode)
        setToMove(e.getModifiersEx());
        updateCursor();
        resumeRepaint();
    }

    public void setCurrentTool(IToolFunction fn) {
        setCurrentTool(fn, true);
    }

    public void setCurrentTool(IToolFunction fn, boolean updateCursor) {
        // Switching to the function already current is a no-op, with no repaint. Null is replaced
        // only after this check, so passing null while the default is current still repaints.
        if (fn == d_currentTool) {
            return;
        }

        if (fn == null) {
            fn = d_defaultTool;
        }

        d_currentTool = fn;
        if (updateCursor) {
            updateCursor();

        }
        // isDrawable and getSnapFilter depend on the current function, so the surface is marked
        // dirty and repainted after every switch.
        markNativeDirty();
        repaintSurface();
    }

    private void updateCursor() {
        Cursor c = d_currentTool.getCursor(this);
        // A null cursor from the function means the default arrow cursor.
        if (c == null) c = s_defaultCursor;
        setToolCursor(c);
        showToolCursor();
    }

    @Override
    protected RayGeomFinder.IIntersectFilter getSnapFilter() {
        // Snap filtering is delegated to the current function and changes with each switch.
        return d_currentTool.getSnapFilter(this);
    }

    /**
     * Fallback function: it ignores all mouse events, supplies no cursor, draws nothing, disables
     * snapping and shows no drag guides.
     */
    private static class DefaultTool extends AToolFunction {

        public DefaultTool() {
        }

        @Override
        public void mouseDragged(CursorTool tool, MouseEvent e) {
        }

        @Override
        public void mouseMoved(CursorTool tool, MouseEvent e) {
        }

        @Override
        public void mousePressed(CursorTool tool, MouseEvent e) {
        }

        @Override
        public void mouseReleased(CursorTool tool, MouseEvent e) {
        }

        @Override
        public Cursor getCursor(CursorTool tool) {
            return null;
        }

        public boolean areGuidesVisible(CursorTool tool) {
            return false;
        }

        @Override
        public boolean isDrawable(CursorTool tool) {
            return false;
        }

        @Override
        public boolean isSnappingEnabled() {
            return false;
        }

        @Override
        public boolean showDragGuides(CursorTool tool) {
            return false;
        }

    }

}
