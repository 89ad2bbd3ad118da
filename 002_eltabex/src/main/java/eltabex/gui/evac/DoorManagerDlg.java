/*
 * A Swing dialog for managing doors: the constructor builds a door editor and three actions, and
 * init binds a DoorList so the base manager dialog can display and edit it. Until init runs, the
 * bound list is null and every action stays disabled. updateActions runs again after init, after
 * each selection change and after a door is added. A new door is added by a task that the domain's
 * task manager executes, and the list view is then refreshed.
 */
package eltabex.gui.evac;

import java.awt.event.ActionEvent;

import javax.swing.Action;
import javax.swing.JFrame;
import javax.swing.event.ListSelectionEvent;

import eltabex.Intl;
import eltabex.PyroMod;
import eltabex.domain.GridList;
import eltabex.domain.evac.Door;
import eltabex.domain.evac.DoorList;
import eltabex.domain.managers.Util;
import eltabex.gui.ManagerDlg;
import eltabex.gui.NewDlg;
import eltabex.gui.RenameAction;
import eltabex.unitsystem.UnitSystem;

import melvotra.gui.IEditor;
import melvotra.gui.guiAction;
import melvotra.util.Task;

/******************************************************************************
 * Manager for Doors
 **/
public class DoorManagerDlg extends ManagerDlg<Door, DoorList>{
    
    private final Action[] d_actions;
    private final IEditor d_editor;
    /**
     * Null until init binds a list; each action's enabled state depends on it.
     */
    private DoorList d_mgr;

    /************************************************************************
     * Construct a dialog which is intended to manage Doors
     *
     * @param owner        the parent frame
     * @param uSys         the unit system used for length, time,...
     * @param grids        the grid list for this meshing domain
     **/
    public DoorManagerDlg( JFrame owner, UnitSystem uSys, GridList grids ) {
        super( owner, Intl.__("Edit Doors") );
        d_editor = new DoorEditor( uSys, grids );
        d_actions = new Action[] { new NewAction(), new RenameAction<Door>(
                this, Intl.__("DOOR") ), new DeleteAction() };
        d_mgr = null;
        updateActions();
    }

    //--- Callback for actions ------------------------------------------------
    
    public void updateActions() {
        // Indexes follow the array built in the constructor: 0 is new, 1 is rename, 2 is delete.
        // New needs only a bound list, while the other two also need a selected row, meaning an
        // index above -1.
        d_actions[0].setEnabled( d_mgr!=null );
        d_actions[1].setEnabled( d_mgr!=null && getList().getSelectedIx()>-1);
        d_actions[2].setEnabled( d_mgr!=null && getList().getSelectedIx()>-1);
    }

    public void valueChanged( ListSelectionEvent evt ) {
        // Action states are updated only after the base class has handled the selection change.
        super.valueChanged(evt);
        updateActions();
    }
    
    public void init(DoorList mgr, Door init) {
        d_mgr = mgr;
        ((RenameAction) d_actions[1]).init(mgr);
        super.init(d_mgr, d_editor, d_actions, init );
        updateActions();
    }
    
    //--- Actions -------------------------------------------------------------
    
    private class NewAction extends guiAction {
        public NewAction() {
            super( Intl.__("New...") );
        }

        public void actionPerformed( ActionEvent e ) {
            // If preSave returns false, the handler stops and the list is left unchanged.
            if ( !preSave() )
                return;

            // get a unique name
            String newName = Util.getUniqueName( d_mgr, Intl.__("door") );

            //--- pop up a dialog
            NewDlg<Door, DoorList> dlg = new NewDlg<Door, DoorList>( d_mgr, 
                    Intl.__("door"), Intl.__("Door") );
            // Any result other than OK ends here without creating a door.
            if ( dlg.doModal() != BUTTON_OK )
                return;

            Door rec = new Door( dlg.getName() );

            // The door is added by a task run through the domain's task manager, not by changing
            // the list directly.
            Task tAdd = d_mgr.taskAdd( rec );
            PyroMod domain = d_mgr.getDomain();
            domain.getTaskManager().exec( tAdd, Intl.__("New DOOR") );
            
            // The view is rebuilt from the list so that the new door is present before it is
            // selected.
            getList().updateModelView( d_mgr );
            getList().select( rec );

            updateActions();
        }
    }
}
