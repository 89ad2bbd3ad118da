/*
 * Modal dialog for editing a material manager's materials. It hands ManagerDlg four actions and a
 * MaterialPanel editor, then keeps the actions' enabled state in step with the manager and the
 * list selection. init must run before the dialog is used, because it supplies the manager that
 * the rename action, the base dialog and updateActions all read. The New action opens
 * NewMaterialDlg, builds a material from the chosen template and runs its addition through the
 * domain's task manager.
 */
package eltabex.gui.boundcond;

import java.awt.event.ActionEvent;

import javax.swing.Action;
import javax.swing.JFrame;
import javax.swing.event.ListSelectionEvent;

import eltabex.Intl;
import eltabex.PyroMod;
import eltabex.domain.boundcond.mat.Material;
import eltabex.domain.boundcond.mat.MaterialManager;
import eltabex.domain.tasks.SelectTask;
import eltabex.gui.ManagerDlg;
import eltabex.gui.RenameAction;

import melvotra.gui.IEditor;
import melvotra.gui.guiAction;
import melvotra.util.Task;

public class MaterialManagerDlg extends ManagerDlg {
  private final Action[] d_actions;
  private final IEditor d_editor;

  private MaterialManager d_matMgr;

  private JFrame d_owner;

  public MaterialManagerDlg(JFrame owner) {
    super(owner,Intl.__("Edit Materials"),true);
    d_owner = owner;
    // The order of this array matters: updateActions and init reach the actions by index (0 new, 2
    // rename, 3 delete), and the library action at index 1 is never toggled here.
    d_actions = new Action[] {
      new NewAction(),
      new LibraryAction(Material.class),
      new RenameAction<Material>(this,Intl.__("material")),
      new DeleteAction()
    };
    d_editor = new MaterialPanel(this);
  }

  private void updateActions() {
    // Until init sets d_matMgr, every toggled action stays disabled. Rename and delete also need a
    // selected row, and an index of -1 means none is selected.
    int selIx = getList().getSelectedIx();
    d_actions[0].setEnabled(d_matMgr != null);
    d_actions[2].setEnabled(d_matMgr != null && selIx > -1);
    d_actions[3].setEnabled(d_matMgr != null && selIx > -1);
  }

  public void valueChanged(ListSelectionEvent evt) {
    super.valueChanged(evt);
    updateActions();
  }

  public void init(MaterialManager matMgr,Material init) {
    d_matMgr = matMgr;
    ((RenameAction)d_actions[2]).init(matMgr);
    super.init(d_matMgr,d_editor,d_actions,init);
    updateActions();
  }

  private class NewAction extends guiAction {
    public NewAction() {
      super(Intl.__("New") + "...");
    }

    public void actionPerformed(ActionEvent evt) {
      // When preSave reports false, the new-material dialog is never opened.
      if (!preSave())
        return;
      int selIx = getList().getSelectedIx();
      Material surf;
      
      // The selected material, if there is one, is passed on as the dialog's initial template;
      // with no selection the dialog gets null.
      if (selIx >= 0)
        surf = (Material)getList().getItem(selIx);
      else
        surf = null;
      NewMaterialDlg dlg = new NewMaterialDlg(d_matMgr,surf);
      PyroMod domain = d_matMgr.getDomain();
      
      if (dlg.doModal() == BUTTON_OK) {
        Material base = dlg.getBaseMat();
        // A null base means neither source combo was enabled, so nothing is created.
        if (base == null)
          return;
        Material newMaterial = new Material(
        				   dlg.getName(),
                           base.getPyrolysis(),
                           base.getThermalProps()
                        );

        // The add task is nested inside a SelectTask for the new material, so the task manager
        // runs both as one task named "New Material".
        Task addTask = d_matMgr.taskAdd(newMaterial);
        SelectTask wrapper = new SelectTask(domain,newMaterial);
        wrapper.addTask(addTask);
		domain.getTaskManager().exec(wrapper, Intl.__("New Material"));
		getList().updateModelView(d_matMgr);
		getList().select(newMaterial);
        // The editor is cleared of its modified flag after the list reselects the new material, so
        // the new entry starts unmodified.
        d_editor.getEditorPanel().setModified(false);
        updateActions();
      }
    }
  }
}
