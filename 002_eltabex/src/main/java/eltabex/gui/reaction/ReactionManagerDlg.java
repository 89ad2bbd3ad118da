package eltabex.gui.reaction;

import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.event.ActionEvent;

import javax.swing.Action;
import javax.swing.JFrame;
import javax.swing.event.ListSelectionEvent;

import eltabex.Intl;
import eltabex.PyroMod;
import eltabex.domain.reaction.Reaction;
import eltabex.domain.reaction.ReactionList;
import eltabex.domain.tasks.SelectTask;
import eltabex.gui.ManagerDlg;
import eltabex.gui.RenameAction;

import melvotra.gui.GridBagUtil;
import melvotra.gui.IEditor;
import melvotra.gui.guiAction;
import melvotra.gui.guiCheckBox;
import melvotra.gui.guiPanel;
import melvotra.util.Task;

/**
 * Dialog that the user invokes to make gas-phase reaction changes.
 */
public class ReactionManagerDlg extends ManagerDlg<Reaction, ReactionList> {
	/**
	 * Actions to perform from the main dialog.
	 */
	private final Action[] d_actions = {
		new NewAction(),
		new LibraryAction(Reaction.class),
		new RenameAction<>(this, Intl.__("reaction")),
		new DeleteAction()
	};
	/**
	 * Reaction editor.
	 */
	private final IEditor<Reaction> d_editor = new ReactionConfigPanel();
	/**
	 * Reaction list manager governing the dialog.
	 */
	private ReactionList d_mgr = null;

	/**
	 * Construct reaction change dialog with the specified owner frame.
	 */
	public ReactionManagerDlg(JFrame frame) {
		super(frame, Intl.__("Edit Reactions"), true);
	}

	/**
	 * Panel for general reaction management tasks, such as model-wide options
	 * related to reactions.
	 */
	private static class ReacMgrEditor extends guiPanel
		implements IEditor<ReactionList> {

		/**
		 * Predict production of CO?
		 */
		private final guiCheckBox d_predictCO =
			new guiCheckBox(Intl.__("Predict CO production"));

		/**
		 * The check box takes both weights of 1.0, so it receives all extra space in the panel.
		 */
		public ReacMgrEditor() {
			setLayout(new GridBagLayout());
			GridBagUtil.add(this, d_predictCO, 0, 0, 1, 1,
				0, 0, 0, 0,
				GridBagConstraints.NONE, 1.0, 1.0, GridBagConstraints.WEST);
		}

		@Override
		public ReactionList preview(ReactionList previewObj) {
			// This editor has no preview object and always returns null.
			return null;
		}

		@Override
		public void init(ReactionList dataObj) {
			// A null list, as on the first init with null parameters, leaves the check box
			// unchanged.
			if (dataObj != null) {
				d_predictCO.setSelected(
					dataObj.getDomain().getSimParams().getMisc()
					.predictCOProd());
			}
		}

		@Override
		public ReactionList commit(ReactionList dataObj) {
			// The CO prediction flag is written through a task on the domain's task manager,
			// labelled "Save Reaction Changes". The same list object is returned whether or not it
			// was null.
			if (dataObj != null) {
				boolean predict = d_predictCO.isSelected();
				PyroMod med = dataObj.getDomain();
				Task t = med.getSimParams().getMisc().taskSetPredictCOProd(predict);
				med.getTaskManager().exec(t, Intl.__("Save Reaction Changes"));
			}

			return dataObj;
		}

		@Override
		public guiPanel getEditorPanel() {
			return this;
		}
	}

	/**
	 * Update actions based on current selection and manager.
	 */
	private void updateActions() {
		// The indices follow the order of d_actions: 0 is New, 1 is Library, 2 is Rename and 3 is
		// Delete. New and Library need only a manager. Rename and Delete also need a selected row.
		d_actions[0].setEnabled(d_mgr != null);
		d_actions[1].setEnabled(d_mgr != null);
		d_actions[2].setEnabled(d_mgr != null && getList().getSelectedIx() > -1);
		d_actions[3].setEnabled(d_mgr != null && getList().getSelectedIx() > -1);
	}

	/**
	 * Called when value changes in the list.
	 */
	@Override
	public void valueChanged(ListSelectionEvent evt) {
		super.valueChanged(evt);
		updateActions();
	}

	/**
	 * Initialize the dialog controls. This must be called before the dialog is
	 * displayed. The first time the dialog is displayed, this method may be
	 * called with null parameters to avoid GUI setup.
	 * @param mgr manager controlling the dialogue.
	 * @param init initial object to highlight, may be null
	 */
	public void init(ReactionList mgr, Reaction init) {
		// d_mgr is set before updateActions reads it, and the cast below relies on index 2 holding
		// the RenameAction. A new ReacMgrEditor is made on every init and passed alongside the
		// per-reaction editor.
		d_mgr = mgr;
		((RenameAction)d_actions[2]).init(mgr);
		super.init(d_mgr, d_editor, new ReacMgrEditor(), d_actions, init);
		updateActions();
	}

	/**
	 * Private class directing the creation of reactions.
	 */
	private class NewAction extends guiAction {
		/**
		 * Construct the action with the specified GUI name.
		 */
		public NewAction() {
			super(Intl.__("New")+"...");
		}

		/**
		 * Launch the action.
		 */
		@Override
		public void actionPerformed(ActionEvent e) {
			if (!preSave()) {
				return;
			}

			// The selected reaction, if any, is offered as the dialog's default template. With no
			// selection the dialog gets null.
			int selIx = getList().getSelectedIx();
			Reaction sugBase;
			if (selIx > -1) {
				sugBase = getList().getItem(selIx);
			}
			else {
				sugBase = null;
			}

			NewReactionDlg dlg = new NewReactionDlg(d_mgr, sugBase);
			// Any result other than 1 adds nothing.
			if (dlg.doModal() != BUTTON_OK) {
				return;
			}

			String name = dlg.getName();
			// This is null when the list was empty, and the new reaction then keeps its
			// constructor defaults instead of copying a base.
			Reaction base = dlg.getBaseReac();
			Reaction reac = new Reaction(name);
			if (base != null) {
				reac.imprint(base);
			}

			Task tsk = d_mgr.taskAdd(reac);
			PyroMod domain = d_mgr.getDomain();

			// The add task is wrapped in a SelectTask for the new reaction, so both run as one
			// "New Reaction" execution.
			SelectTask wrapper = new SelectTask(domain, reac);
			wrapper.addTask(tsk);
			domain.getTaskManager().exec(wrapper, Intl.__("New Reaction"));
			// The view is rebuilt from the manager before selecting, so the new reaction is
			// present when select runs.
			getList().updateModelView(d_mgr);
			getList().select(reac);
			updateActions();
		}
	}
}
