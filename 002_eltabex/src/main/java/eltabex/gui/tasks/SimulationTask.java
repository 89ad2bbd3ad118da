/*
 * Makes the simulation properties dialog runnable as a Task whose run saves the dialog's data. It
 * cannot be undone and reports an estimate of zero.
 */
package eltabex.gui.tasks;

import eltabex.PyroMod;
import eltabex.gui.SimulationPropertiesDlg;

import melvotra.util.Task;

/**
 * A task that will save the simulation property values.
 */

public class SimulationTask implements Task{
    
    private final PyroMod d_mediator;
    private final SimulationPropertiesDlg d_dlg;
    
    public SimulationTask( PyroMod med, SimulationPropertiesDlg dlg ){
        d_mediator = med;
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
       d_dlg.saveData( );
    }
}
