/*
 * Turns mouse drags into camera motion for a 3D view. Ctrl plus left-drag moves the eye
 * forward/back and sideways, Alt plus left-drag moves it vertically, and a plain left-drag orbits.
 * A press stores the anchor point, each drag moves the camera by the offset from the previous
 * point and then resets the anchor, and release restores the system cursor. Clicks and view
 * changes are passed on to a shared selection tool, so selection still works while this tool is
 * active.
 */
package eltabex.mv;

import java.awt.Component;
import java.awt.Cursor;
import java.awt.Image;
import java.awt.Point;
import java.awt.Toolkit;
import java.awt.event.MouseEvent;

import javax.swing.ImageIcon;
import javax.vecmath.Matrix3d;
import javax.vecmath.Vector3d;

import melvotra.gui.colorscheme.ColorMgr;
import melvotra.gui.guiStatusMessage;
import melvotra.scene3d.nativebuffered.Camera;
import melvotra.scene3d.nativebuffered.QuickSaveRestoreLayer;
import melvotra.scene3d.nativebuffered.View;

public class SmokeViewNavigationTool extends CursorTool {

  private final Cursor d_navCursor;


  /**
   * Screen position of the previous press or drag event; it is set by mousePressed and advanced
   * after every drag, so a drag with no earlier press would find it null.
   */
  private Point d_lastMouseLocation;

  private double d_rotX = 0;
  private double d_rotZ = 0;

  /**
   * Receives forwarded clicks, the pressed-key tracker and view settings from this tool.
   */
  private final SelectionTool d_selectionTool;



  public SmokeViewNavigationTool(Component attachedComponent,
                                 QuickSaveRestoreLayer qsr, ColorMgr colorManager,
                                 guiStatusMessage statusMessage,
                                 SelectionTool selectionTool
                                 ) {
    super(attachedComponent, qsr, colorManager, statusMessage);

    Image img = new ImageIcon(ClassLoader.getSystemResource("melvotra/gui/graphics/DRAG.gif")).getImage();
    d_navCursor = Toolkit.getDefaultToolkit().createCustomCursor(img, new Point(15, 15), "Drag");

    d_selectionTool = selectionTool;
  }

  @Override
  public void activate() {
    super.activate();
    // Shares this tool's pressed-key state with the selection tool, so modifier keys seen here are
    // also seen when clicks are forwarded.
    d_selectionTool.setPressedKeys(getPressedKeys());
  }

  @Override
  public boolean shouldSnap() {
    return false;
  }

  @Override
  protected boolean isDrawable() {
    return false;
  }

  @Override
  protected void updateMouseProps() {

  }

  @Override
  public void mouseMoved( MouseEvent e ) {
  }



  @Override
  public void mousePressed(MouseEvent e) {
    super.mousePressed(e);

    d_lastMouseLocation = e.getPoint();
  }

  @Override
  public void mouseDragged( MouseEvent e ) {
    updateCurrentEvent(e);
    getAttachedComponent().setCursor( d_navCursor );

    // The offsets are measured from the last event, not from the press, so each call applies only
    // the motion since the previous drag.
    int dx = e.getX() - d_lastMouseLocation.x;
    int dy = e.getY() - d_lastMouseLocation.y;

    final int translateModHorizontal = MouseEvent.BUTTON1_DOWN_MASK | MouseEvent.CTRL_DOWN_MASK;
    final int translateModVertical = MouseEvent.BUTTON1_DOWN_MASK | MouseEvent.ALT_DOWN_MASK;
    final int orbitMod = MouseEvent.BUTTON1_DOWN_MASK;

    boolean shouldTranslateVert = ((e.getModifiersEx() & translateModVertical) == translateModVertical);
    // Forward and right use the same mask, so Ctrl plus left-drag sets both: vertical motion moves
    // the eye forward or back and horizontal motion moves it sideways. Holding Alt as well also
    // turns on vertical translation.
    boolean shouldTranslateForward = ((e.getModifiersEx() & translateModHorizontal) == translateModHorizontal);
    boolean shouldTranslateRight = ((e.getModifiersEx() & translateModHorizontal) == translateModHorizontal);
    boolean shouldTranslate = shouldTranslateVert || shouldTranslateForward || shouldTranslateRight;
    // Orbiting happens only when the left button is down without a translate combination, so the
    // two modes never run in the same event.
    boolean shouldOrbit = !shouldTranslate && ((e.getModifiersEx() & orbitMod) == orbitMod);

    Camera c = getView().getCamera();

    if( shouldTranslate ) {

      double paramX = dx * .1;
      // Screen y grows downward, so it is negated. Example: a Ctrl-drag from (100,100) to (110,95)
      // gives dx=10 and dy=-5, so paramX=1.0 and paramY=0.5, then translateEye(0,0,-0.5) and
      // translateEye(1.0,0,0).
      double paramY = dy * -.1;

      if ( shouldTranslateVert ) {
        c.translateEye( 0, paramY, 0, true );
      }

      if ( shouldTranslateForward ) {
        c.translateEye( 0, 0, -paramY, true );
      }

      if ( shouldTranslateRight ) {
        c.translateEye( paramX, 0, 0, true );
      }
    }

    if ( shouldOrbit ) {

      double rotZ = dx;
      double rotCamRight = -dy;

      Vector3d camRight = c.getRightVector();
      camRight.normalize();

      Matrix3d camMat = c.getLocalTransformRHR();

      // The view axis (0,0,-1) is carried into world space by the camera's local transform.
      // Horizontal motion orbits about that axis, then vertical motion orbits about x, each by the
      // raw pixel offset.
      Vector3d z = new Vector3d(0, 0, -1);
      camMat.transform(z);
      c.orbit( rotZ, z.x , z.y, z.z );
      c.orbit( rotCamRight, 1, 0, 0 );
    }

    repaintSurface();

    d_lastMouseLocation = e.getPoint();
  }

  private void updateToolSettings(CursorTool tool) {
    if (tool != null) {
      tool.setGuidesVisible(areGuidesVisible() );
      tool.setPointerVisible( isPointerVisible() );
      tool.setSnapper( getSnapper() );
      tool.setSnappingEnabled( shouldSnap() );
      tool.setView( getView() );
    }
  }

  @Override
  public void setView(View view) {
    super.setView(view);
    // The selection tool gets the new view plus this tool's guide, pointer and snapper settings.
    // Snapping is turned off because shouldSnap returns false.
    updateToolSettings(d_selectionTool);
  }

  @Override
  public void mouseReleased(MouseEvent e) {
    updateCurrentEvent(e);
    restoreSystemCursor();
  }

  @Override
  public void mouseClicked(MouseEvent e) {
    super.mouseClicked(e);
    // A click is replayed as a press and a release, so the selection tool selects just as if it
    // were the active tool.
    d_selectionTool.mousePressed( e );
    d_selectionTool.mouseReleased(e);
  }
}
