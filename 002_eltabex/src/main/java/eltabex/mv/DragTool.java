/*
 * Pans the view by grabbing it with the mouse: it uses its own drag cursor and never snaps. The
 * press records an anchor point in the world, and each drag moves the camera by the offset between
 * the anchor and the point now under the pointer. Release and plain moves are ignored, and the
 * tool draws no cursor or guides.
 */
package eltabex.mv;

import java.awt.Component;
import java.awt.Image;
import java.awt.Point;
import java.awt.Toolkit;
import java.awt.event.MouseEvent;

import javax.swing.ImageIcon;
import javax.vecmath.Point2d;
import javax.vecmath.Point3d;
import javax.vecmath.Vector3d;

import melvotra.gui.colorscheme.ColorMgr;
import melvotra.gui.guiStatusMessage;
import melvotra.scene3d.nativebuffered.Camera;
import melvotra.scene3d.nativebuffered.QuickSaveRestoreLayer;

public class DragTool extends CursorTool
    {
    private Point3d d_dragLast;
    
    public DragTool(Component attachedComponent, QuickSaveRestoreLayer qsr,
            ColorMgr colorManager, guiStatusMessage statusMessage)
        {
        super(attachedComponent,qsr,colorManager,statusMessage);
        
        Image img = new ImageIcon(ClassLoader.getSystemResource(
             "melvotra/gui/graphics/DRAG.gif")).getImage();

        // The hotspot at (15,15) puts the grab point inside the cursor image rather than at its
        // corner.
        setToolCursor(Toolkit.getDefaultToolkit().createCustomCursor(img,
             new Point(15,15),"Drag"));
        }
   
    
    public boolean shouldSnap()
        {
        return false;
        }

    /**
     * Empty so the base class cannot replace the drag cursor with the system or blank cursor.
     */
    protected void updateMouseProps()
        {
        }
    
    /**
     * The base press runs first to set the dragging state and start point. The anchor is then
     * unprojected at the screen depth of the camera's current distance, not at depth 0.
     */
    public void mousePressed(MouseEvent e)
        {
        super.mousePressed(e);
        Camera c=getView().getCamera();
        double refDist=c.getDistance();
        double refZ=c.calcScreenZValue(refDist);
        
        Point2d viewLoc=getView().windowScreenToViewScreen(e.getPoint());      
        d_dragLast=getView().screenToWorld(new Point3d(viewLoc.x, viewLoc.y, refZ));
        }

    public void mouseDragged(MouseEvent e)
        {
        updateCurrentEvent(e);
        
        Point2d viewLoc=getView().windowScreenToViewScreen(e.getPoint());
        // The current point is unprojected at depth 0 and then constrained relative to the anchor
        // by the view. The camera then moves by anchor minus current, and the anchor itself is
        // never updated during the drag.
        Point3d dragCurrentCam=getView().screenToWorld(new Point3d(viewLoc.x, viewLoc.y, 0.0));
        Point3d dragCurrent = getView().constrainPointToView(d_dragLast,dragCurrentCam);
        
        Vector3d dragDist=new Vector3d();
        dragDist.sub(d_dragLast, dragCurrent);

        getView().getCamera().translateWorld(dragDist, true);

        // Repaints the surface directly, not through repaintSurface, so no quick-repaint restore
        // is scheduled.
        getView().getSurface().repaint();
        }

    public void mouseReleased(MouseEvent e)
        {
        }
    
    public void mouseMoved(MouseEvent e)
        {
        }
    
    public String getStatusMessage()
        {
        return " ";
        }
    
    protected boolean isDrawable()
        {
        return false;
        }
    
    }
