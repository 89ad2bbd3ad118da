package eltabex.gui.tasks;

import eltabex.gui.ManageFloorsDlg;

import melvotra.util.Task;

/**
 * A task that saves the values of the manage floors dialog and closes it.
 */

public class ManageFloorsTask implements Task{
    
    private final ManageFloorsDlg d_dlg;
    
    public ManageFloorsTask( ManageFloorsDlg dlg ){
        d_dlg = dlg;
    }
    
    public boolean canUndo( ){
        return false;
    }
    
    public void undo( ){
        
    }
    
    public int getEst( ){
        return 0;
    }
    
    public void run( ){
        // Saves the dialog's values before closing it. The task cannot be undone, so undo does
        // nothing.
        d_dlg.saveValues();
        d_dlg.dispose();
    }
}
