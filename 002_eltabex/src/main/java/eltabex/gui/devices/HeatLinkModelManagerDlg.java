package eltabex.gui.devices;

import java.awt.event.ActionEvent;

import javax.swing.Action;
import javax.swing.JFrame;
import javax.swing.event.ListSelectionEvent;

import eltabex.Intl;
import eltabex.PyroMod;
import eltabex.domain.devices.detectors.HeatLinkModel;
import eltabex.domain.devices.detectors.HeatLinkModelMgr;
import eltabex.domain.tasks.SelectTask;
import eltabex.gui.ManagerDlg;
import eltabex.gui.RenameAction;

import melvotra.gui.IEditor;
import melvotra.gui.guiAction;
import melvotra.util.Task;

/**
 * The Heat Detector Models dialog.  Inherits from the @see ManagerDlg framework.
 * 
 */
public class HeatLinkModelManagerDlg extends ManagerDlg
{
	private final Action d_actions[];								// Actions supported by the heat
																	// detection models manager.
	
	private final IEditor d_editor;									// The editor for heat detection models.	
	private HeatLinkModelMgr d_heatMgr;								// The heat detection models manager.
	private JFrame d_owner = null;									// Store the owner.

	/**
	 * Creates a new heat detector models dialog.
	 * @param owner the owner of the dialog.
	 */
	public HeatLinkModelManagerDlg(JFrame owner)
	{
		super(owner, Intl.__("Heat Detector Models"));
		
		d_owner = owner;

		// The order of this array is fixed: updateActions and init reach the actions by index (0
		// New, 2 Rename, 3 Delete). Any reordering must be matched in both places.
		d_actions = new Action[] {
			new NewAction(),
			new LibraryAction(HeatLinkModel.class),
			new RenameAction<HeatLinkModel>(this, Intl.__("heat link model")),
			new DeleteAction()
		};
		
		d_editor = new HeatLinkModelPanel(this);
	}
	
	/**
	 * Updates the states of the actions supported by the heat detection models manager.
	 */
	private void updateActions()
	{
		// An index of -1 means nothing is selected. New needs only a manager; Rename and Delete
		// also need a selected model.
		final int selIx = getList().getSelectedIx();
		
		d_actions[0].setEnabled(d_heatMgr != null);
		d_actions[2].setEnabled(d_heatMgr != null && selIx > -1);
		d_actions[3].setEnabled(d_heatMgr != null && selIx > -1);
	}
	
	@Override
	public void valueChanged(ListSelectionEvent evt)
	{
		super.valueChanged(evt);
		// Enablement is re-evaluated after the base class has handled the new selection.
		updateActions();
	}
	
	/**
	 * Initializes the heat detection models manager and editor.
	 * @param heatMgr the heat detection models manager.
	 * @param heat the heat detection model to select.
	 */
	public void init(HeatLinkModelMgr heatMgr, HeatLinkModel heat)
	{
		// The manager is stored and handed to RenameAction before super.init. updateActions runs
		// after super.init so it sees the list built from this manager.
		d_heatMgr = heatMgr;
		((RenameAction)d_actions[2]).init(d_heatMgr);
	
		super.init(d_heatMgr, d_editor, d_actions, heat);
	
		updateActions();
	}
	
	/**
	 * Action to handle the creation of a new heat detection model.
	 */
	private class NewAction extends guiAction
	{
		public NewAction()
		{
			super(Intl.__("New") + "...");
		}

		public void actionPerformed(ActionEvent evt)
		{
			// If preSave returns false, nothing is created.
			if (!HeatLinkModelManagerDlg.this.preSave())
				return;

			HeatLinkModelManagerDlg.this.getList().getSelectedIx();

			final PyroMod domain = HeatLinkModelManagerDlg.this.d_heatMgr.getDomain();
			final NewHeatLinkModelDlg dlg = new NewHeatLinkModelDlg(domain);

			// Only a result of 1 from doModal adds a model. Any other result leaves the manager
			// unchanged.
			if (dlg.doModal() == BUTTON_OK)
			{
				final HeatLinkModel newHeatLinkModel= new HeatLinkModel(dlg.getHeatLinkName());
				final Task t = HeatLinkModelManagerDlg.this.d_heatMgr.taskAdd(newHeatLinkModel);

				// The add task is wrapped in a SelectTask and run through the task manager as one
				// task under a single name.
				final SelectTask wrapper = new SelectTask(domain, newHeatLinkModel);
				wrapper.addTask(t);

				domain.getTaskManager().exec(wrapper, Intl.__("New Heat Detector Link Model"));
				// The list is refreshed from the manager first, so the new model is in it before
				// select is called.
				HeatLinkModelManagerDlg.this.getList().updateModelView(HeatLinkModelManagerDlg.this.d_heatMgr);
				HeatLinkModelManagerDlg.this.getList().select(newHeatLinkModel);

				HeatLinkModelManagerDlg.this.d_editor.getEditorPanel().setModified(false);
				HeatLinkModelManagerDlg.this.updateActions();
			}
		}
	}
}
