/*
 * Connects the rotation manipulator to the active view and to the selection. The rotate axis
 * points toward the viewer and is derived from the camera whenever the view is set. The
 * manipulator's working objects are refreshed from the selection at construction, on activation,
 * and on each selection change while the tool is active. Drag points go through the manipulator's
 * polar snapper when it offers one, and through the default snapping otherwise.
 */
package eltabex.mv.manipulators;

import java.awt.Component;
import java.util.Collection;

import javax.vecmath.Point3d;
import javax.vecmath.Vector3d;

import eltabex.Intl;
import eltabex.PyroMod;
import eltabex.domain.IGeomSrc;
import eltabex.mv.snappers.Snapper;
import eltabex.util.ASelectionChangedListener;

import melvotra.gui.colorscheme.ColorMgr;
import melvotra.gui.guiStatusMessage;
import melvotra.scene3d.nativebuffered.Camera;
import melvotra.scene3d.nativebuffered.QuickSaveRestoreLayer;
import melvotra.scene3d.nativebuffered.View;
import melvotra.util.IEventObserver;

/**
 *  Rotation tool lets objects of interest be rotated
 */
public class RotateTool
    extends ATransformTool
{
    
	//////////////////////////////////////////////////
    // fields
    //////////////////////////////////////////////////

    private final PyroMod d_mediator;
    /**
     * Selection observer that forwards each new selection to updateManipulator. It is registered
     * only between activate and deactivate.
     */
    private final IEventObserver d_selList;

	//////////////////////////////////////////////////
    // constructor / initialization
    //////////////////////////////////////////////////

    /**
     *  Construct rotate tool.
     */
    public RotateTool(
        PyroMod mediator,
        Component attachedComponent,
        QuickSaveRestoreLayer qsr,
        ColorMgr colorManager,
        guiStatusMessage statusMessage,
        ManipulatorManager manipMan)
        {
        super(
            attachedComponent,
            qsr,
            colorManager,
            statusMessage,
            manipMan);
        d_mediator = mediator;
        d_selList = new ASelectionChangedListener<IGeomSrc>(
            d_mediator,
            IGeomSrc.class) {
            protected void updateSelection(Collection<IGeomSrc> selObjs)
                { RotateTool.this.updateManipulator(selObjs); }};
        // Sets snapping and handle position from the current selection before the tool is first
        // activated.
        getRotateManipulator().updateWorkingObjects(
            d_mediator.getSelectionModel().getSelObst());
        }


    //////////////////////////////////////////////////
    // display name methods
    //////////////////////////////////////////////////

    protected String getTaskDesc()
        {
        // The label shows the copy variant when cloneMode is on.
        return cloneMode() ? 
            Intl.__("Copy/Rotate") :
            Intl.__("Rotate");
        }
    
    //////////////////////////////////////////////////
    // active tool methods
    //////////////////////////////////////////////////

    public void setView(View view)
        {
        super.setView(view);
        // Runs after super.setView. The view must be non-null because its camera is read.
        updateRotateAxisFromCamera(view.getCamera());
        }
        
	//----------------------------------------------------
	// on activation, add selection listener, update rotate
	// tool's current snapping info, and reset 
	// center of working objects
	//----------------------------------------------------
	public void activate()
        {
        super.activate();
        // Refreshes from the objects already attached, because the observer is not registered
        // while the tool is inactive and the selection may have changed meanwhile.
        updateManipulator(getRotateManipulator().getAttachedObjects());
        d_mediator.getEvents().addObserver(d_selList);
        }

    public void deactivate()
        {
        // The observer is removed before super.deactivate, the reverse of the order in activate.
        d_mediator.getEvents().removeObserver(d_selList);
        super.deactivate();
        }
        
    private void updateManipulator(Collection<? extends IGeomSrc> objects)
    	{
        getRotateManipulator().updateWorkingObjects(objects);
        // Other manipulators are refreshed after this handle has been re-aimed and recentered.
        getManipMan().updateManipulators();
    	}
  
    
    //----------------------------------------------------
    // update rotate axis
    //----------------------------------------------------
    private void updateRotateAxisFromCamera(Camera c)
        {
        // The camera looks along its view vector, so negating it gives an axis pointing back
        // toward the viewer. Rotations then turn objects within the screen plane.
        Vector3d view = c.getViewVector();
        view.negate();
        view.normalize();
        getRotateManipulator().setDesiredRotateAxis(view);
        getManipMan().updateManipulators();
        }
        

    protected RotateManipulator getRotateManipulator()
        { return (RotateManipulator) getManipulator(); }

    //////////////////////////////////////////////////
    // abstract classes to implement
    //////////////////////////////////////////////////
        
    protected ATransformManipulator createManipulator() 
        { return new RotateManipulator(); }
    protected boolean shouldLockCursorToGrip(IHandleGrip grip) { return false; }
    protected boolean shouldSnapGrip(IHandleGrip grip) { return true; }
    /**
     * The polar snapper is used only while the current manipulator offers one, which is during a
     * rotation-arm drag that needs snapping. In every other case, including when there is no
     * current manipulator, the inherited snapping applies. The camera's view vector and the world
     * tolerance are passed to the snapper along with the point.
     */
    protected Point3d snapPoint(Point3d p)
        { 
        Point3d snappedP = p;
        RotateManipulator man = (RotateManipulator) getCurrentManipulator();
        if (man != null)
            {
            Snapper snapper = man.getSnapper();
            if (snapper != null)
                {
                Vector3d view = 
                    getView().getCamera().getViewVector();
                snappedP = snapper.getSnapPoint(p,view,getTolWorld());
                }
            else
                { snappedP = super.snapPoint(p); }
            }
        else
            { snappedP = super.snapPoint(p); }
        return snappedP;
        }
}
