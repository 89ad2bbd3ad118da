/*
 * Tracks the mouse over a 3D view and keeps a start point (p0, set on press) and a current point
 * (p1, set on every move, drag and enter), each in view-screen and world coordinates. Each pointer
 * position is snapped through the Snapper when snapping applies. Mouse and key handlers update
 * these points, refresh the status line with coordinates and, while dragging, dimensions, and then
 * repaint the view surface. Each state change calls markNativeDirty, and writeNativeData
 * serializes the state for a native peer through NativelyMirroredHelper. setView must be called
 * before any mouse event, because every coordinate conversion goes through the view. Subclasses
 * change behaviour by overriding hooks such as shouldSnap, updateMouseProps, isDrawable and
 * getStatusMessage.
 */
package eltabex.mv;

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

import org.jscience.physics.units.Unit;

import eltabex.EltaBex;
import eltabex.EltaBexColors;
import eltabex.geom.Geometry;
import eltabex.mv.snappers.Snapper;

import melvotra.gui.Application;
import melvotra.gui.colorscheme.ColorMgr;
import melvotra.gui.guiStatusMessage;
import melvotra.gui.tool.Tool;
import melvotra.gui.tool.ToolAdapter;
import melvotra.io.nativexfer.INativeStream;
import melvotra.io.nativexfer.INativelyMirrored;
import melvotra.io.nativexfer.NativelyMirroredHelper;
import melvotra.scene3d.nativebuffered.QuickSaveRestoreLayer;
import melvotra.scene3d.nativebuffered.View;
import melvotra.units.UnitDouble;

/**
* Base Tool used for moving the mouse cursor around and drawing guides.
*/

public class CursorTool
    extends ToolAdapter
    implements Tool, INativelyMirrored
    {
    /**
     * True from mousePressed until mouseReleased. It selects the drag form of the status text and
     * is written to the native peer.
     */
    private boolean d_dragging;
    /**
     * The p0 fields hold the start point captured on press. The p1 fields hold the latest pointer
     * position, both raw and snapped, in screen space (Point2d) and world space (Point3d).
     */
    private Point2d d_p0SnappedScreen;
    private Point3d d_p0SnappedWorld;
    private Point2d d_p1NonSnappedScreen;
    private Point2d d_p1SnappedScreen;
    private Point3d d_p1NonSnappedWorld;
    private Point3d d_p1SnappedWorld;
    private boolean d_mouseIn;
    private boolean d_shiftPosition;
    /**
     * True while the space bar is held; shouldSnap XORs it with d_snappingEnabled, so holding
     * space reverses the current snapping setting.
     */
    private boolean d_snapToToggle;    
    protected boolean showDragGuides() { return false; }
    protected boolean enableZoomAboutPoint() { return true; }

    private boolean    d_active=false;
    /**
     * Zero means no button is down. Only the first button pressed is recorded, until a release
     * clears it.
     */
    private int        d_pressedButton=0;
    private boolean    d_snappingEnabled=true;
    private KeySet     d_pressedKeys;
    private Cursor     d_systemCursor;
    /**
     * Built from a blank image so the pointer can be hidden while the tool still tracks the mouse.
     */
    private Cursor     d_invisibleCursor;
    /**
     * The cursor installed on the component by showToolCursor. Subclasses replace it through
     * setToolCursor.
     */
    private Cursor     d_toolCursor;
    private final ColorMgr d_colors;
    private final Component d_attachedComponent;
    private final QuickSaveRestoreLayer d_qsr;
    private final guiStatusMessage d_statusMessage;
    private View       d_view;
    private Snapper    d_snapper;
    private boolean    d_pointerVisible=true;
    private boolean    d_guidesVisible=true;
    private static final int    CURSOR_SIZE=4;
    /**
     * Shared by all instances and uses the default locale, so the decimal separator in status text
     * follows the platform settings.
     */
    private static NumberFormat d_numFormat=NumberFormat.getNumberInstance();
    /**
     * PIXEL_TOL is the screen distance aboveTolerance needs before a drag counts. SNAP_PIXEL_TOL
     * is the screen radius that getTolWorld converts into the snapper's world tolerance.
     */
    protected final double PIXEL_TOL=2.0;
    protected final double SNAP_PIXEL_TOL=10.0;
    /**
     * When true, key events are consumed after this tool sees them.
     */
    private boolean    d_consumeEvents=false;

    private NativelyMirroredHelper d_nativeHelper=new NativelyMirroredHelper(this);
    

    /**
     * The native peer is created before any field is set, and nativeConstructed is called last, so
     * the peer is told about construction only once the tool is fully initialised.
     */
    public CursorTool(Component attachedComponent, QuickSaveRestoreLayer qsr, ColorMgr colorManager, guiStatusMessage statusMessage)
        {
        d_nativeHelper.createPeer();
        
        d_colors=colorManager;
        d_attachedComponent=attachedComponent;
        d_qsr=qsr;
        d_statusMessage=statusMessage;
        d_pressedKeys=new KeySet();
        d_dragging = false;
        d_shiftPosition = false;
        d_snapToToggle = false;
        // Screen points start at (-1,-1) and world points at the origin until the first mouse
        // event sets them.
        d_p0SnappedScreen=new Point2d(-1.0,-1.0);
        d_p0SnappedWorld=new Point3d();
        d_p1SnappedScreen=new Point2d(-1.0,-1.0);
        d_p1NonSnappedScreen=new Point2d(-1.0,-1.0);
        d_p1SnappedWorld=new Point3d();
        d_p1NonSnappedWorld=new Point3d();      
        d_consumeEvents=false;

        Image img = new ImageIcon(ClassLoader.getSystemResource("eltabex/icons/blank16.gif")).getImage();
        d_invisibleCursor = Toolkit.getDefaultToolkit().createCustomCursor(img,
            new Point(0,0),"Blank" );
        
        // Captures the component's cursor at construction time; restoreSystemCursor later puts
        // this same cursor back.
        d_systemCursor=getAttachedComponent().getCursor();
        d_toolCursor=d_systemCursor;
        // Overridable and called from the constructor, so a subclass override runs before that
        // subclass's own fields are initialised.
        updateMouseProps();
        updateStatusMessage(" ");
        
        nativeConstructed(CursorTool.class);
        }

    public void setPressedKeys(KeySet set)
        {
        d_pressedKeys = set;
        }

    public KeySet getPressedKeys()
        {
        return d_pressedKeys;
        }

    protected boolean useQuickRepaint()
        {
        return false;
        }
    
    public void setConsumeEvents(boolean consume)
        {
        d_consumeEvents=consume;
        }

    /**
     * Chooses between the system cursor and the blank cursor from d_pointerVisible. It only
     * records the choice; showToolCursor applies it.
     */
    protected void updateMouseProps()
        {
        if (d_pointerVisible)
            {
            setToolCursor(d_systemCursor);
            }
        else
            {
            setToolCursor(d_invisibleCursor);
            }
        }

    /**
     * The new cursor is installed straight away only while the mouse is over the component;
     * otherwise it takes effect on the next mouseEntered.
     */
    public void setPointerVisible(boolean visible)
        {
        d_pointerVisible=visible;
        updateMouseProps();
        if (d_mouseIn)
            {
            showToolCursor();
            }
        }

    public boolean isPointerVisible()
        {
        return d_pointerVisible;
        }

    public void setGuidesVisible(boolean visible)
        {
        d_guidesVisible=visible;
        markNativeDirty();
        }

    public boolean areGuidesVisible()
        {
        return d_guidesVisible;
        }

    public void setView(View view)
        {
        d_view=view;
        }

    public View getView()
        {
        return d_view;
        }

    public Component getAttachedComponent()
        {
        return d_attachedComponent;
        }

    public ColorMgr getColors()
        {
        return d_colors;
        }

    public void cancel()
        {
        }

    protected void setToolCursor(Cursor toolCursor)
        {
        d_toolCursor=toolCursor;
        }

    protected Cursor getToolCursor()
        {
        return d_toolCursor;
        }

    protected String pointToString(Point3d p)
        {
        return pointToString(p, "(", ", ", ")");
        }

    /**
     * Coordinates are stored in Geometry.LU and converted to the application's current length unit
     * for display. For example, the defaults give "(1, 2, 3)", and getDim output uses "[", "x",
     * "]" to give "[1x2x3]".
     */
    protected String pointToString(Point3d p, String openBracket, String seperator, String closeBracket)
        {
        Unit lengthUnit=((EltaBex)Application.getApp()).getUnitSystem().getLengthUnit();
        double x=UnitDouble.convert(p.x, Geometry.LU, lengthUnit);
        double y=UnitDouble.convert(p.y, Geometry.LU, lengthUnit);
        double z=UnitDouble.convert(p.z, Geometry.LU, lengthUnit);

        return openBracket + d_numFormat.format(x) + seperator + d_numFormat.format(y) +
            seperator + d_numFormat.format(z) + closeBracket;
        }

    public int getPressedButton()
        {
        return d_pressedButton;
        }

    /**
     * Maps the window point into view-screen coordinates and unprojects it at screen depth 0 into
     * unsnappedWorldPoint. It then snaps that point, keeping the unsnapped point when snapPoint
     * returns null, and writes the result into snappedWorldPoint. The returned screen point is the
     * snapped world point projected back, so the drawn cursor sits on the snap target.
     */
    private Point2d createSnappedMousePos(MouseEvent e, Point3d snappedWorldPoint, Point3d unsnappedWorldPoint)
        {
        Point2d viewPoint=d_view.windowScreenToViewScreen(e.getPoint());
        unsnappedWorldPoint.set(d_view.screenToWorld(new Point3d(viewPoint.x,viewPoint.y,0.0)));

        Point3d snappedPoint=snapPoint(unsnappedWorldPoint);
        if (snappedPoint==null)
            {
            snappedPoint=unsnappedWorldPoint;
            }
        snappedWorldPoint.set(snappedPoint);

        Point3d viewSnap3d=d_view.worldToScreen(snappedWorldPoint);
        Point2d viewSnap=new Point2d(viewSnap3d.x,viewSnap3d.y);
        return viewSnap;
        }

    public void mousePressed(MouseEvent e)
        {
        d_dragging=true;
        if (d_pressedButton==0)
            {
            d_pressedButton=e.getButton();
            }
        // Only the snapped start point is kept; the unsnapped world position goes into a throwaway
        // point.
        d_p0SnappedScreen=createSnappedMousePos(e,d_p0SnappedWorld, new Point3d());
        markNativeDirty();
        }

    public boolean isActive()
        {
        return d_active;
        }

    /**
     * Feeds a synthetic enter and move at the current pointer position, so the coordinates, status
     * text and drawing are correct before the user moves the mouse. getMousePosition is null when
     * the pointer is outside the component, and then this step is skipped.
     */
    public void activate()
        {
        showToolCursor();

        Point mousePos=d_attachedComponent.getMousePosition();
        if (mousePos!=null)
            {
            MouseEvent evt=new MouseEvent(d_attachedComponent,0,0L,0,
                mousePos.x,mousePos.y,0,false);
            mouseEntered(evt);
            mouseMoved(evt);
            }

        d_active=true;
        }

    /**
     * Sends a synthetic exit while the pointer is still over the component, which clears the
     * status line and marks the state dirty before the system cursor returns.
     */
    public void deactivate()
        {
        Point mousePos=d_attachedComponent.getMousePosition();
        if (mousePos!=null)
            {
            MouseEvent evt=new MouseEvent(d_attachedComponent,0,0L,0,
                mousePos.x,mousePos.y,0,false);
            mouseExited(evt);
            }            
        restoreSystemCursor();

        d_active=false;
        }

    private void repaintMV(boolean repaint)
        {
        if (repaint)
            {
            repaintSurface();
            }
        }

    /**
     * Quick repaint is used only when the subclass asks for it and a save/restore layer exists;
     * otherwise this is a plain surface repaint.
     */
    public void repaintSurface()
        {     
        if (useQuickRepaint() && d_qsr!=null)
            {
            d_qsr.scheduleColorRestore();
            }        
        
        d_view.getSurface().repaint();
        }

    public void mouseReleased(MouseEvent e)
        {
        mouseReleased(e,true);
        }

    /**
     * The two-argument forms let callers update state without repainting, for example to batch
     * several events into one repaint.
     */
    public void mouseReleased(MouseEvent e, boolean repaint)
        {
        d_dragging=false;
        d_pressedButton=0;
        updateCurrentEvent(e);
        updateStatusMessage();
        markNativeDirty();
        repaintMV(repaint);
        }

    public void mouseDragged(MouseEvent e)
        {
        mouseDragged(e,true);
        }

    public void mouseDragged(MouseEvent e, boolean repaint)
        {
        updateCurrentEvent(e);
        updateStatusMessage();
        repaintMV(repaint);
        }

    public void mouseMoved(MouseEvent e)
        {
        mouseMoved(e,true);
        }

    public void mouseMoved(MouseEvent e, boolean repaint)
        {
        updateCurrentEvent(e);

        updateStatusMessage();
        repaintMV(repaint);
        }

    public void mouseWheelMoved(MouseWheelEvent e)
        {
        mouseWheelMoved(e,true);
        }

    /**
     * The zoom factor falls off exponentially with wheel clicks relative to the surface width. For
     * example, on an 800-pixel-wide surface one click away gives 100/800 = 0.125 and a factor of
     * 1/2^0.125 ≈ 0.917, and one click towards gives about 1.09. Each click changes the zoom by
     * the same ratio.
     */
    public void mouseWheelMoved(MouseWheelEvent e, boolean repaint)
        {           
        d_view.getCamera();
        double zoomFactor= e.getWheelRotation() *100.0 / d_view.getSurface().getWidth();
        zoomFactor= 1.0 / Math.pow(2.0, zoomFactor);

        // By default the zoom keeps the point under the pointer fixed on screen; subclasses can
        // turn this off to zoom about the view instead.
        if (enableZoomAboutPoint())
            {
            Point2d screenLoc=d_view.windowScreenToViewScreen(e.getPoint());
            getView().zoomAboutPoint(zoomFactor, screenLoc);
            }
        else
            {
            getView().zoom(zoomFactor);
            }

        repaintMV(repaint);
        }

    /**
     * The unsnapped screen point comes straight from the event, but the snapped screen point is
     * reprojected from the snapped world point. The two differ only when a snap target was found.
     */
    protected void updateCurrentEvent(MouseEvent e)
        {
        d_p1NonSnappedScreen=getView().windowScreenToViewScreen(new Point2d(e.getX(),e.getY()));
        d_p1SnappedScreen=createSnappedMousePos(e,d_p1SnappedWorld, d_p1NonSnappedWorld);
        markNativeDirty();
        }

    protected void updateStatusMessage()
        {
        if (d_statusMessage!=null)
            {
            d_statusMessage.setMessage(getStatusMessage());
            }
        }

    protected void updateStatusMessage(String message)
        {
        if (d_statusMessage!=null)
            {
            d_statusMessage.setMessage(message);
            }
        }

    /**
     * Gives absolute extents per axis, so the dimensions are the same whichever corner the drag
     * started from.
     */
    protected Point3d getDim(Point3d p0, Point3d p1)
        {
        return new Point3d(Math.abs(p1.x-p0.x),
                                Math.abs(p1.y-p0.y),
                                Math.abs(p1.z-p0.z));
        }

    /**
     * While dragging, the text shows start, end and size, for example "(0, 0, 0) to (2, 3, 1)
     * Dim=[2x3x1]"; otherwise it shows only the current point.
     */
    protected String makeCoordMessage(Point3d p0, Point3d p1)
        {
        String statusText=pointToString(p1);
        if (d_dragging)
            {
            statusText=pointToString(p0)+" to "+statusText+" Dim="+pointToString(getDim(p0,p1),"[","x","]");
            }
        return statusText;
        }

    protected String getStatusMessage()
        {
        return makeCoordMessage(d_p0SnappedWorld, d_p1SnappedWorld);
        }

    public void mouseEntered(MouseEvent e)
        {
        mouseEntered(e,true);
        }

    public void mouseEntered(MouseEvent e, boolean repaint)
        {
        d_mouseIn=true;
        updateCurrentEvent(e);
        showToolCursor();        
        markNativeDirty();
        repaintMV(repaint);
        }

    public void mouseExited(MouseEvent e)
        {
        mouseExited(e,true);
        }

    public void mouseExited(MouseEvent e, boolean repaint)
        {
        d_mouseIn=false;
        updateStatusMessage(" ");
        showToolCursor();        
        markNativeDirty();
        repaintMV(repaint);
        }

    protected boolean aboveTolerance()
        {
        return aboveTolerance(false);
        }

    /**
     * Compares the snapped screen start and current points against PIXEL_TOL (2 pixels). For
     * example, delX=3 and delY=1 passes when either direction is enough but fails when
     * checkBothDirs needs both.
     */
    protected boolean aboveTolerance(boolean checkBothDirs)
        {
        double delX = Math.abs(d_p0SnappedScreen.x - d_p1SnappedScreen.x);
        double delY = Math.abs(d_p0SnappedScreen.y - d_p1SnappedScreen.y);

        if (   (checkBothDirs && delX >= PIXEL_TOL && delY >= PIXEL_TOL)
            || (!checkBothDirs && (delX >= PIXEL_TOL || delY >= PIXEL_TOL)))
            {
            return true;
            }
        else
            {
            return false;
            }
        }

    /**
     * Moves only the snapped screen cursor; the world points and the unsnapped screen point keep
     * their last values.
     */
    public void setCursorPos(double x, double y)
        {
        d_p1SnappedScreen = new Point2d(x,y);
        markNativeDirty();
        }

    public void setSnapper(Snapper snapper)
        {
        d_snapper=snapper;
        }

    public Snapper getSnapper()
        {
        return d_snapper;
        }

    /**
     * Returns null when snapping is off, when no snapper is set, or when the snapper finds no
     * point. Callers fall back to the unsnapped point in that case.
     */
    protected Point3d snapPoint(Point3d point)
        {
        Point3d nearestSnapPoint=null;
        if (canSnap())
            {
            Vector3d view=d_view.getCamera().getViewVector();
            // The view direction and a tolerance of SNAP_PIXEL_TOL pixels converted to world units
            // let the snapper search along the line of sight.
            nearestSnapPoint=d_snapper.getSnapPoint(point,view,getTolWorld());
            }
        return nearestSnapPoint;
        }

    protected boolean canSnap()
        {
        if (shouldSnap() && d_snapper!=null)
            {
            return true;
            }
        else
            {
            return false;
            }
        }
        
    /**
     * Depends on the current zoom, so the same 10 pixels covers a larger world distance when
     * zoomed out.
     */
    public double getTolWorld()
        {
        return d_view.screenToWorld(SNAP_PIXEL_TOL);
        }

    public Point2d getInitialSnappedPos()
        {
        return d_p0SnappedScreen;
        }

    public Point2d getCurrentSnappedPos()
        {
        return d_p1SnappedScreen;
        }

    public Point3d getP0()
        {
        return d_p0SnappedWorld;
        }

    public Point3d getP1()
        {
        return d_p1SnappedWorld;
        }

    public boolean isDragging()
        {
        return d_dragging;
        }

    public void keyPressed(KeyEvent e)
        {
        keyPressed(e,true);
        }

    /**
     * Shift and space are tracked as held-down flags and trigger a repaint; after any key the
     * status line is rebuilt because the snapping state may have changed.
     */
    public void keyPressed(KeyEvent e, boolean repaint)
        {
        if (d_consumeEvents)
            {
            e.consume();
            }

        d_pressedKeys.keyPressed(e);

        if (e.getKeyCode()==KeyEvent.VK_SHIFT)
            {
            d_shiftPosition=true;
            repaintMV(repaint);
            }
        else if (e.getKeyCode()==KeyEvent.VK_SPACE)
            {
            d_snapToToggle=true;
            repaintMV(repaint);
            }

        updateStatusMessage();
        }

    public void keyTyped(KeyEvent e)
        {
        if (d_consumeEvents)
            {
            e.consume();
            }

        d_pressedKeys.keyTyped(e);
        }

    public void keyReleased(KeyEvent e)
        {
        keyReleased(e,true);
        }

    public void keyReleased(KeyEvent e, boolean repaint)
        {
        if (d_consumeEvents)
            {
            e.consume();
            }

        d_pressedKeys.keyReleased(e);

        if (e.getKeyCode()==KeyEvent.VK_SHIFT)
            {
            d_shiftPosition=false;
            repaintMV(repaint);
            }
        else if (e.getKeyCode()==KeyEvent.VK_SPACE)
            {
            d_snapToToggle=false;
            repaintMV(repaint);
            }

        updateStatusMessage();
        }

    public void setSnappingEnabled(boolean enabled)
        {
        d_snappingEnabled=enabled;
        }
    
    /**
     * XOR of the setting and the space key. Enabled with space held gives false, and disabled with
     * space held gives true.
     */
    public boolean shouldSnap()
        {
        return  d_snappingEnabled^d_snapToToggle;     
        }

    public boolean isShiftPosition()
        {
        return d_shiftPosition;
        }

    public boolean isMouseIn()
        {
        return d_mouseIn;
        }

    protected void showToolCursor()
        {
        d_attachedComponent.setCursor(d_toolCursor);
        }

    protected void restoreSystemCursor()
        {
        d_attachedComponent.setCursor(d_systemCursor);
        }

    /**
     * Something is drawn only while a current point exists and the mouse is over the component or
     * a drag is in progress, so a drag continues to draw after the pointer leaves.
     */
    protected boolean isDrawable()
        {
        if (d_p1SnappedScreen!=null &&
           (d_dragging || d_mouseIn))
            {
            return true;
            }

        return false;
        }
    
    /**
     * Writes the state in a fixed order: the drawable flag; start, raw current and snapped current
     * screen points as pairs; raw and snapped world points as triples; guide, tool and snap
     * colours as four floats each; and the guides, drag-guides and dragging flags. Reordering
     * these writes changes the record that is produced.
     */
    public void writeNativeData(INativeStream writer)
        {
        writer.writeBoolean(isDrawable());
        writer.writeDoubles(new double[] {d_p0SnappedScreen.x,d_p0SnappedScreen.y});
        writer.writeDoubles(new double[] {d_p1NonSnappedScreen.x,d_p1NonSnappedScreen.y});
        writer.writeDoubles(new double[] {d_p1SnappedScreen.x,d_p1SnappedScreen.y});
        writer.writeDoubles(new double[] {d_p1NonSnappedWorld.x,d_p1NonSnappedWorld.y,d_p1NonSnappedWorld.z});
        writer.writeDoubles(new double[] {d_p1SnappedWorld.x,d_p1SnappedWorld.y,d_p1SnappedWorld.z});

        // The colours are looked up each time the state is written, so colour scheme changes apply
        // on the next write.
        float[] guidesColor=d_colors.getColor(EltaBexColors.TOOL_GUIDES_COLOR).getComponents(new float[4]);
        writer.writeFloats(guidesColor);
        
        float[] toolColor=d_colors.getColor(EltaBexColors.TOOL_COLOR).getComponents(new float[4]);
        writer.writeFloats(toolColor);        
        
        float[] snapColor=d_colors.getColor(EltaBexColors.SNAP_POINT_COLOR).getComponents(new float[4]);
        writer.writeFloats(snapColor);                
        
        writer.writeBooleans(new boolean[] {areGuidesVisible(),showDragGuides(),isDragging()});               
        }
    
    public Class resolveNativeClass()
        {
        return CursorTool.class;
        }
    
    public void markNativeClean()
        {
        d_nativeHelper.markNativeClean();
        }
    
    public void markNativeDirty()
        {
        d_nativeHelper.markNativeDirty();
        }

    protected void nativeConstructed(Class clazz)
        {
        d_nativeHelper.nativeConstructed(clazz);
        }
    
    @Override
    public Integer getKey()
    {
        return d_nativeHelper.getKey();
    }   
    }
