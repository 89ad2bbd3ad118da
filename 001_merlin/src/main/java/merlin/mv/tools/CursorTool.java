/*
 * Base mouse-and-keyboard tool for a 3D view that turns pointer positions into snapped world
 * points and mirrors its drawing state to a native peer. Press records the start point (p0) and
 * every move, drag, enter or release records the current point (p1), each passing through
 * createSnappedMousePos and snapPoint. Each change marks the native mirror dirty, refreshes the
 * status line with coordinates in the application's length unit and re-renders the surface. Keys
 * alter state as they arrive: Shift sets a position flag, Space inverts snapping while held, and
 * Escape cancels and reports the tool finished. Subclasses tune behaviour through the protected
 * hooks and the cursor, filter and tolerance helpers.
 */
package merlin.mv.tools;

import java.awt.Component;
import java.awt.Cursor;
import java.awt.Image;
import java.awt.Point;
import java.awt.Toolkit;
import java.awt.event.KeyEvent;
import java.awt.event.MouseEvent;
import java.awt.event.MouseWheelEvent;
import java.text.NumberFormat;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;

import javax.swing.ImageIcon;
import javax.vecmath.Point2d;
import javax.vecmath.Point3d;
import javax.vecmath.Vector3d;

import merlin.MerlinApp;
import merlin.geom.Geometry;
import merlin.geom.RayGeomFinder;
import merlin.geom.RayGeomFinder.IIntersectFilter;
import merlin.geom.RayGeomFinder.IntersectInfo;
import merlin.mv.MerlinColors;

import org.jscience.physics.units.Unit;

import melvotra.gui.colorscheme.ColorMgr;
import melvotra.gui.tool.Tool;
import melvotra.gui.tool.ToolAdapter;
import melvotra.io.nativexfer.INativeStream;
import melvotra.io.nativexfer.INativelyMirrored;
import melvotra.io.nativexfer.NativelyMirroredHelper;
import melvotra.scene3d.nativebuffered.Camera;
import melvotra.scene3d.nativebuffered.RenderComponent;
import melvotra.scene3d.nativebuffered.View;
import melvotra.units.UnitDouble;

/**
 * Mouse-driven tool whose snapped press and current points, flags and colours are written to a
 * native peer through writeNativeData.
 */
public class CursorTool extends ToolAdapter implements Tool, INativelyMirrored {

    /**
     * Pixel-tolerance modes for aboveTolerance: X_OR_Y passes when either axis moved far enough,
     * X_AND_Y only when both did.
     */
    protected static final int TOLMODE_X_OR_Y   = 0 ;
    protected static final int TOLMODE_X_AND_Y  = 1 ;

    /**
     * True from mousePressed until mouseReleased; makeCoordMessage and isDrawable use it.
     */
    private boolean      d_dragging                        ;
    private final Point2d  d_p0SnappedScreen                   ;
    private long         d_p0TimeStamp                     ;
    private Point3d        d_p0SnappedWorld                  ;
    /**
     * Starts empty so p0Snapped is false before the first press.
     */
    private Collection<IntersectInfo> d_p0SnapInfo = Collections.emptyList();

    private final Point2d  d_p1SnappedScreen                   ;
    private long         d_p1TimeStamp                     ;
    private Collection<IntersectInfo> d_p1SnapInfo = Collections.emptyList();
    /**
     * Kept beside the snapped point so the native side gets both the raw and the snapped location.
     */
    private Point3d        d_p1NonSnappedWorld               ; // p1 before snapping applied
    private Point3d        d_p1SnappedWorld                  ;

    private boolean      d_mouseIn                         ;
    private boolean      d_shiftPosition                   ;
    /**
     * True only while Space is held; shouldSnap XORs it with d_snappingEnabled to invert snapping
     * temporarily.
     */
    private boolean      d_snapToToggle                    ;
    private boolean      d_active = false                  ;
    /**
     * Zero means no button is held; mousePressed keeps the first button until mouseReleased resets
     * it.
     */
    private int          d_pressedButton = 0               ;
    private Set<Integer> d_pressedKeys = new HashSet<Integer>(4) ;
    private boolean      d_snappingEnabled = true          ;

    private IIntersectFilter d_snapFilter                       ;
    private Cursor       d_systemCursor                    ;
    private Cursor       d_invisibleCursor                 ;
    private Cursor       d_toolCursor                      ;
    private final IToolController d_mv                    ;
    private View         d_view                            ;
    private boolean      d_pointerVisible = true           ;
    private boolean      d_guidesVisible = true            ;

    private static final int      CURSOR_SIZE = 4          ;
    private static NumberFormat   d_numFormat =
                                  NumberFormat.getNumberInstance();

    /**
     * Amount of slop allowable in any pixel move for it to still be considered
     * to be at the same location.
     */
    protected final double PIXEL_TOL = 2;

    /**
     * Pixel distance around mouse position used when collecting snap points.
     */
    protected final double SNAP_PIXEL_TOL = 10 ;
    /**
     * When true, all three key handlers consume their KeyEvent.
     */
    private boolean d_consumeEvents;

    private NativelyMirroredHelper    d_nativeHelper ;

    /**
     * Override to prevent drawing of guide lines while mouse dragging.
     */
    protected boolean   showDragGuides()                      { return false ; }

    /**
     * Override to prevent scrollwheel from performing zoom about point.
     */
    protected boolean   enableZoomAboutPoint()                { return true ; }

    /**
     * Builds the tool and calls init at once.
     */
    public CursorTool(IToolController mv) {
        this(mv, false);
    }
    /**
     * With deferInit true the caller must call init itself, which lets a subclass finish its own
     * setup before the native peer is told construction is done.
     */
    public CursorTool(IToolController mv, boolean deferInit) {
        // The native peer is created first, so markNativeDirty calls made during construction go
        // to an existing helper.
        d_nativeHelper = new NativelyMirroredHelper(this);
        d_nativeHelper.createPeer();

        // Must be set before getAttachedComponent is used below, because that method reads the
        // render component from d_mv.
        d_mv = mv;
        d_snapFilter = null;

        d_dragging = false;

        d_shiftPosition = false;
        d_snapToToggle = false;

        d_p0SnappedScreen = new Point2d(-1, -1);
        d_p0SnappedWorld = new Point3d();

        d_p1SnappedScreen = new Point2d(-1, -1);

        d_p1SnappedWorld = new Point3d();
        d_p1NonSnappedWorld = new Point3d();

        d_consumeEvents = false;

        Image blankImage = new ImageIcon(ClassLoader.getSystemResource("merlin/icons/blank16.gif")).getImage();
        d_invisibleCursor = Toolkit.getDefaultToolkit().createCustomCursor(blankImage, new Point(0, 0),
            "Blank");
        // The component's cursor at construction time is the one restoreSystemCursor puts back
        // later.
        d_systemCursor = getAttachedComponent().getCursor();
        d_toolCursor = d_systemCursor;

        if (!deferInit) {
            init();
        }
    }

    /**
     * Applies the cursor choice, blanks the status line and signals native construction with this
     * base class.
     */
    protected void init() {
        updateMouseProps();
        updateStatusMessage(" ");
        nativeConstructed(CursorTool.class);
    }

    protected boolean useQuickRepaint() {
        return false;
    }

    public void setConsumeEvents(boolean consume) {
        d_consumeEvents = consume;
    }

    /**
     * Picks the cursor that showToolCursor will install: getCursor when the pointer is visible,
     * otherwise the blank 16-pixel image.
     */
    protected void updateMouseProps() {
        if (d_pointerVisible) {
            setToolCursor(getCursor());
        } else {
            setToolCursor(d_invisibleCursor);
        }
    }

    protected Cursor getCursor() {
        return d_systemCursor;
    }

    /**
     * Reinstalls the cursor at once only while the mouse is over the component; otherwise it takes
     * effect on the next enter.
     */
    public void setPointerVisible(boolean flag) {
        d_pointerVisible = flag;
        updateMouseProps();
        if (d_mouseIn) {
            showToolCursor();
        }
    }

    public boolean isPointerVisible() {
        return d_pointerVisible;
    }

    public void setGuidesVisible(boolean flag) {
        d_guidesVisible = flag;
        markNativeDirty();
    }

    public boolean areGuidesVisible() {
        return d_guidesVisible;
    }

    public void setView(View view) {
        d_view = view;
    }

    public View getView() {
        return d_view;
    }

    public Component getAttachedComponent() {
        return d_mv.getRenderComp();
    }

    public ColorMgr getColors() {
        return d_mv.getColors();
    }

    protected void setToolCursor(Cursor cursor) {
        d_toolCursor = cursor;
    }

    protected Cursor getToolCursor() {
        return d_toolCursor;
    }

    /**
     * Depth test against the render buffer: the point is visible when its screen depth is within
     * 1e-4 of the stored depth at that pixel or nearer. For example a projected z of 0.30 against
     * a stored 0.42 is visible, and 0.50 against 0.42 is hidden. Other component types always
     * count as visible.
     */
    protected boolean isPointVisible(Point3d wpt) {
        if (getAttachedComponent() instanceof RenderComponent) {
            RenderComponent renderComp =
                    (RenderComponent) getAttachedComponent();

            Point3d pt = getView().worldToScreen(wpt);
            int x = (int) pt.x;
            int y = (int) pt.y;
            float realZ = renderComp.getZValue(x, y);

            return Math.abs(pt.z - realZ) < 1e-4 || pt.z < realZ;
        } else {
            return true;
        }
    }

    /**
     * Writes the ray's start as the world point at screen depth 0 under the same pixel as wpt, and
     * its direction as the camera's normalized view vector toward wpt.
     */
    protected void getPickRay(Point3d wpt, Point3d begin, Vector3d dir) {
        Camera cam = getView().getCamera();

        begin.set(cam.worldToScreen(wpt));
        begin.z = 0;
        begin.set(cam.screenToWorld(begin));

        dir.set(cam.getViewVector(wpt));
        dir.normalize();
    }

    public Ray getPickRay(Point3d wpt) {
        Ray ray = new Ray();
        getPickRay(wpt, ray.begin, ray.dir);
        return ray;
    }

    protected Ray getPickRay() {
        return getPickRay(getP1());
    }

    /**
     * Converts a length from Geometry.LENGTH_UNIT into the application's current length unit and
     * appends the unit name.
     */
    protected String toString(double pt) {
        Unit lenUnit = MerlinApp.getApp().getUnitSystem().getLength();
        double val = UnitDouble.convert(pt, Geometry.LENGTH_UNIT, lenUnit);
        return d_numFormat.format(val) + " " + lenUnit;
    }

    protected String toString(Point3d pt) {
        return pointToString(pt, "(", ", ", ")");
    }

    /**
     * Each coordinate is converted on its own, and the unit name is appended once after endSep.
     */
    protected String pointToString(Point3d pt, String startSep, String pointSep,
            String endSep) {
        Unit lenUnit = MerlinApp.getApp().getUnitSystem().getLength();
        double x = UnitDouble.convert(pt.x, Geometry.LENGTH_UNIT, lenUnit);
        double y = UnitDouble.convert(pt.y, Geometry.LENGTH_UNIT, lenUnit);
        double z = UnitDouble.convert(pt.z, Geometry.LENGTH_UNIT, lenUnit);

        return startSep + d_numFormat.format(x) + pointSep
                        + d_numFormat.format(y) + pointSep
                        + d_numFormat.format(z) + endSep + " " + lenUnit;
    }

    public int getPressedButton() {
        return d_pressedButton;
    }

    // Writes the result of snapping the mouse position into the given outputs:
    // snappedWorldPt = the snapped location
    // nonSnappedWorldPt = the unsnapped location
    // snappedScreenPt = the snapped location in screen coords
    private Collection<IntersectInfo> createSnappedMousePos(MouseEvent mouseevent, Point3d snappedWorldPt, Point3d nonSnappedWorldPt, Point2d snappedScreenPt) {
        // Works in view-screen coordinates; the unsnapped world point is the view's inverse
        // projection at depth 0.
        Point2d spt = d_view.windowScreenToViewScreen(mouseevent.getPoint());
        nonSnappedWorldPt.set(d_view.screenToWorld(new Point3d(spt.x, spt.y, 0)));
        SnapResult snapInfo = snapPoint(spt);
        // Prefers the filtered search results and falls back to the unfiltered snap hits; only the
        // first element is used as the snapped location.
        Collection<IntersectInfo> intersects = !snapInfo.searchedInfos.isEmpty() ? snapInfo.searchedInfos : snapInfo.snappedInfos;
        for (Iterator<IntersectInfo> iterator = intersects.iterator(); iterator.hasNext();) {
            IntersectInfo isect = iterator.next();
            snappedWorldPt.set(isect.isectPoint);
            break;
        }

        // With no hits at all, the snapped point is the same as the raw point.
        if (intersects.isEmpty()) {
            snappedWorldPt.set(nonSnappedWorldPt);
        }
        Point3d tmp = d_view.worldToScreen(snappedWorldPt);
        snappedScreenPt.set(tmp.x, tmp.y);

        // Only the filtered results are returned, so p0Snapped and p1Snapped are true only when
        // searchedInfos is non-empty. Without a filter, snapPoint makes the two collections the
        // same.
        return snapInfo.searchedInfos;
    }

    public void mousePressed(MouseEvent mouseevent) {
        d_dragging = true;

        // Holding a second button during a drag does not replace the first recorded button.
        if (d_pressedButton == 0) {
            d_pressedButton = mouseevent.getButton();
        }

        // The timestamp is compared with p1's in dragAboveTolerance.
        d_p0TimeStamp = System.currentTimeMillis();
        // The unsnapped start point is thrown away, since only the snapped p0 is kept.
        d_p0SnapInfo = createSnappedMousePos(mouseevent, d_p0SnappedWorld, new Point3d(), d_p0SnappedScreen);
        markNativeDirty();
    }

    public boolean isActive() {
        return d_active;
    }

    /**
     * Installs the tool cursor and, if the mouse is already over the component, sends a synthetic
     * enter and move so p1 and the status line reflect the pointer at once. The active flag is set
     * only after that.
     */
    public void activate() {
        showToolCursor();
        Point pt = getAttachedComponent().getMousePosition();
        MouseEvent event;
        if (pt != null) {
            event = new MouseEvent(getAttachedComponent(),
                0, 0, 0, pt.x, pt.y,
                0, false);
            mouseEntered(event);
            mouseMoved(event);
        }
        d_active = true;
    }

    /**
     * Sends a synthetic exit only when the pointer is over the component, then always restores the
     * original cursor.
     */
    public void deactivate() {
        Point pt = getAttachedComponent().getMousePosition();
        if (pt != null) {
            MouseEvent event = new MouseEvent(getAttachedComponent(),
                    0, 0, 0,
                    pt.x, pt.y, 0, false);
            mouseExited(event);
        }
        restoreSystemCursor();
        d_active = false;
    }

    @Override
    public void cancel() {
    }

    /**
     * Reports a normal finish (false) to the controller, unlike the Escape path, which passes
     * true.
     */
    protected void finish() {
        d_mv.toolFinished(this, false);
        repaintSurface();
    }

    public void pauseRepaint() {
        d_view.getSurface().pauseRender();
    }

    public void resumeRepaint() {
        d_view.getSurface().resumeRender();
    }

    public void resumeRepaint(boolean queue) {
        d_view.getSurface().resumeRender(queue);
    }

    /**
     * The quick-repaint colour restore runs only when a subclass turns on useQuickRepaint and the
     * controller has that layer. Rendering is skipped until a view is set.
     */
    public void repaintSurface() {
        if (useQuickRepaint() && d_mv.getQSRLayer() != null) {
            d_mv.getQSRLayer().scheduleColorRestore();
        }
        if (d_view != null) {
            d_view.getSurface().render();
        }
    }

    @Override
    public void mouseReleased(MouseEvent mouseevent) {
        // Button and drag state are cleared before the final p1 update, so the status line goes
        // back to a single coordinate.
        d_dragging = false;
        d_pressedButton = 0;
        updateCurrentEvent(mouseevent);
        updateStatusMessage();
        markNativeDirty();
        repaintSurface();
    }

    @Override
    public final void mouseClicked(MouseEvent mouseevent) {
    }

    public void mouseDragged(MouseEvent mouseevent) {
        updateCurrentEvent(mouseevent);
        updateStatusMessage();
        repaintSurface();
    }

    /**
     * Pixel distance test only, with no time threshold; see dragAboveTolerance.
     */
    protected boolean wasDragged(int tolMode) {
        return aboveTolerance(tolMode, getP0(), getP1());
    }

    public void mouseMoved(MouseEvent mouseevent) {
        updateCurrentEvent(mouseevent);
        updateStatusMessage();
        repaintSurface();
    }

    @Override
    public void mouseWheelMoved(MouseWheelEvent mouseevent) {
        d_view.getCamera();

        // Zoom step scales with wheel clicks relative to surface width. For example one click away
        // on a 200-pixel surface gives scaleFactor 0.5 and quot 1/√2 ≈ 0.707, and one click toward
        // gives ≈ 1.414.
        double scaleFactor = 100 * mouseevent.getWheelRotation()
                / (double) d_view.getSurface().getWidth();
        double quot = 1 / Math.pow(2, scaleFactor);
        if (enableZoomAboutPoint()) {
            Point2d spt = d_view.windowScreenToViewScreen(mouseevent.getPoint());
            getView().zoomAboutPoint(quot, spt);
        } else {
            getView().zoom(quot);
        }
        repaintSurface();
    }

    /**
     * Refreshes p1 (snapped, unsnapped and screen) and its snap hits from the event, and stamps
     * the time used by dragAboveTolerance.
     */
    protected void updateCurrentEvent(MouseEvent mouseevent) {
        d_p1TimeStamp = System.currentTimeMillis();
        d_p1SnapInfo = createSnappedMousePos(mouseevent, d_p1SnappedWorld, d_p1NonSnappedWorld, d_p1SnappedScreen);
        markNativeDirty();
    }

    /**
     * The controller may have no status message target, and then nothing is shown.
     */
    protected void updateStatusMessage() {
        if (d_mv.getStatusMessage() != null) {
            d_mv.getStatusMessage().setMessage(getStatusMessage());
        }
    }

    protected void updateStatusMessage(String msg) {
        if (d_mv.getStatusMessage() != null) {
            d_mv.getStatusMessage().setMessage(msg);
        }
    }

    /**
     * Per-axis absolute extent of the box spanned by the two points.
     */
    protected Point3d getDim(Point3d p0, Point3d p1) {
        return new Point3d(Math.abs(p1.x - p0.x), Math.abs(p1.y - p0.y),
                Math.abs(p1.z - p0.z));
    }

    /**
     * Gives one point while idle, and while dragging "p0 to p1 Dim=[dx x dy x dz]", each part with
     * its unit.
     */
    protected String makeCoordMessage(Point3d p0, Point3d p1) {
        String coord = toString(p1);
        if (d_dragging) {
            coord = toString(p0) + " to " + coord + " Dim="
                    + pointToString(getDim(p0, p1), "[", "x", "]");
        }
        return coord;
    }

    protected String getStatusMessage() {
        return makeCoordMessage(d_p0SnappedWorld, d_p1SnappedWorld);
    }

    public void mouseEntered(MouseEvent mouseevent) {
        d_mouseIn = true;
        updateCurrentEvent(mouseevent);
        showToolCursor();
        markNativeDirty();
        repaintSurface();
    }

    public void mouseExited(MouseEvent mouseevent) {
        d_mouseIn = false;
        updateStatusMessage(" ");
        showToolCursor();
        markNativeDirty();
        repaintSurface();
    }

    /**
     * A drag counts only after more than 200 ms between press and the latest update and enough
     * pixel movement, so a quick click with slight jitter is not taken as a drag.
     */
    protected boolean dragAboveTolerance(int tolMode) {
        return d_p1TimeStamp - d_p0TimeStamp > 200 &&
               aboveTolerance(tolMode, getP0(), getP1());
    }

    /**
     * The comparison is made on the stored snapped screen positions of p0 and p1, through the
     * Point2d overload.
     */
    protected boolean aboveTolerance(int tolMode, Point3d p0, Point3d p1) {
        d_view.worldToScreen(p0);
        d_view.worldToScreen(p1);
        return aboveTolerance(tolMode, d_p0SnappedScreen, d_p1SnappedScreen);
    }

    /**
     * Example with PIXEL_TOL 2: dx 3 and dy 1 pass X_OR_Y but fail X_AND_Y. Any other mode value
     * returns true.
     */
    protected boolean aboveTolerance(int tolMode, Point2d p0, Point2d p1) {
        double dx = Math.abs(p0.x - p1.x);
        double dy = Math.abs(p0.y - p1.y);
        if (tolMode == TOLMODE_X_AND_Y) {
            return (dx >= PIXEL_TOL && dy >= PIXEL_TOL);
        } else if (tolMode == TOLMODE_X_OR_Y) {
            return dx >= PIXEL_TOL || dy >= PIXEL_TOL;
        }
        return true;
    }

    /**
     * Moves only the screen-space current point, leaving the world points unchanged.
     */
    public void setCursorPos(double x, double y) {
        d_p1SnappedScreen.set(x, y);
        markNativeDirty();
    }

    public GeomSnapper getSnapper() {
        return d_mv.getSnapper();
    }

    public IToolController getModelView() {
        return d_mv;
    }

    /**
     * With snapping on, it gathers hits within 10 pixels of the pointer. With a filter, it takes
     * the first hit's screen position and re-searches with the filter at 0.5 pixels, keeping only
     * filtered geometry that coincides with that snap point. With snapping off, a filter still
     * runs a 10-pixel filtered search.
     */
    protected SnapResult snapPoint(Point2d pt) {
        SnapResult res = new SnapResult();
        IIntersectFilter filter = getSnapFilter();
        System.nanoTime();
        if (canSnap()) {
            res.snappedInfos = getSnapper().getSnapPoints(pt, SNAP_PIXEL_TOL, RayGeomFinder.SEARCHMODE_SNAP);
            // An empty result is replaced by the shared empty list, and searchedInfos stays empty.
            if (res.snappedInfos.isEmpty()) {
                res.snappedInfos = Collections.emptyList();
            } else if(filter != null) {
                Collection<IntersectInfo> firsts = res.snappedInfos;
                IntersectInfo first = firsts.iterator().next();
                Point3d scrPos = getView().worldToScreen(first.isectPoint);
                Point2d scrPos2D = new Point2d(scrPos.x, scrPos.y);
                res.searchedInfos = getSnapper().getSnapPoints(scrPos2D, SNAP_PIXEL_TOL/20.0, RayGeomFinder.SEARCHMODE_SNAP, filter);
            } else {
                res.searchedInfos = res.snappedInfos;
            }
        } else {
            if (filter != null) {
                res.searchedInfos = getSnapper().getSnapPoints(pt, SNAP_PIXEL_TOL,
                                      RayGeomFinder.SEARCHMODE_SNAP, filter);
            }
        }
        System.nanoTime();
        return res;
    }

    protected boolean canSnap() {
        return shouldSnap() && getSnapper() != null;
    }

    protected IIntersectFilter getSnapFilter() {
        return d_snapFilter;
    }

    protected void setSnapFilter(IIntersectFilter snapFilter) {
        d_snapFilter = snapFilter;
    }

    /**
     * Converts the 10-pixel snap radius into a world-space length at the current view scale.
     */
    public double getTolWorld() {
        return d_view.screenToWorld(SNAP_PIXEL_TOL);
    }

    /**
     * Returns the live field, not a copy; callers that mutate it change the tool's state.
     */
    public Point2d getInitialSnappedPos() {
        return d_p0SnappedScreen;
    }

    public Point2d getCurrentSnappedPos() {
        return d_p1SnappedScreen;
    }

    public Point3d getP0() {
        return d_p0SnappedWorld;
    }

    public boolean p0Snapped() {
        return !d_p0SnapInfo.isEmpty();
    }

    public Collection<IntersectInfo> getP0SnapInfo() {
        return d_p0SnapInfo;
    }

    public Point3d getP1() {
        return d_p1SnappedWorld;
    }

    public Point3d getP1Unsnapped() {
        return d_p1NonSnappedWorld;
    }

    public boolean p1Snapped() {
        return !d_p1SnapInfo.isEmpty();
    }

    public Collection<IntersectInfo> getP1SnapInfo() {
        return d_p1SnapInfo;
    }

    public boolean isDragging() {
        return d_dragging;
    }

    public boolean isKeyPressed(int keyCode) {
        return d_pressedKeys.contains(keyCode);
    }

    protected void setShiftPosition(boolean flag) {
        d_shiftPosition = flag;
    }

    /**
     * The switch runs before the key is recorded, so isKeyPressed does not yet report this key
     * inside setShiftPosition or cancel.
     */
    @Override
    public void keyPressed(KeyEvent keyevent) {
        if (d_consumeEvents) {
            keyevent.consume();
        }
        switch (keyevent.getKeyCode()) {
            case KeyEvent.VK_SHIFT:
                setShiftPosition(true);
                break;

            // cancel is called first so subclasses can undo their work before the controller is
            // told the tool was cancelled (true).
            case KeyEvent.VK_ESCAPE:
                cancel();
                d_mv.toolFinished(this, true);
                break;

            // Holding Space inverts snapping until release; key repeat only sets the flag again.
            case KeyEvent.VK_SPACE:
                d_snapToToggle = true;
                repaintSurface();
                break;
        }
        d_pressedKeys.add(keyevent.getKeyCode());
        updateStatusMessage();
    }

    @Override
    public void keyTyped(KeyEvent keyevent) {
        if (d_consumeEvents) {
            keyevent.consume();
        }
    }

    @Override
    public void keyReleased(KeyEvent keyevent) {
        if (d_consumeEvents) {
            keyevent.consume();
        }
        if (keyevent.getKeyCode() == KeyEvent.VK_SHIFT) {
            setShiftPosition(false);
            repaintSurface();
        } else if (keyevent.getKeyCode() == KeyEvent.VK_SPACE) {
            d_snapToToggle = false;
            repaintSurface();
        }

        // Removal happens after the handler work, matching the order in keyPressed.
        d_pressedKeys.remove(keyevent.getKeyCode());
        updateStatusMessage();
    }

    public boolean isSnappingEnabled() {
        return d_snappingEnabled;
    }

    public void setSnappingEnabled(boolean flag) {
        d_snappingEnabled = flag;
    }

    /**
     * XOR: enabled and Space held gives no snapping; disabled and Space held gives snapping.
     */
    public boolean shouldSnap() { return isSnappingEnabled() ^ d_snapToToggle; }

    public boolean isShiftPosition() {
        return d_shiftPosition;
    }

    public boolean isMouseIn() {
        return d_mouseIn;
    }

    protected void showToolCursor() {
        getAttachedComponent().setCursor(d_toolCursor);
    }

    protected void restoreSystemCursor() {
        getAttachedComponent().setCursor(d_systemCursor);
    }

    /**
     * For simple drawing in native code. Certain tools require more control at native level.
     * @return true if guiding geometry should be drawn in view
     */
    protected boolean isDrawable()                  {
        // Guides are drawn while dragging or while the pointer is over the component.
        return (d_p1SnappedScreen != null) && (d_dragging || d_mouseIn) ;
    }

    private void write(INativeStream out, Point2d point) {
        out.writeDoubles(new double[] { point.x, point.y });
    }

    private void write(INativeStream out, Point3d point) {
        out.writeDoubles(new double[] { point.x, point.y, point.z });
    }

    /**
     * Writes, in order, the drawable flag, p0 screen (2 doubles), p1 screen (2), p1 unsnapped
     * world (3), p1 snapped world (3), three RGBA colours (4 floats each) for guides, tool and
     * snap point, then the guide, drag-guide and dragging flags. Any change to this order or these
     * sizes changes the layout the reader receives.
     */
    public void writeNativeData(final INativeStream out) {
        out.writeBoolean(isDrawable());
        write(out, getInitialSnappedPos());
        write(out, getCurrentSnappedPos());
        write(out, getP1Unsnapped());
        write(out, getP1());

        out.writeFloats(getColors().getColor(MerlinColors.TOOL_GUIDES_COLOR).getComponents(new float[4]));
        out.writeFloats(getColors().getColor(MerlinColors.TOOL_COLOR).getComponents(new float[4]));
        out.writeFloats(getColors().getColor(MerlinColors.SNAP_POINT_COLOR).getComponents(new float[4]));
        out.writeBooleans(new boolean[] { areGuidesVisible(), showDragGuides(), isDragging()});
    }

    /**
     * Always the base class, whatever the subclass, so the peer resolves to CursorTool's native
     * counterpart.
     */
    public Class resolveNativeClass() {
        return merlin.mv.tools.CursorTool.class;
    }

    public void markNativeClean() {
        d_nativeHelper.markNativeClean() ;
    }

    public void markNativeDirty() {
        d_nativeHelper.markNativeDirty() ;
    }

    protected void nativeConstructed(Class cls) {
        d_nativeHelper.nativeConstructed(cls) ;
    }

    public Integer getKey() {
        return d_nativeHelper.getKey() ;
    }

    /**
     * Results of one snapPoint call: unfiltered hits near the pointer, and hits from the filtered
     * search. Both default to empty, never null.
     */
    private static class SnapResult {
        private Collection<IntersectInfo> snappedInfos = Collections.emptyList();
        private Collection<IntersectInfo> searchedInfos = Collections.emptyList();
    }

    protected static class Ray {

        public final Point3d  begin   ;
        public final Vector3d dir     ;

        public Ray() {
            begin = new Point3d();
            dir = new Vector3d();
        }

        /**
         * Keeps the given objects themselves, so later changes to them show through the ray.
         */
        public Ray(Point3d begin, Vector3d dir) {
            this.begin = begin ;
            this.dir = dir;
        }
    }
}
