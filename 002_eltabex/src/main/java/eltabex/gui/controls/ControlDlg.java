/*
 * Shows a dialog listing the controls of a ControlMgr, with an editor panel and New, Rename and
 * Delete actions. Those actions are enabled according to whether a manager is set and whether a
 * row is selected. The constructor builds the panel and action list, and init must then supply the
 * manager and the initial control. New saves pending edits, asks for a name, and runs the add
 * through the domain's task manager before refreshing the list.
 */
package eltabex.gui.controls;

import java.awt.event.ActionEvent;

import javax.swing.Action;
import javax.swing.JFrame;
import javax.swing.event.ListSelectionEvent;

import eltabex.Intl;
import eltabex.PyroMod;
import eltabex.domain.controls.ControlBridge;
import eltabex.domain.controls.ControlMgr;
import eltabex.domain.tasks.SelectTask;
import eltabex.gui.ManagerDlg;
import eltabex.gui.RenameAction;

import melvotra.gui.guiAction;
import melvotra.util.Task;

/**
 * The dialog for editing controls.
 * @see     ControlBridge
 */
public class ControlDlg extends ManagerDlg<ControlBridge,ControlMgr> {
    
/*
======================================================================
    Instance methods
======================================================================*/

// Private methods

    private void updateActions() {
        int selectedIx = getList().getSelectedIx();
        // New needs only a manager, while Rename and Delete also need a selected row;
        // getSelectedIx gives -1 when nothing is selected.
        d_new.setEnabled(d_mgr!=null);
        d_rename.setEnabled(d_mgr!=null && selectedIx>-1);
        d_delete.setEnabled(d_mgr!=null && selectedIx>-1);
    }



// Overriden methods
    
    public void valueChanged(ListSelectionEvent e) {
        // The superclass handles the selection first, so the selected index read by updateActions
        // is current.
        super.valueChanged(e);
        updateActions();
    }

// Public methods

    public ControlDlg(JFrame owner) {
        super(owner,Intl.__("Activation Controls"),true);
        // Field initializers have already run when this body executes, so d_new, d_rename and
        // d_delete are non-null here.
        d_actions=new Action[] {d_new,d_rename,d_delete};
        d_controlPnl = new ControlPnl();
        setResizable(true);
    }


    public void init(ControlMgr mgr, ControlBridge init) {
        // Until this is set, every action stays disabled.
        d_mgr=mgr;
        ((RenameAction)d_rename).init(mgr);
        super.init(d_mgr,d_controlPnl,d_actions,init);
        updateActions();
    }

    
    
// Instance variables
    private final ControlPnl d_controlPnl;
    private ControlMgr      d_mgr;
    private final Action[] d_actions;

/*
======================================================================
    Dialog actions
======================================================================*/

    private final Action d_new = new NewAction();

    private class NewAction extends guiAction {
        public NewAction() { super(Intl.__("New")+"..."); }
        public void actionPerformed(ActionEvent ae) {
            // Save any edits to the selected control
            if (!preSave()) return;
            int selectedIx = getList().getSelectedIx();
            ControlBridge ctrl = null;
            if (selectedIx>=0)
                ctrl = getList().getItem(selectedIx);
            // Get the new control name; 1 means the dialog was confirmed
            NewControlDlg dlg = new NewControlDlg(d_mgr);
            if (dlg.doModal()==BUTTON_OK) {
                ctrl = new ControlBridge(dlg.getName());
                PyroMod domain = d_mgr.getDomain();
                Task task = d_mgr.taskAdd(ctrl);
                //display the control upon its creation
		SelectTask displayControl = new SelectTask(domain,ctrl);
		// The add task is attached to the select task, so a single exec call under the "New
		// Control" label runs both.
		displayControl.addTask(task);
		domain.getTaskManager().exec(displayControl, Intl.__("New Control"));
                getList().updateModelView(d_mgr);
                getList().select(ctrl);
                // This clears the modified flag so the newly selected control does not count as
                // having unsaved edits.
                d_controlPnl.getEditorPanel().setModified(false);
                updateActions();
            }
        }
    };
    private final Action d_rename = new RenameAction<ControlBridge>(this,Intl.__("control"));
    private final Action d_delete = new DeleteAction();
    
}
