/*
 * Lists the Evac objects of an EvacList and edits the selected one through an EvacEditor, built
 * with the domain's person list and grid manager. It offers three toolbar actions: new, rename and
 * delete. The actions are enabled only once init has supplied a list, and rename and delete also
 * need a selected row; every selection change recomputes this. Creating an object saves pending
 * edits first, asks for a name and adds the record through the domain's task manager. It then
 * refreshes the list view and selects the new record.
 */
package eltabex.gui.evac;

import java.awt.event.ActionEvent;

import javax.swing.Action;
import javax.swing.JFrame;
import javax.swing.event.ListSelectionEvent;

import eltabex.Intl;
import eltabex.PyroMod;
import eltabex.domain.evac.Evac;
import eltabex.domain.evac.EvacList;
import eltabex.domain.managers.Util;
import eltabex.gui.ManagerDlg;
import eltabex.gui.NewDlg;
import eltabex.gui.RenameAction;
import eltabex.unitsystem.UnitSystem;

import melvotra.gui.IEditor;
import melvotra.gui.guiAction;
import melvotra.util.Task;

/**
 * Editor dialog for EVAC (Initial Positions) objects.
 */
public class EvacManagerDlg extends ManagerDlg<Evac,EvacList> {
	/**
	 * updateActions and init address these by position (0 new, 1 rename, 2 delete), so reordering
	 * the array breaks both.
	 */
	private final Action[] d_actions = new Action[]{
			new NewAction(),
			new RenameAction<Evac>(this,Intl.__("EVAC")),
			new ManagerDlg.DeleteAction()};

	private EvacList d_mgr = null;

	/** Construct a new dialog. */
	public EvacManagerDlg(JFrame parent) {
        super(parent,Intl.__("Initial Positions"));
    }
	
	/** Update the enabled/disabled state of the actions. */
	public void updateActions() {
		d_actions[0].setEnabled(d_mgr!=null);
		// A selected index of -1 means no row, which keeps rename and delete off.
		d_actions[1].setEnabled(d_mgr!=null && getList().getSelectedIx()>-1);
		d_actions[2].setEnabled(d_mgr!=null && getList().getSelectedIx()>-1);
	}

	/** Initialize the dialog. */
    public void init(EvacList mgr, UnitSystem uSys, Evac init) {
    	d_mgr = mgr;
    	
    	PyroMod pyMod = mgr.getDomain();
    	IEditor ed = new EvacEditor(uSys,pyMod.getPersList(),pyMod.getGridManager());

    	((RenameAction<Evac>)d_actions[1]).init(mgr);
    	super.init(d_mgr,ed,d_actions,init);
    	
    	updateActions();
    }

    @Override
    public void valueChanged(ListSelectionEvent evt) {
    	// The base class handles the selection first, so updateActions sees the new selected
    	// index.
    	super.valueChanged(evt);
    	updateActions();
    }
	
	// --------- actions

	/** An action to create a new object. */
	private class NewAction extends guiAction {
		public NewAction() {
			super(Intl.__("New"));
		}

		@Override
		public void actionPerformed(ActionEvent ae) {
			// Save any changes to the current object.
			if (!preSave()) return;
			
			Util.getUniqueName(d_mgr,Intl.__("EVAC"));
	    	NewDlg<Evac, EvacList> dlg = new NewDlg<Evac, EvacList>(d_mgr,Intl.__("EVAC"),Intl.__("Initial Position"));
	    	if (dlg.doModal()!=BUTTON_OK) return;
	    	
	    	Evac rec = new Evac(dlg.getName()); 
			// The record is added as a Task run by the domain's task manager under the label "New
			// EVAC", not inserted into d_mgr directly.
			Task tAdd = d_mgr.taskAdd(rec);
			PyroMod domain = d_mgr.getDomain();
			domain.getTaskManager().exec(tAdd,Intl.__("New EVAC"));
			
			// Update, set new current object and update actions.
			getList().updateModelView(d_mgr);
			getList().select(rec);
			updateActions();
		}
	}
}
