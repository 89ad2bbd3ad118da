/*
 * Action that renames the item selected in a manager dialog's list, asking for a name until it is
 * acceptable. init must supply the manager before the action fires. The rename runs as a task
 * through the domain's task manager, after which the dialog reselects the item and refreshes its
 * list from the manager.
 */
package eltabex.gui;

import java.awt.event.ActionEvent;

import javax.swing.JOptionPane;

import eltabex.Intl;
import eltabex.PyroMod;
import eltabex.domain.INamed;
import eltabex.domain.managers.IUniquePyroManager;

import melvotra.gui.guiAction;

/**
 * Generic renaming action
 *
 */
public class RenameAction<T extends INamed>
 extends guiAction {

	/**
	 * objDesc names the object type in the blank-name error.
	 */
	public RenameAction(ManagerDlg<T, ? extends IUniquePyroManager<T>> owner, String objDesc) {
		super( Intl.__("Rename") + "...");
		d_owner = owner;
		d_desc = objDesc;
	}

	@SuppressWarnings("unchecked")
	public void init(IUniquePyroManager<?> mgr) {
		d_mgr = (IUniquePyroManager<T>) mgr;
	}

	@SuppressWarnings("unchecked")
	public void actionPerformed(ActionEvent e) {
		// A false result from preSave cancels the rename before the selection is read.
		if (!d_owner.preSave()) return;
		PyroMod domain = d_mgr.getDomain();

		int selIx = d_owner.getList().getSelectedIx();
		T rec = d_owner.getList().getItem(selIx);

		String newName;
		// ask until the name is non-blank and either unchanged or not in use
		for (;;) {
			newName = JOptionPane.showInputDialog(d_owner, Intl.__("Name") + ": ", rec.getName());
			// A null result means the prompt was cancelled, so nothing changes.
			if (newName == null) return;
			boolean valid = newName.trim().length() > 0;
			// Re-entering the current name is accepted even though the manager already holds it;
			// whitespace-only names are rejected, but the name is passed on as typed, surrounding
			// spaces included.
			boolean same = rec.getName().equals(newName);
			boolean contained = d_mgr.get(newName) != null;
			if (!valid) {
				String msg = String.format(Intl.__("You must assign a name to the %s."), d_desc);
				JOptionPane.showMessageDialog(d_owner, msg, Intl.__("Invalid Entry"), JOptionPane.ERROR_MESSAGE);
			} else if (!same && contained) {
				String msg = String.format(Intl.__("The name, \"%s,\" is already in use."), newName);
				JOptionPane.showMessageDialog(d_owner, msg, Intl.__("Invalid Entry"), JOptionPane.ERROR_MESSAGE);
			}
			if (valid && (same || !contained)) break;
		}

		// execute the name change, reselect the item and update
		domain.getTaskManager().exec(d_mgr.taskRename(rec, newName), Intl.__("Rename"));
		d_owner.initItem(rec);
		((ManagerDlg) d_owner).getList().updateModelView(d_mgr);
	};
	
	private final ManagerDlg<T, ? extends IUniquePyroManager<T>> d_owner;
	private IUniquePyroManager<T> d_mgr;
	
	private final String d_desc;
}
