/*
 * Cursor tool for busy periods: it sets a wait cursor and never snaps, and it reports its guides
 * as hidden while ignoring requests to show them.
 */
package eltabex.mv;

import java.awt.Component;
import java.awt.Cursor;

import melvotra.gui.colorscheme.ColorMgr;
import melvotra.gui.guiStatusMessage;
import melvotra.scene3d.nativebuffered.QuickSaveRestoreLayer;

public class BusyTool extends CursorTool
    {
    private static final Cursor CURSOR=Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR);
      

    public BusyTool(Component attachedComponent, QuickSaveRestoreLayer qsr, ColorMgr colorManager,
            guiStatusMessage statusMessage)
        {
        super(attachedComponent,qsr,colorManager,statusMessage);
        setToolCursor(CURSOR);
        }
    
    public void setGuidesVisible(boolean vis)
        {
        
        }
    
    public boolean areGuidesVisible()
        {
        return false;
        }
    
    public boolean shouldSnap()
        {
        return false;
        }

    /**
     * Left empty so the base class's pointer-visibility handling can never replace the wait cursor
     * with the system cursor or the blank one.
     */
    protected void updateMouseProps()
        {

        }


    
    }
