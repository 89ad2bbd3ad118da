package inferno.vis.tools;

import java.awt.Component;
import java.awt.Cursor;
import java.awt.Image;
import java.awt.Point;
import java.awt.Toolkit;
import java.awt.event.KeyEvent;
import java.awt.event.MouseEvent;
import java.awt.event.MouseWheelEvent;
import java.text.NumberFormat;

import javax.swing.ImageIcon;
import javax.vecmath.Point2d;
import javax.vecmath.Point3d;
import javax.vecmath.Vector3d;

import org.jscience.physics.units.SI;

import melvotra.gui.colorscheme.ColorMgr;
import melvotra.gui.tool.Tool;
import melvotra.gui.tool.ToolAdapter;
import melvotra.io.nativexfer.INativeStream;
import melvotra.io.nativexfer.INativelyMirrored;
import melvotra.scene3d.nativebuffered.RenderComponent;
import melvotra.scene3d.nativebuffered.View;

/**
 * Handles collecting points in a view window using the mouse. The user can toggle the snapping state via the SPACE key.
 */
public abstract class CursorTool extends ToolAdapter implements Tool, INativelyMirrored {

  /**
   * Tolerance modes for aboveTolerance. X_OR_Y counts movement on either axis, and X_AND_Y needs
   * movement on both. Any other value always counts as above tolerance.
   */
  protected static final int TOLMODE_X_OR_Y = 0, TOLMODE_X_AND_Y = 1;
  
  /** is the user dragging mouse */
  private boolean d_dragging;

  /** initial snapped screen position of the drag */
  private final Point2d d_p0SnappedScreen;

  /** the time stamp (in system time) of the initial press */
  private long d_p0TimeStamp;

  /** the initial snapped position of the drag, as specified in world coordinates */
  private Point3d d_p0SnappedWorld;

  /** current snapped screen position of the mouse */
  private final Point2d d_p1SnappedScreen;

  /** current snapped position of the mouse, as specified in world coordinates */
  private Point3d d_p1SnappedWorld;

  /** current non-snapped position of the mouse, as specified in world coordinates */
  private Point3d d_p1NonSnappedWorld;

  /** the time stamp (in system time) of the latest mouse event */
  private long d_p1TimeStamp;

  /** is the mouse pointer inside the attached component */
  private boolean d_mouseIn;

  /** is this currently active? */
  private boolean d_active = false;

  /** what mouse button was used to start this operation? */
  private int d_pressedButton = 0;

  /** - true by default, indicates whether or not the user wants the mouse to be snapped */
  private boolean d_snappingEnabled = true;

  /** is the user holding the shift key down? */
  private boolean d_shiftPosition;

  /** is the user toggling snapping mode from the default state? */
  private boolean d_snapToToggle;

  /** control of the normal system cursor */
  private Cursor d_systemCursor;

  /** used to make the cursor invisible */
  private Cursor d_invisibleCursor;

  /** The GUI controller managing this window */
  private final IToolController d_mv;

  /** the current view */
  private View d_view;

  /**
   * Cursor that showToolCursor puts on the attached component. It starts as the system cursor, and
   * subclasses replace it through setToolCursor.
   */
  private Cursor d_toolCursor;

  /** (normally) true, indicates that the system pointer should be shown */
  private boolean d_pointerVisible = true;

  /** true if drag guides should be drawn */
  private boolean d_guidesVisible = true;

  /** used to specify a tolerance when determining whether drag was intentional or not */
  protected final double PIXEL_TOL = 2;
  /** when snapping, the size of the snap radius */
  protected final double SNAP_PIXEL_TOL = 10;

  /** the size (in pixels) of the little plus shaped mouse pointer */
  private static final int CURSOR_SIZE = 4;

  /** used to format all numerical output */
  private static NumberFormat d_numFormat = NumberFormat.getNumberInstance();

  /**
   * When true, key events are consumed so they are not passed on to later listeners.
   */
  private boolean d_consumeEvents;

  /**
   * Subclasses return true to request drag guides.
   */
  protected boolean showDragGuides() {
    return false;
  }

  /** Guides are drawn only while dragging or while the mouse is over the component. */
  protected boolean isDrawable() {
    return d_dragging || d_mouseIn;
  }

  /**
   * - this controls whether we do "quick" repainting of the main surface
   */
  protected boolean useQuickRepaint() {
    return false;
  }

  public void setConsumeEvents(boolean consumeEvents) {
    d_consumeEvents = consumeEvents;
  }

  /**
   * Subclasses can override - for style or cursor changes
   */
  protected void updateMouseProps() {
    if (d_pointerVisible) {
      setToolCursor(d_systemCursor);
    }
    else {
      setToolCursor(d_invisibleCursor);
    }
  }

  /**
   * Turns on or off the normal pointer - if true normal system pointer is displayed, if false system pointer is hidden
   * 
   * @param pointerVisible
   */
  public void setPointerVisible(boolean pointerVisible) {
    d_pointerVisible = pointerVisible;
    updateMouseProps();
    if (d_mouseIn) {
      showToolCursor();
    }
  }

  public boolean isPointerVisible() {
    return d_pointerVisible;
  }

  public void setGuidesVisible(boolean visible) {
    d_guidesVisible = visible;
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
   * The attached component must already exist here: its current cursor is saved as the one
   * restoreSystemCursor puts back. Screen positions start at (-1, -1).
   */
  public CursorTool(IToolController mv) {
    d_mv = mv;
    d_dragging = false;
    d_shiftPosition = false;
    d_snapToToggle = false;
    d_p0SnappedScreen = new Point2d(-1, -1);
    d_p0SnappedWorld = new Point3d();
    d_p1SnappedScreen = new Point2d(-1, -1);
    d_p1SnappedWorld = new Point3d();
    d_p1NonSnappedWorld = new Point3d();
    d_consumeEvents = false;

    // create an invisible cursor
    Image im = new ImageIcon(ClassLoader.getSystemResource("merlin/icons/blank16.gif")).getImage();
    // The hot spot is the top-left pixel of the blank image.
    d_invisibleCursor = Toolkit.getDefaultToolkit().createCustomCursor(im, new Point(0, 0), "Blank");
    // put this back at the end of this tool
    d_systemCursor = getAttachedComponent().getCursor();

    d_toolCursor = d_systemCursor;

    // This is called from the constructor, so an override runs before the subclass's own fields
    // are initialized.
    updateMouseProps();
    updateStatusMessage(" ");

    nativeConstructed(CursorTool.class);
  }

  public boolean isActive() {
    return d_active;
  }

  /**
   * Activates the tool: shows the tool cursor and, if the mouse is over the attached component, simulates entering and moving there.
   */
  public void activate() {
    // The cursor is set before the simulated events. getMousePosition is null when the pointer is
    // outside the component, and then nothing is simulated. d_active is set last, so the simulated
    // events still see isActive() as false.
    showToolCursor();
    Point mousePos = getAttachedComponent().getMousePosition();
    if (mousePos != null) {
      // simulate mouse enter event
      MouseEvent me = new MouseEvent(getAttachedComponent(), 0, 0L, 0, mousePos.x, mousePos.y, 0, false);
      mouseEntered(me);
      mouseMoved(me);
    }

    d_active = true;
  }

  public void deactivate() {
    // Mirrors activate. It restores the cursor saved at construction, and a synthetic exit clears
    // d_mouseIn and the status line if the pointer is still over the component.
    Point mousePos = getAttachedComponent().getMousePosition();
    if (mousePos != null) {
      mouseExited(new MouseEvent(getAttachedComponent(), 0, 0L, 0, mousePos.x, mousePos.y, 0, false));
    }
    restoreSystemCursor();
    d_active = false;
  }

  public void cancel() {
    // intentionally empty
  }

  protected void finish() {
    // false means not cancelled; ESC reports true instead.
    d_mv.toolFinished(this, false);
    repaintMV(true);
  }

  private void repaintMV(boolean update) {
    if (update) {
      repaintSurface();
    }
  }

  public void repaintSurface() {
    // Quick repaint asks the layer to restore colors before the full render. This is skipped when
    // the controller has no such layer.
    if (useQuickRepaint() && d_mv.getQSRLayer() != null) {
      d_mv.getQSRLayer().scheduleColorRestore();
    }
    d_view.getSurface().render();
  }

  /**
   * Ends a drag, updates the current position and status, and repaints.
   */
  public void mouseReleased(MouseEvent e) {
    mouseReleased(e, true);
  }

  /**
   * The drag flag is cleared before the status update, so the message shows only the current
   * point, not the from-to range. Passing false lets a caller repaint after its own handling.
   */
  public void mouseReleased(MouseEvent e, boolean repaint) {
    d_dragging = false;
    d_pressedButton = 0;
    updateCurrentEvent(e);
    updateStatusMessage();
    markNativeDirty();
    repaintMV(repaint);
  }

  /**
   * Default behavior is a no-op.
   */
  public final void mouseClicked(MouseEvent e) {
    // intentionally empty
  }

  /**
   * Updates the current position and status while the mouse is dragged
   */
  public void mouseDragged(MouseEvent e) {
    mouseDragged(e, true);
  }

  public void mouseDragged(MouseEvent e, boolean repaint) {
    updateCurrentEvent(e);
    updateStatusMessage();
    repaintMV(repaint);
  }

  protected boolean wasDragged(int tolMode) {
    return aboveTolerance(tolMode, getP0(), getP1());
  }

  /**
   * Default behavior is to update the cursor position and send it to the status line.
   */
  public void mouseMoved(MouseEvent e) {
    mouseMoved(e, true);
  }

  public void mouseMoved(MouseEvent e, boolean repaint) {
    updateCurrentEvent(e);
    updateStatusMessage();
    repaintMV(repaint);
  }

  /**
   * Mouse wheel activity.
   */
  public void mouseWheelMoved(MouseWheelEvent e) {
    mouseWheelMoved(e, true);
  }

  public void mouseWheelMoved(MouseWheelEvent e, boolean repaint) {
    // exponential zoom in or out, scaled by the wheel rotation relative to the surface width
    d_view.getCamera();
    double width = d_view.getSurface().getWidth();
    // Zoom is exponential and scaled by surface width. On a 400-pixel surface, a rotation of +1
    // gives 1/2^0.25 ≈ 0.84 and -1 gives ≈ 1.19. Wider surfaces zoom less per notch.
    double zoomFactor = 1.0 / Math.pow(2.0, e.getWheelRotation() * 100.0 / width);

    if (enableZoomAboutPoint()) {
      Point p = e.getPoint();
      Point2d pt = d_view.windowScreenToViewScreen(p);
      getView().zoomAboutPoint(zoomFactor, pt);
    }
    else {
      getView().zoom(zoomFactor);
    }

    repaintMV(repaint);
  }

  protected boolean enableZoomAboutPoint() {
    return true;
  }

  /**
   * The timestamp feeds dragAboveTolerance. The P1 points are filled in place, so references from
   * getP1 and getCurrentSnappedPos see the new values.
   */
  protected void updateCurrentEvent(MouseEvent evt) {
    d_p1TimeStamp = System.currentTimeMillis();
    createSnappedMousePos(evt, d_p1SnappedWorld, d_p1NonSnappedWorld, d_p1SnappedScreen);
    markNativeDirty();
  }

  protected void updateStatusMessage() {
    if (d_mv.getStatusMessage() != null) {
      d_mv.getStatusMessage().setMessage(getStatusMessage());
    }
  }

  protected void updateStatusMessage(String str) {
    if (d_mv.getStatusMessage() != null) {
      d_mv.getStatusMessage().setMessage(str);
    }
  }

  /**
   * Per-axis absolute extent; for example, (1,5,2) to (4,3,2) gives (3,2,0).
   */
  protected Point3d getDim(Point3d pt1, Point3d pt2) {
    return new Point3d(Math.abs(pt2.x - pt1.x), Math.abs(pt2.y - pt1.y), Math.abs(pt2.z - pt1.z));
  }

  /**
   * While dragging this reads "start to end Dim=[dx x dy x dz] m"; otherwise it is just the end
   * point.
   */
  protected String makeCoordMessage(Point3d pt1, Point3d pt2) {
    String str = toString(pt2);
    if (d_dragging) {
      str = toString(pt1) + " to " + str + " Dim=" + pointToString(getDim(pt1, pt2), "[", "x", "]");
    }
    return str;
  }

  protected String getStatusMessage() {
    return makeCoordMessage(d_p0SnappedWorld, d_p1SnappedWorld);
  }

  public void mouseEntered(MouseEvent e) {
    mouseEntered(e, true);
  }

  public void mouseEntered(MouseEvent e, boolean repaint) {
    d_mouseIn = true;
    updateCurrentEvent(e);
    showToolCursor();
    markNativeDirty();
    repaintMV(repaint);
  }

  public void mouseExited(MouseEvent e) {
    mouseExited(e, true);
  }

  public void mouseExited(MouseEvent e, boolean repaint) {
    d_mouseIn = false;
    updateStatusMessage(" ");
    showToolCursor();
    markNativeDirty();
    repaintMV(repaint);
  }

  protected boolean dragAboveTolerance(int tolMode) {
    // A drag counts only when more than 200 ms passed since the press and the pointer moved past
    // PIXEL_TOL. A quick click with slight jitter stays a click.
    return (d_p1TimeStamp - d_p0TimeStamp > 200 && aboveTolerance(tolMode, getP0(), getP1()));
  }

  /**
   * The world points are passed through the view's projection, but the result is decided from the
   * stored P0 and P1 screen positions.
   */
  protected boolean aboveTolerance(int tolMode, Point3d pt1, Point3d pt2) {

    d_view.worldToScreen(pt1);
    d_view.worldToScreen(pt2);

    return aboveTolerance(tolMode, d_p0SnappedScreen, d_p1SnappedScreen);
  }

  /**
   * Example: a screen difference of (3, 1) with PIXEL_TOL 2 is above tolerance for X_OR_Y but not
   * for X_AND_Y.
   */
  protected boolean aboveTolerance(int tolMode, Point2d screen1, Point2d screen2) {
    double difX = Math.abs(screen1.x - screen2.x);
    double difY = Math.abs(screen1.y - screen2.y);
    if (tolMode == TOLMODE_X_AND_Y) {
      return difX >= PIXEL_TOL && difY >= PIXEL_TOL;
    }
    else if (tolMode == TOLMODE_X_OR_Y) {
      return difX >= PIXEL_TOL || difY >= PIXEL_TOL;
    }
    else {
      return true;
    }
  }

  /**
   * This sets the current cursor screen position
   * 
   * @param d_cursorX
   * @param d_cursorY
   */
  public void setCursorPos(double d_cursorX, double d_cursorY) {
    // Only the screen position changes; the world points keep their values.
    d_p1SnappedScreen.set(d_cursorX, d_cursorY);
    markNativeDirty();
  }

  /**
   * Maps the mouse event into world space and back to screen space, filling the given output points.
   */
  private void createSnappedMousePos(MouseEvent evt, Point3d snappedWorld, Point3d nonSnappedWorld, Point2d outSnappedScreen) {
    // Window pixels become view-screen coordinates and are unprojected at screen depth 0. The
    // result is then projected back so the stored screen point matches the world point. Both world
    // outputs receive the same point.
    Point2d screenPt = d_view.windowScreenToViewScreen(evt.getPoint());

    Point3d tmpPt = d_view.screenToWorld(new Point3d(screenPt.x, screenPt.y, 0.0));

    snappedWorld.set(tmpPt);
    nonSnappedWorld.set(tmpPt);
    Point3d tmpScreen = d_view.worldToScreen(snappedWorld);

    outSnappedScreen.set(tmpScreen.x, tmpScreen.y);

  }

  public void mousePressed(MouseEvent e) {
    d_dragging = true;
    // The first button of a press sequence is kept; another button pressed mid-drag does not
    // replace it until release resets this to 0.
    if (d_pressedButton == 0) {
      d_pressedButton = e.getButton();
    }
    d_p0TimeStamp = System.currentTimeMillis();
    createSnappedMousePos(e, d_p0SnappedWorld, new Point3d(), d_p0SnappedScreen);
    markNativeDirty();
  }

  public IToolController getModelView() {
    return d_mv;
  }

  /**
   * Converts SNAP_PIXEL_TOL (10 pixels) into a world distance at the view's current scale.
   */
  public double getTolWorld() {
    double worldDistAlongPlaneNormal = d_view.screenToWorld(SNAP_PIXEL_TOL);
    return worldDistAlongPlaneNormal;

  }

  /**
   * Returns the live field, so changes made by a caller alter the tool's state.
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
    return false;
  }

  public Point3d getP1() {
    return d_p1SnappedWorld;
  }

  public boolean p1Snapped() {
    return false;
  }

  public boolean isDragging() {
    return d_dragging;
  }

  protected void setShiftPosition(boolean shiftPosition) {
    d_shiftPosition = shiftPosition;
  }

  /**
   * Default behavior - track shift and snap toggling, cancel on escape.
   */
  public void keyPressed(KeyEvent e) {
    keyPressed(e, true);
  }

  /**
   * ESC calls cancel first, then reports the tool finished with cancelled set to true. The status
   * line is refreshed after any key.
   */
  public void keyPressed(KeyEvent e, boolean refresh) {
    if (d_consumeEvents) {
      e.consume();
    }
    switch (e.getKeyCode()) {
    case KeyEvent.VK_SHIFT:
      setShiftPosition(true);
      repaintMV(refresh);
      break;
    case KeyEvent.VK_SPACE:
      d_snapToToggle = true;
      repaintMV(refresh);
      break;
    case KeyEvent.VK_ESCAPE:
      cancel();
      d_mv.toolFinished(this, true);
    }
    updateStatusMessage();
  }

  public void keyTyped(KeyEvent e) {
    if (d_consumeEvents) {
      e.consume();
    }
  }

  /**
   * Default behavior for the key release is to reset shift and snap toggling and repaint.
   */
  public void keyReleased(KeyEvent e) {
    keyReleased(e, true);
  }

  /**
   * Only SHIFT and SPACE releases reset state; refresh set to false skips the repaint.
   */
  public void keyReleased(KeyEvent e, boolean refresh) {
    if (d_consumeEvents) {
      e.consume();
    }
    if (e.getKeyCode() == KeyEvent.VK_SHIFT) {
      setShiftPosition(false);
      repaintMV(refresh);
    }
    else if (e.getKeyCode() == KeyEvent.VK_SPACE) {
      d_snapToToggle = false;
      repaintMV(refresh);
    }
    updateStatusMessage();

  }

  /**
   * Returns whether snapping is enabled by default
   */
  public boolean isSnappingEnabled() {
    return d_snappingEnabled;
  }

  /**
   * Sets whether snapping is enabled by default
   */
  public void setSnappingEnabled(boolean snappingEnabled) {
    d_snappingEnabled = snappingEnabled;
  }

  /**
   * Returns true if the position should be snapped
   */
  public boolean shouldSnap() {
    // XOR between the 2 boolean flags
    return (d_snappingEnabled ^ d_snapToToggle);
  }

  /**
   * Returns true if the shift key is held down.
   */
  public boolean isShiftPosition() {
    return d_shiftPosition;
  }

  public boolean isMouseIn() {
    return d_mouseIn;
  }

  /**
   * Sets the tool cursor on the attached component.
   */
  protected void showToolCursor() {
    getAttachedComponent().setCursor(d_toolCursor);
  }

  protected void restoreSystemCursor() {
    getAttachedComponent().setCursor(d_systemCursor);
  }

  protected String toString(double pos) {
    // The unit text comes from the string form of SI.METER.
    return d_numFormat.format(pos) + " " + SI.METER;
  }

  protected String toString(Point3d pt) {
    return pointToString(pt, "(", ", ", ")");
  }

  protected String pointToString(Point3d pt, String prefix, String infix, String suffix) {
    double x = pt.x;
    double y = pt.y;
    double z = pt.z;
    return prefix + d_numFormat.format(x) + infix + d_numFormat.format(y) + infix + d_numFormat.format(z) + suffix + " " + SI.METER;
  }

  public int getPressedButton() {
    return d_pressedButton;
  }

  protected boolean isPointVisible(Point3d pt) {
    if (getAttachedComponent() instanceof RenderComponent) {
      RenderComponent rc = (RenderComponent) getAttachedComponent();
      Point3d scr = getView().worldToScreen(pt);
      // The projected depth is compared with the depth buffer at that pixel. The point is visible
      // when it is in front, or within 0.0001 of the stored depth. Components that are not a
      // RenderComponent always report visible.
      float screenZ = rc.getZValue((int) scr.x, (int) scr.y);
      return Math.abs(scr.z - screenZ) < 0.0001 || scr.z < screenZ;
    }
    else {
      return true;
    }

  }

  /**
   * Return a vector along camera's view vector from given point. This is a ray pointing from the user's current viewpoint into the screen.
   * 
   * @param p
   * @param pickBegin
   * @param pickDir
   */
  protected void getPickRay(Point3d p, Point3d pickBegin, Vector3d pickDir) {
    // The ray starts at the point itself, and its direction is the camera view vector there,
    // normalized to unit length.
    pickBegin.set(p);
    pickDir.set(getView().getCamera().getViewVector(pickBegin));
    pickDir.normalize();
  }

  public Ray getPickRay(Point3d p) {
    Ray r = new Ray();
    getPickRay(p, r.begin, r.dir);
    return r;
  }

  protected Ray getPickRay() {
    return getPickRay(getP1());
  }

  protected static class Ray {
    public final Point3d begin;
    public final Vector3d dir;

    public Ray() {
      begin = new Point3d();
      dir = new Vector3d();
    }

    public Ray(Point3d begin, Vector3d dir) {
      // Stores the given objects as they are, without copying.
      this.begin = begin;
      this.dir = dir;
    }
  }

  @Override
  public void writeNativeData(INativeStream stream) {
    // intentionally empty - no state for now
  }

  @Override
  public Class resolveNativeClass() {
    // Every subclass resolves to CursorTool as its native class.
    return CursorTool.class;
  }

  @Override
  public void markNativeClean() {
  }

  @Override
  public void markNativeDirty() {
  }

  protected void nativeConstructed(Class th) {
  }

  public void setKey(Integer key) {
  }

  @Override
  public Integer getKey() {
    // The key is always 0, and setKey ignores its argument.
    return 0;
  }
}
