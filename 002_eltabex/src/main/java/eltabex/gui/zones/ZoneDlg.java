/*
 * Modal dialog for managing zones, built on ManagerDlg: a ZonePnl edits the selected zone, and the
 * New, Rename and Delete actions act on a ZoneMgr. init must be called first, because it supplies
 * the manager that the actions and the enabled states depend on. New zones are added through the
 * domain's task manager as a selection task that wraps the manager's add task, after which the
 * list is refreshed and the new zone is selected.
 */
package eltabex.gui.zones;

import java.awt.event.ActionEvent;

import javax.swing.Action;
import javax.swing.JFrame;
import javax.swing.event.ListSelectionEvent;

import org.jscience.physics.units.SI;

import eltabex.Intl;
import eltabex.PyroMod;
import eltabex.domain.tasks.SelectTask;
import eltabex.domain.zones.Zone;
import eltabex.domain.zones.ZoneMgr;
import eltabex.gui.ManagerDlg;
import eltabex.gui.NewDlg;
import eltabex.gui.RenameAction;

import melvotra.gui.guiAction;
import melvotra.units.UnitAABox;
import melvotra.util.Task;

/**
 * The zone manager dialog.
 */

public class ZoneDlg extends ManagerDlg<Zone, ZoneMgr>{
    
    private final ZonePnl d_pnl;
    private ZoneMgr d_mgr;
    
    /**
     * This initializer also assigns the three action fields, so each field and its array slot hold
     * the same object. It runs before the constructor body, so RenameAction receives this before
     * d_pnl is set.
     */
    private final Action[] d_actions = new Action[]{
        d_new      = new NewAction( ),
        d_rename   = new RenameAction<Zone>( this, Intl.__("zone") ),
        d_delete   = new DeleteAction( ),
    };
    
    private final Action d_new;
    private final Action d_rename;
    private final Action d_delete;
    
    public ZoneDlg( JFrame owner ){
        super( owner, Intl.__("Edit Zones"), true );
        d_pnl = new ZonePnl( );
        setResizable( true );
    }
    
    /**
     * New needs only a manager, while Rename and Delete also need a selected row; a selection
     * index of -1 disables them.
     */
    private void updateActions( ){
        int selIx = getList( ).getSelectedIx( );
        d_new.setEnabled( d_mgr != null );
        d_rename.setEnabled( d_mgr != null && selIx > -1 );
        d_delete.setEnabled( d_mgr != null && selIx > -1 );
    }
    
    public void valueChanged( ListSelectionEvent evt ){
        super.valueChanged( evt );
        updateActions( );
    }
    
    /**
     * d_mgr is set before super.init so that updateActions, and anything super.init triggers, sees
     * the manager. The rename action is bound to the same manager.
     */
    public void init( ZoneMgr mgr, Zone init ){
        d_mgr = mgr;
        ( ( RenameAction )d_rename ).init( mgr );
        super.init( d_mgr, d_pnl, d_actions, init );
        updateActions( );
    }
    
    private class NewAction extends guiAction{
        
        public NewAction( ){
            super( Intl.__("New")+"..." );
        }
                
        public void actionPerformed( ActionEvent evt ){
            // If preSave fails, for example because pending edits do not save, no dialog is shown
            // and nothing is created.
            if( !preSave( ) ){
                return;
            }
            int selIx = getList( ).getSelectedIx( );
            Zone zone = null;
            if( selIx >= 0 ){
                zone = getList( ).getItem( selIx );
            }
            NewDlg<Zone, ZoneMgr> dlg = new NewDlg<Zone, ZoneMgr>( d_mgr, Intl.__("ZONE"), Intl.__("zone"), true );
            if( dlg.doModal( ) == BUTTON_OK ){
                // Every new zone starts as a 10 m cube with one corner at the origin, and the user
                // then edits it in the panel.
                zone = new Zone( dlg.getName( ), new UnitAABox( 0.0, 0.0, 0.0, 10.0, 10.0, 10.0, SI.METER ) );
                PyroMod domain = d_mgr.getDomain( );
                Task t = d_mgr.taskAdd( zone );
                // Because the add task runs inside a SelectTask, the new zone is selected in the
                // domain as part of one task manager entry labelled New Zone.
                SelectTask wrapper = new SelectTask( domain, zone );
                wrapper.addTask( t );
                domain.getTaskManager( ).exec( wrapper, Intl.__("New Zone" ) );
                getList( ).updateModelView( d_mgr );
                getList( ).select( zone );
                // The panel has just loaded the new zone, so it is marked unmodified; this stops
                // the next selection change from treating it as an unsaved edit.
                d_pnl.getEditorPanel( ).setModified( false );
                updateActions( );
            }
        }
    }
}
