/*
 * Dialog that lists persons and offers new, rename and delete actions, on top of the generic
 * ManagerDlg list and editor handling. Until init supplies a PersList, d_mgr is null and every
 * action stays disabled; updateActions recomputes the enabled states whenever the list or the
 * selection changes. Creating a person goes through NewPersDlg for a name and defaults, and then
 * through the domain's task manager, after which the list view is refreshed and the new record
 * selected.
 */
package eltabex.gui.evac;

import java.awt.event.ActionEvent;

import javax.swing.Action;
import javax.swing.JFrame;
import javax.swing.event.ListSelectionEvent;

import eltabex.Intl;
import eltabex.PyroMod;
import eltabex.domain.evac.Pers;
import eltabex.domain.evac.PersList;
import eltabex.domain.managers.Util;
import eltabex.gui.ManagerDlg;
import eltabex.gui.RenameAction;

import melvotra.gui.IEditor;
import melvotra.gui.guiAction;
import melvotra.util.Task;

/**
 * Dialog for managing persons
 */
public class PersManagerDlg extends ManagerDlg<Pers, PersList> {
	/**
	 * updateActions reads entries by position (0 new, 1 rename, 2 delete), and init casts entry 1
	 * to RenameAction, so this order must stay fixed.
	 */
	private final Action[] d_actions = new Action[] { new NewAction(),
			new RenameAction<Pers>(this, Intl.__("person")),
			new DeleteAction() };
	
	private final IEditor d_editor;
	private PersList d_mgr = null;
	
	public PersManagerDlg(JFrame owner) {
		super(owner, Intl.__("Edit PERS"));
		d_editor = new PersEditor(this);
		
		// d_mgr is still null here, so all three actions start disabled.
		updateActions();
	}

	
	/**
	 * Update the enable statuses of the actions
	 */
	public void updateActions() {
		d_actions[0].setEnabled(d_mgr != null);
		// Rename and delete also need a selected row; an index of -1 means no selection.
		d_actions[1].setEnabled(d_mgr != null && getList().getSelectedIx() > -1);
		d_actions[2].setEnabled(d_mgr != null && getList().getSelectedIx() > -1);
	}

	public void valueChanged(ListSelectionEvent evt) {
		super.valueChanged(evt);
		updateActions();
	}
	
	/**
	 * Sets the model for the dialog
	 * @param mgr the list (cannot be null)
	 * @param init the starting item to select (can be null)
	 */
	public void init(PersList mgr, Pers init) {
		d_mgr = mgr;
		((RenameAction<Pers>)d_actions[1]).init(mgr);
		super.init(d_mgr, d_editor, d_actions, init);
		updateActions();
	}
	
	//the actions supported by this dialog
	private class NewAction extends guiAction {
		public NewAction() {
			super(Intl.__("New..."));
		}

		public void actionPerformed(ActionEvent e) {
			// If preSave returns false, no new person is created.
			if (!preSave()) return;

			// The suggested name is built from "person" and made unique within d_mgr.
			String initName = Util.getUniqueName(d_mgr, Intl.__("person"));

			NewPersDlg dlg = new NewPersDlg(PersManagerDlg.this, d_mgr,
					initName);
			if (dlg.doModal() != BUTTON_OK)
				return;

			Pers rec = new Pers(dlg.getName(), dlg.getDefaults());
			// The add runs as a task under the label "New PERS" instead of changing d_mgr
			// directly.
			Task tAdd = d_mgr.taskAdd(rec);
			PyroMod domain = d_mgr.getDomain();
			domain.getTaskManager().exec(tAdd, Intl.__("New PERS"));
			// The view is refreshed before selecting rec; updateActions then enables rename and
			// delete for that selection.
			getList().updateModelView(d_mgr);
			getList().select(rec);
			updateActions();
		}
	}
}
