/*
 * Builds the manager dialog for sprinkler link models, pairing the ManagerDlg list with a
 * SprinklerLinkModelPanel editor and four actions: new, library, rename and delete. A caller must
 * call init with a manager before the actions are usable, because NewAction reads the manager and
 * updateActions keeps new, rename and delete disabled while it is null. Each list selection change
 * re-runs updateActions, so rename and delete follow whether a row is selected. A new model is
 * added through the domain's task manager inside a SelectTask; the list is then refreshed and the
 * model selected.
 */
package eltabex.gui.devices;

import java.awt.event.ActionEvent;

import javax.swing.Action;
import javax.swing.JFrame;
import javax.swing.event.ListSelectionEvent;

import eltabex.Intl;
import eltabex.PyroMod;
import eltabex.domain.devices.detectors.SprinklerLinkModel;
import eltabex.domain.devices.detectors.SprinklerLinkModelMgr;
import eltabex.domain.tasks.SelectTask;
import eltabex.gui.ManagerDlg;
import eltabex.gui.RenameAction;

import melvotra.gui.IEditor;
import melvotra.gui.guiAction;
import melvotra.util.Task;

/**
 * Sprinkler Link Model Dialog.
 */

public class SprinklerLinkModelManagerDlg extends ManagerDlg {

	public SprinklerLinkModelManagerDlg(JFrame owner) {
		super(owner, Intl.__("Sprinkler Link Models"));

		d_owner = owner;
		
		// Array order matters: updateActions and init address entries by index (0 new, 2 rename, 3
		// delete), so reordering breaks the enabling and the RenameAction cast.
		d_actions = new Action[] { 
			new NewAction(), 
			new LibraryAction(SprinklerLinkModel.class), 
			new RenameAction(this, Intl.__("sprinkler link model")),
			new DeleteAction()
		};

		d_editor = new SprinklerLinkModelPanel(this);
	}
	
	//-------------------------------------------------------------------------------------------------------
	//                                             ACTIONS
	//-------------------------------------------------------------------------------------------------------
	
	private void updateActions() {
		// A value above -1 is treated as a selected row.
		int selIx = getList().getSelectedIx();
		d_actions[0].setEnabled(d_sprinklerMgr != null);
		d_actions[2].setEnabled(d_sprinklerMgr != null && selIx > -1);
		d_actions[3].setEnabled(d_sprinklerMgr != null && selIx > -1);
	}

	public void valueChanged(ListSelectionEvent evt) {
		// The base handling runs first; the action states are then recomputed for the new
		// selection.
		super.valueChanged(evt);
		updateActions();
	}

	public void init(SprinklerLinkModelMgr sprinklerMgr, SprinklerLinkModel sprinkler) {
		d_sprinklerMgr = sprinklerMgr;
		((RenameAction)d_actions[2]).init(sprinklerMgr);
		super.init(d_sprinklerMgr, d_editor, d_actions, sprinkler);
		updateActions();
	}

	private class NewAction extends guiAction {

		public NewAction() {
			super(Intl.__("New") + "...");
		}

		public void actionPerformed(ActionEvent evt) {
			// If preSave returns false, the action ends before any dialog or task is created.
			if (!preSave())
				return;

			getList().getSelectedIx();

			PyroMod domain = d_sprinklerMgr.getDomain();

			// Prompt for a model name
			NewSprinklerLinkModelDlg dlg = new NewSprinklerLinkModelDlg(domain);

			if (dlg.doModal() == BUTTON_OK) {
				SprinklerLinkModel newSprinklerLinkModel = new SprinklerLinkModel(dlg.getSprinklerLinkName());
				Task t = d_sprinklerMgr.taskAdd(newSprinklerLinkModel);

				// The add task is not run directly but added to a SelectTask, which the task
				// manager executes under the given name.
				SelectTask wrapper = new SelectTask(domain, newSprinklerLinkModel);
				wrapper.addTask(t);

				domain.getTaskManager().exec(wrapper, Intl.__("New Sprinkler Link Model"));

				// Notify the list
				getList().updateModelView(d_sprinklerMgr);
				getList().select(newSprinklerLinkModel);
				
				// Clearing the flag after selecting means the newly selected model does not start
				// out marked as edited.
				d_editor.getEditorPanel().setModified(false);
				updateActions();
			}
		}
	}

	private final Action[] 			d_actions;
	private final IEditor			d_editor;
	private SprinklerLinkModelMgr	d_sprinklerMgr;	
	private JFrame					d_owner;
}
