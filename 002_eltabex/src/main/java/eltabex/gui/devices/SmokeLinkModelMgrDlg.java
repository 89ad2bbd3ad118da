/*
 * Shows the SmokeLinkModels of a SmokeLinkModelMgr in a list, with a SmokeLinkModelEditor for the
 * selected model and four actions: new, library, rename and delete. init has to be given a manager
 * before New works; updateActions turns New on only when a manager is set, and Rename and Delete
 * only while a list row is selected. New asks for a name in a small modal dialog, then creates the
 * model, makes it unique and adds it through the domain's task manager before selecting it in the
 * list.
 */
package eltabex.gui.devices;

import java.awt.Component;
import java.awt.Font;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.event.ActionEvent;

import javax.swing.Action;
import javax.swing.DefaultListCellRenderer;
import javax.swing.JFrame;
import javax.swing.JList;
import javax.swing.event.ListSelectionEvent;

import eltabex.Intl;
import eltabex.PyroMod;
import eltabex.domain.boundcond.mat.Material;
import eltabex.domain.devices.detectors.SmokeLinkModel;
import eltabex.domain.devices.detectors.SmokeLinkModelMgr;
import eltabex.domain.managers.Util;
import eltabex.gui.ManagerDlg;
import eltabex.gui.RenameAction;

import melvotra.gui.Application;
import melvotra.gui.GridBagUtil;
import melvotra.gui.IEditor;
import melvotra.gui.guiAction;
import melvotra.gui.guiDialog;
import melvotra.gui.guiLabel;
import melvotra.gui.guiPanel;
import melvotra.gui.guiTextField;
import melvotra.util.TaskManager;

public class SmokeLinkModelMgrDlg
extends ManagerDlg<SmokeLinkModel, SmokeLinkModelMgr> {

	public SmokeLinkModelMgrDlg(JFrame owner) {
		super(owner, Intl.__("Smoke Detector Models")); //$NON-NLS-1$
		
		d_editor = new SmokeLinkModelEditor();
		updateActions();
	} // End SmokeLinkModelMgrDlg

	
	/**
	 * Indices follow d_actions: 0 is New, 2 is Rename, 3 is Delete; index 1 is not touched here.
	 */
	public void updateActions() {
		d_actions[0].setEnabled(d_mgr != null);
		// getSelectedIx returns -1 when no row is selected.
		d_actions[2].setEnabled(d_mgr != null && getList().getSelectedIx() > -1);
		d_actions[3].setEnabled(d_mgr != null && getList().getSelectedIx() > -1);
	}
	
	@Override
	public void valueChanged(ListSelectionEvent evt) {
		super.valueChanged(evt);
		updateActions();
	}
	
	
	/**
	 * The rename action gets the manager before the base class is set up, and the action states
	 * are refreshed last.
	 */
	public void init(SmokeLinkModelMgr cmgr, SmokeLinkModel init) {
		d_mgr = cmgr;
		((RenameAction)d_actions[2]).init(cmgr);
		super.init(d_mgr, d_editor, d_actions, init);
		updateActions();
	} //init


	@SuppressWarnings("serial")
	private class NewAction extends guiAction {
		public NewAction(){ super(Intl.__("New")); } //$NON-NLS-1$
		
		@Override
		public void actionPerformed(ActionEvent e) {
			
			// Pending edits of the current model must be handled first.
			if (!preSave() ) return;
			

			SmokeLinkModelEditor ed = (SmokeLinkModelEditor)d_editor;
			NewSMDlg dlg = new NewSMDlg(ed);
			
			

			PyroMod domain = d_mgr.getDomain();
			if (dlg.doModal() != BUTTON_OK) {
				return;
			}//End If

			SmokeLinkModel det = new SmokeLinkModel(dlg.getName());
			// The unique-name step runs at once outside the task manager, while the add below goes
			// through tMan.exec under its own label.
			d_mgr.taskMakeUnique(det).run();
			TaskManager tMan = domain.getTaskManager();
			tMan.exec(d_mgr.taskAdd(det), Intl.__("New Smoke Detector Link Model")); //$NON-NLS-1$
			
			// The list view is rebuilt from the manager before selecting, so the new model is
			// already in it.
			getList().updateModelView(d_mgr);
			
			getList().select(det);
			updateActions();
		}//End actionPerformed
	}//End class NewAction


	@SuppressWarnings("serial")
	private class NewSMDlg
	extends guiDialog {

		SmokeLinkModelEditor d_editor = null;
		private guiTextField d_name = null;


		public NewSMDlg(SmokeLinkModelEditor editor) {
			super(Application.getApp().getActiveFrame(), Intl.__("New Model"), BUTTON_OK | BUTTON_CANCEL); //$NON-NLS-1$
			d_editor = editor;

			// The name field starts with a generated unused name.
			d_name = new guiTextField(generateUniqueName());
			
			guiPanel dlgPanel = this.getDialogPane();
			dlgPanel.setLayout(new java.awt.GridBagLayout());
			
			GridBagUtil.add(dlgPanel, new guiLabel(new StringBuilder().append(Intl.__("Model Name")).append(":").toString()),//$NON-NLS-1$
					0,0, 1,1, 0,0, 6,12, GridBagConstraints.NONE, 0.0,0.0, GridBagConstraints.WEST);
			GridBagUtil.add(dlgPanel, d_name, 1,0, 1,1, 0,0, 6,0);
		}//End NewSMDlg cst


		@Override
		public boolean validateData() {
			if( !super.validateData() ) return false;

			String reqName = d_name.getText();
			if( d_mgr.get(reqName) != null ) {
				String msg = new StringBuilder()
					.append(Intl.__("Model name already in use.")).append("\n") //$NON-NLS-1$
					.append(Intl.__("Each model must have a unique name.")).toString(); //$NON-NLS-1$
				showMessageBox(msg);
				requestFocusHack();
				return false;
			}//End If

			if( d_name.getText().length() < 1 ) {
				String msg = Intl.__("You must name the model."); //$NON-NLS-1$
				showMessageBox(msg);
				requestFocusHack();
				return false;
			}//End If

			return true;
		}//End validateData


		@Override
		public int doModal() {
			return super.doModal();
		}//End doModal


		@Override
		public String getName() { return d_name.getValue(); }


		/**
		 *	Generates a model name not yet used by the manager.
		 */
		private String generateUniqueName() {
			// Uses the shared helper with the prefix "SD_MOD".
			return Util.getUniqueName(d_mgr, "SD_MOD");
		}//End generateUniqueName


		private boolean nameInUse(String name) {
			if( d_mgr.get(name) != null ) return true;
			return false;
		}//End nameInUse


		/**
		 * Shows each Material value by its name in an 11-point bold font; a null value keeps the
		 * default rendering.
		 */
		protected class typeCBRenderer extends DefaultListCellRenderer {
			private Font d_normalFont = new Font("Sans Serif",Font.BOLD,11);//$NON-NLS-1$
			
			@Override
			public Component getListCellRendererComponent(
					JList list, Object value, int index, boolean isSelected,
					boolean cellHasFocus) {
				super.getListCellRendererComponent(
						list, value, index, isSelected, cellHasFocus);

				Material surf = (Material)value;
				if( surf == null ) return this;

				String name = ((Material)value).getName();

				setText(name);
				setFont(d_normalFont);
				return this;
			}//End getListCellRendererComponent
		}//End class typeCBRenderer
		
	}//End class NewSMDlg


	private SmokeLinkModelMgr d_mgr;
	/**
	 * Array order matters: updateActions and init refer to these actions by index, and init casts
	 * index 2 to RenameAction.
	 */
	private final Action d_actions [] ={
		new NewAction(),
		new LibraryAction(SmokeLinkModel.class),
		new RenameAction(this, Intl.__("smoke link model")), //$NON-NLS-1$
		new DeleteAction()
	};
	/**
	 * Holds the SmokeLinkModelEditor built in the constructor; NewAction casts it back to that
	 * type.
	 */
	private final IEditor d_editor;

} // End SmokeLinkModelMgrDlg
