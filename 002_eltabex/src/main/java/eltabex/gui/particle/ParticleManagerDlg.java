package eltabex.gui.particle;

import java.awt.event.ActionEvent;

import javax.swing.Action;
import javax.swing.JFrame;
import javax.swing.event.ListSelectionEvent;

import eltabex.Intl;
import eltabex.PyroMod;
import eltabex.domain.particle.Particle;
import eltabex.domain.particle.ParticleList;
import eltabex.gui.ManagerDlg;
import eltabex.gui.RenameAction;

import melvotra.gui.IEditor;
import melvotra.gui.guiAction;
import melvotra.util.Task;

/**
 * Dialog that the user invokes to make changes to the particles in the
 * model.
 */
public class ParticleManagerDlg extends ManagerDlg {
	/**
	 * Actions to perform from the main dialog.
	 */
	private final Action[] d_actions = {
		new NewAction(),
		new LibraryAction(Particle.class),
		new RenameAction<>(this, Intl.__("particle")),
		new DeleteAction()
	};
	/**
	 * Particle editor.
	 */
	private final IEditor d_editor = new ParticleParamPanel(this);
	/**
	 * Particle list manager governing the dialog.
	 */
	private ParticleList d_mgr = null;

	/**
	 * Construct particle change dialog based on the specified owner frame.
	 */
	public ParticleManagerDlg(JFrame owner) {
		super(owner, Intl.__("Edit Particles"), true);
	}

	/**
	 * Update actions based on current selection and manager.
	 */
	private void updateActions() {
		// The indices follow the order of d_actions: 0 is New, 2 is Rename and 3 is Delete. Rename
		// and Delete need both a manager and a selected row. Reordering the array breaks these
		// lines.
		int ix = getList().getSelectedIx();
		d_actions[0].setEnabled(d_mgr != null);
		d_actions[2].setEnabled(d_mgr != null && ix > -1);
		d_actions[3].setEnabled(d_mgr != null && ix > -1);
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
	public void init(ParticleList mgr, Particle init) {
		// d_mgr is assigned first because updateActions, called last, reads it. The cast below
		// relies on index 2 holding the RenameAction.
		d_mgr = mgr;
		((RenameAction)d_actions[2]).init(mgr);
		super.init(d_mgr, d_editor, d_actions, init);
		updateActions();
	}

	/**
	 * Private class directing the creation of particles.
	 */
	private class NewAction extends guiAction {
		/**
		 * Construct the action with the specified GUI name.
		 */
		public NewAction() {
			super(Intl.__("New..."));
		}

		/**
		 * Launch the action.
		 */
		@Override
		public void actionPerformed(ActionEvent e) {
			// A false result from preSave cancels the action before the dialog opens.
			if (!preSave()) {
				return;
			}

			NewParticleDlg dlg = new NewParticleDlg(d_mgr);
			// Any result other than 1 leaves the particle list untouched.
			if (dlg.doModal() != BUTTON_OK) {
				return;
			}

			Particle part = dlg.create();
			// The add runs as a task through the domain's task manager under the label "New
			// Particle". It is not applied to the list directly.
			Task tAdd = d_mgr.taskAdd(part);
			PyroMod domain = d_mgr.getDomain();
			domain.getTaskManager().exec(tAdd, Intl.__("New Particle"));
			// The view is rebuilt from the manager before selecting, so the new particle is in the
			// list when select runs.
			getList().updateModelView(d_mgr);
			getList().select(part);
			updateActions();
		}
	}
}
