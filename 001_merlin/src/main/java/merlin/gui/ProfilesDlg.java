package merlin.gui;

import java.awt.Component;
import java.awt.EventQueue;
import java.awt.event.ActionEvent;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashSet;
import java.util.LinkedHashSet;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.JFrame;
import javax.swing.JOptionPane;
import javax.swing.event.ListSelectionEvent;

import merlin.Intl;
import merlin.MerlinApp;
import merlin.actions.Delete;
import merlin.data.ICompElement;
import merlin.data.MerlinData;
import merlin.data.OccProfile;
import merlin.unitsystem.UnitSystem;

import melvotra.gui.IEditor;

/**
 * Profile manager dialog. Its actions stay disabled until init assigns a manager.
 */
public class ProfilesDlg extends ManagerDlg<OccProfile, ManagerDlg.IManager<OccProfile>> {
	private final IEditor<OccProfile> d_editor = new ProfilesPanel(this);
	/**
	 * updateActions relies on this order by index: 0 New, 1 Rename, 2 Delete.
	 */
	private final Action[] d_actions = {
		new NewAction(),
		new RenameAction(),
		new ProfDeleteAction()
	};
	
	private ManagerDlg.IManager<OccProfile> d_mgr;

	public ProfilesDlg(JFrame mainFrm, UnitSystem unitSystem) {
		super(mainFrm, Intl.__("Edit Profiles"));
		updateActions();
	}
	
	public void updateActions() {
		//enable 'New' if manager is assigned
		d_actions[0].setEnabled(d_mgr != null);
		//enable Rename if a profile is selected
		d_actions[1].setEnabled(d_mgr != null && getList().getSelectedIx() > -1);
		//enable Delete if a profile is selected and it is not the only one
		d_actions[2].setEnabled(d_mgr != null 
				&& getList().getSelectedIx() > -1 
				&& getList().getNumItems() > 1);
	}
	

    /**
     * {@inheritDoc}
     */
    @Override
    public void valueChanged(ListSelectionEvent e) {
    	super.valueChanged(e);
    	updateActions();
    }

	
	public void init(MerlinData results, 
			ManagerDlg.IManager<OccProfile> mgr, 
			OccProfile selOcc) {
		
		// The manager must be set before super.init and updateActions, which read it.
		d_mgr = mgr;
		super.init(results, d_mgr, d_editor, d_actions);
		updateActions();
		
		if (selOcc != null) getList().select(selOcc);
	}
	
	private String promptForName(MerlinData data, String oldName) {
		
		Collection<String> oldNames = new HashSet<String>();
		for(ICompElement elem : data.profiles.getMembers())
		{
			String elName = (String)elem.getProperty(OccProfile.PROP_NAME);
			oldNames.add(elName);
		}
		
		return promptForName(this, oldName, oldNames);
	}

	/**
	 * Returns null on cancel. Otherwise it returns a non-empty name that either equals defName or
	 * is not in oldNames. Keeping the current name is allowed even though it is in oldNames.
	 */
	private String promptForName(Component parent, String defName, Collection<String> oldNames)
	{
		String newName = null;
		int c = 0; // count
		boolean hasName = false;
		boolean nameEqual = false;
		boolean nameExists = false;
		
		String dlgName = Intl.__("Name");

		// The counter terms only force the first pass. After that, the loop repeats while the name
		// is empty or clashes with another name.
		while (
			(c++ == 0) 	// always run the first iteration
			|| c < 2 || !hasName || !(nameEqual || !nameExists) // stop if valid
		) {
			newName = JOptionPane.showInputDialog(parent, dlgName, defName);
			if (newName == null) return null; // user pressed cancel
			hasName = (newName.length() > 0);
			// The comparison is case-sensitive. defName must be non-null.
			nameEqual = defName.equals(newName);
			nameExists = oldNames.contains(newName);
			if (!hasName)
				JOptionPane.showMessageDialog(parent, 
					Intl.__("Please provide a name."), 
					Intl.__("Invalid Entry"), 
					JOptionPane.ERROR_MESSAGE);
			else if (!nameEqual && nameExists)
				JOptionPane.showMessageDialog(parent, 
					Intl.__("The name \"") + newName + Intl.__("\" is already in use."), 
					Intl.__("Invalid Entry"), 
					JOptionPane.ERROR_MESSAGE);
		}

		return newName;
	}

	private class ProfDeleteAction extends DeleteAction {
		
		@Override
		public void actionPerformed(ActionEvent e){
			//get selected occ profile from list
			final int itemIx = getList().getSelectedIx();
			final OccProfile selected = getList().getItem(itemIx);

			// The check and the delete run as a worker op, after any earlier op. The list refresh
			// is queued back onto the event thread.
			Runnable thread = new Runnable() {
				@Override
				public void run() {
					//list to store occ profile
					LinkedHashSet<OccProfile> occProfList = new LinkedHashSet<OccProfile>(
							Arrays.asList(selected));
					//get the merlin application and merlindata
					MerlinApp app = MerlinApp.getApp();
					MerlinData data = app.getData();
					//check if deleting occupancy profile can be done
					boolean okay = Delete.checkDoorsAndProfiles(occProfList, app, data);
					if (okay) {
						//delete the occupancy profile
						Delete.deleteAll(data, occProfList);
					}
					//redo the list using the same dialog
					EventQueue.invokeLater(new Runnable() {
						@Override
						public void run() {
							getList().updateModelView(d_mgr);
							//disable modified flag if it is true
							d_editor.getEditorPanel().setModified(false);
							int indexInList = -1;
							// Select the previous item. If the first item was removed, select the
							// new first item when one remains. For example, deleting index 3
							// selects 2, and deleting index 0 selects 0. This also runs when the
							// delete was refused.
							if(itemIx - 1 < 0 && d_mgr.size() > 0)
								indexInList = 0;
							else
								indexInList = itemIx - 1;
							getList().select(indexInList);
							//re-initialise the editor if the selected index did not change
							if(indexInList == itemIx)
								d_editor.init(getList().getItem(indexInList));
							updateActions();
						}
					});
				}
			};
			// Disabled until the refresh, so a second click cannot queue the same profile again.
			setEnabled(false);
			MerlinApp.getApp().getData().pushWorkerOp(thread);
		}
	}
	private class NewAction extends AbstractAction {
		public NewAction() {
			super(Intl.__("New..."));
		}

		@Override
		public void actionPerformed(ActionEvent e) {
			//if oc profile was modified
			if (d_editor.isModified()) {
				//show confirmation
				int ret = showConfirm();
				//if cancel
				if (ret == JOptionPane.CANCEL_OPTION)
					return;
				//if yes
				if (ret == JOptionPane.YES_OPTION) {
					//return if problem occur during applying changes
					if(!handleYes())
						return;
				}
			}
			MerlinData data = getMerlinData();
			
			// The generated name is only the default. The user may replace it.
			String defName = data.profNameGen.nextName();
			String name = promptForName(data, defName);
			if (name == null)
				return;
			OccProfile occ = new OccProfile();
			occ.setProperty(OccProfile.PROP_NAME, name);
			data.profiles.add(occ);
			getList().updateModelView(d_mgr);
			getList().select(occ);
			
			//make sure the panel is not in modified state after adding new profile
			d_editor.getEditorPanel().setModified(false);
			updateActions();
		}
	}

	private class RenameAction extends AbstractAction {
		public RenameAction() {
			super(Intl.__("Rename..."));
		}

		@Override
		public void actionPerformed(ActionEvent e) {
			// Relies on Rename being enabled only while a profile is selected.
			int ix = getList().getSelectedIx();
			OccProfile x = getList().getItem(ix);
			MerlinData data = getMerlinData();
			String oldName = (String)x.getProperty(OccProfile.PROP_NAME);
			// Passing the old name as the default lets an unchanged name pass the duplicate check.
			String newName = promptForName(data, oldName);
			if (newName == null)
				return;
			x.setProperty(OccProfile.PROP_NAME, newName);
			getList().updateModelView(d_mgr);
			updateActions();
		}
	}
}
