/*
 * Shows a manager dialog listing spray models, with New, Library, Rename and Delete actions and a
 * SprayModelPanel as the editor. init must supply the SprayModelMgr before the actions can work.
 * It wires the rename action, passes the manager, editor and actions to the base dialog, and then
 * refreshes enabling. New, Rename and Delete are enabled only while a manager is set, and the last
 * two also need a list selection.
 */
package eltabex.gui.devices;

import java.awt.event.ActionEvent;

import javax.swing.Action;
import javax.swing.JFrame;
import javax.swing.event.ListSelectionEvent;

import eltabex.Intl;
import eltabex.PyroMod;
import eltabex.domain.devices.sprayers.SprayModel;
import eltabex.domain.devices.sprayers.SprayModelMgr;
import eltabex.domain.particle.Particle;
import eltabex.domain.particle.WaterPartDesc;
import eltabex.domain.tasks.SelectTask;
import eltabex.gui.ManagerDlg;
import eltabex.gui.RenameAction;

import melvotra.gui.IEditor;
import melvotra.gui.guiAction;
import melvotra.util.FilteredSet;
import melvotra.util.Task;

public class SprayModelManagerDlg extends ManagerDlg {

	private final Action[] d_actions;
	private final IEditor d_editor;
	
	private SprayModelMgr d_sprayMgr;
	private JFrame d_owner;
	
	public SprayModelManagerDlg(JFrame owner)
	{
		super(owner, Intl.__("Spray Models"));
		
		d_owner = owner;
		
		d_actions = new Action[] { new NewAction(),
				new LibraryAction(SprayModel.class),
				new RenameAction<SprayModel>(this, Intl.__("spray model")),
				new DeleteAction() };
		
		d_editor = new SprayModelPanel(this);
	}
	
	private void updateActions()
	{
		// Action indices follow the constructor's array order: 0 New, 2 Rename, 3 Delete. The
		// library action at 1 is not toggled here.
		int selIx = getList().getSelectedIx();
		
		d_actions[0].setEnabled(d_sprayMgr != null);
		d_actions[2].setEnabled(d_sprayMgr != null && selIx > -1);
		d_actions[3].setEnabled(d_sprayMgr != null && selIx > -1);
	}
	
	public void valueChanged(ListSelectionEvent evt)
	{
		super.valueChanged(evt);
		updateActions();
	}
	
	public void init(SprayModelMgr sprayMgr, SprayModel init)
	{
		// The manager is stored before super.init so updateActions, which runs right after, sees
		// it.
		d_sprayMgr = sprayMgr;
		
		((RenameAction<SprayModel>)d_actions[2]).init(sprayMgr);
		
		super.init(d_sprayMgr, d_editor, d_actions, init);
		updateActions();
	}
	
	/**
	 * New spray model action
	 */
	private class NewAction extends guiAction
	{
		public NewAction() {
			super(Intl.__("New")+"...");
		}

		public void actionPerformed(ActionEvent evt)
		{
			// If preSave returns false, nothing is created.
			if (!preSave()) return;
			int selIx = getList().getSelectedIx();
			SprayModel spray = selIx >= 0 ? (SprayModel)getList().getItem(selIx) : null;
				
			NewSprayModelDlg dlg = new NewSprayModelDlg(d_sprayMgr);
			PyroMod domain = d_sprayMgr.getDomain();
			
			if (dlg.doModal() == BUTTON_OK)
			{
				String name = dlg.getSprayModelName();
				
				//use a particle if it exists
				Particle part = null;
				// An existing particle that passes the spray model filter is reused, taking the
				// first one found. If none exists, a water particle named PART is added through
				// the task manager, wrapped in a SelectTask.
				FilteredSet<Particle> parts = new FilteredSet<Particle>(domain.getPartList().toCollection(), Particle.class, SprayModel.getParticleFilter());
				if (parts.isEmpty())
				{
					part = new Particle(Intl.__("PART"), new WaterPartDesc());
					Task t = domain.getPartList().taskAdd(part);
					SelectTask wrapper = new SelectTask(domain, part);
					wrapper.addTask(t);
					domain.getTaskManager().exec(wrapper, Intl.__("New Particle"));
				}
				else part = parts.iterator().next();
								
				SprayModel newSprayModel = new SprayModel(name, part);

				// The add task is wrapped in a SelectTask on the new model and executed through
				// the domain's task manager.
				Task t = d_sprayMgr.taskAdd(newSprayModel);
				SelectTask wrapper = new SelectTask(domain,newSprayModel);
				wrapper.addTask(t);
				domain.getTaskManager().exec(wrapper,Intl.__("New Spray Model"));		
				
				// After the list is refreshed and the new model selected, the editor's modified
				// flag is cleared and the actions are re-enabled for the new selection.
				getList().updateModelView(d_sprayMgr);
				getList().select(newSprayModel);
				d_editor.getEditorPanel().setModified(false);
				updateActions();
			}
		}
	}
}
