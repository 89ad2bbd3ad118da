/*
 * Adds the parts that object tools in the model view share on top of the cursor tool. It ties the
 * tool to a ModelView, whose save/restore layer it passes to the base, and to a display manager
 * that accepts objects of type T. It also switches on quick repaint and provides a properties
 * dialog. Subclasses supply the edit options, property set, description and surface filter, and
 * editProperties puts them into a modal dialog. The edited values are kept only when the dialog
 * closes with OK.
 */
package eltabex.mv;

import java.awt.Component;

import javax.vecmath.Point3d;

import eltabex.PyroMod;
import eltabex.EltaBex;
import eltabex.domain.IGeomSrc;
import eltabex.domain.boundcond.surf.Surface;
import eltabex.mv.displays.IDisplayManager;

import melvotra.geometry.Util;
import melvotra.gui.Application;
import melvotra.gui.colorscheme.ColorMgr;
import melvotra.gui.guiDialog;
import melvotra.gui.guiStatusMessage;
import melvotra.gui.tool.PropertyEditor;
import melvotra.util.IObjectFilter;

/**
* Tool used for displaying and manipulating an object using the mouse
*/

public abstract class AObjectCursorTool<T extends IGeomSrc> extends CursorTool implements PropertyEditor
    {
    private final ModelView       d_mv;
    /**
     * Typed with a lower bound so a manager written for a supertype of T, such as one for
     * IGeomSrc, can draw this tool's objects.
     */
    private final IDisplayManager<? super T> d_drawManager;
    
    public AObjectCursorTool(Component attachedComponent, ColorMgr colorManager, guiStatusMessage statusMessage, IDisplayManager<? super T> drawManager, ModelView mv)       
        {
        super(attachedComponent, mv.getSaveRestoreLayer(), colorManager, statusMessage);
        d_mv=mv;
        d_drawManager=drawManager;
        }

    /**
     * Quick repaint makes repaintSurface schedule a colour restore on the save/restore layer taken
     * from the ModelView before it repaints.
     */
    protected boolean useQuickRepaint()
        {
        return true;        
        }

    public ModelView getMV()
        {
        return d_mv;
        }

    public IDisplayManager<? super T> getDrawManager()
        {
        return d_drawManager;
        }

    /**
     * Picks whichever coordinate axis lies closest to the camera's viewing direction, as an index
     * for convertPointFromDepth.
     */
    protected int getClosestViewAxis()
        {
        return Util.getClosestAxis(getView().getCamera().getViewVector());
        }

    /**
     * Overwrites one coordinate of point in place with depth: axis 0 sets x, 1 sets y and 2 sets
     * z. For example, axis 2 with depth 5 turns (1,2,3) into (1,2,5). Any other axis value leaves
     * the point unchanged.
     */
    protected static void convertPointFromDepth(Point3d point, double depth, int axis)
        {
        switch (axis)
            {
            case 0:
                point.set(depth, point.y, point.z); break;
            case 1:
                point.set(point.x, depth, point.z); break;
            case 2:
                point.set(point.x, point.y, depth); break;
            }
        }    

//Implementation for the PropertyEditor interface.

    protected abstract int getEditOptions();
    protected abstract FDSObjectProps getProps();
    protected abstract String getPropsDescription();
    
    /**
     * Returns null by default, and that value is passed to the dialog; subclasses override it to
     * supply a label.
     */
    protected String getThicknessDescription()
        {
        return null;
        }
    
    protected abstract IObjectFilter<Surface> getSurfFilter();
    
    public void editProperties()
        {
        int options=getEditOptions();
        
        // The mediator is taken from the running application, so this cast needs the application
        // to be an EltaBex.
        PyroMod mediator=((EltaBex)Application.getApp()).getMediator();
        FDSObjectProps props = getProps();

        FDSObjectToolPropertiesDlg dlg=new FDSObjectToolPropertiesDlg(getPropsDescription(),Application.getApp().getMainFrame(),mediator,props,options,getThicknessDescription(),getSurfFilter(),getView().getCamera());

        // 1 is the dialog's OK result
        if (dlg.doModal() == guiDialog.BUTTON_OK)
            {
            dlg.saveProps();
            }   
        }
    
  }
