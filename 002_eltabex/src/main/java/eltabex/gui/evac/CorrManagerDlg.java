/*
 * Manages the corridor list by pairing a CorrEditor with New, Rename and Delete actions and
 * handing them to the ManagerDlg base through init. Until init supplies a CorrList, every action
 * is disabled, and Rename and Delete also need a selected row. New creates a corridor through the
 * domain's task manager and then selects it.
 */
package eltabex.gui.evac;

import java.awt.event.ActionEvent;

import javax.swing.Action;
import javax.swing.JFrame;
import javax.swing.event.ListSelectionEvent;

import eltabex.Intl;
import eltabex.PyroMod;
import eltabex.domain.GridList;
import eltabex.domain.evac.Corr;
import eltabex.domain.evac.CorrList;
import eltabex.domain.managers.Util;
import eltabex.gui.ManagerDlg;
import eltabex.gui.NewDlg;
import eltabex.gui.RenameAction;
import eltabex.unitsystem.UnitSystem;

import melvotra.gui.IEditor;
import melvotra.gui.guiAction;
import melvotra.util.Task;

public class CorrManagerDlg extends ManagerDlg<Corr, CorrList> {

    /**
     * The order matters: updateActions addresses New at 0, Rename at 1 and Delete at 2.
     */
    private final Action[] d_actions;
    private final IEditor d_editor;
    private CorrList d_mgr;   

    public CorrManagerDlg(JFrame owner, UnitSystem uSys, GridList grids){
        super(owner, Intl.__("Edit Corridors"));
        d_editor = new CorrEditor(uSys, grids);
        d_actions = new Action[] { new NewAction(),
                                   new RenameAction<Corr>(this, Intl.__("CORR")),
                                   new DeleteAction() };
        d_mgr = null;
        updateActions();
    }

    /**
     * getSelectedIx returns -1 when nothing is selected, which disables Rename and Delete.
     */
    public void updateActions() {
        d_actions[0].setEnabled(d_mgr != null);
        d_actions[1].setEnabled(d_mgr != null && getList().getSelectedIx() > -1);
        d_actions[2].setEnabled(d_mgr != null && getList().getSelectedIx() > -1);
    }

    /**
     * The base handling runs first, then the action states follow the new selection.
     */
    public void valueChanged(ListSelectionEvent evt) {
        super.valueChanged(evt);
        updateActions();
    }

    public void init(CorrList mgr, Corr init) {
        d_mgr = mgr;
        ((RenameAction)d_actions[1]).init(mgr);            
        super.init(d_mgr, d_editor, d_actions, init);
        this.updateActions();
    }

    private class NewAction extends guiAction {

        public NewAction(){
            super(Intl.__("New..."));
        }

        public void actionPerformed(ActionEvent e){
            // A false preSave aborts creation before any dialog opens.
            if(!preSave()){
                return;
            }

            Util.getUniqueName(d_mgr, Intl.__("corr"));

            NewDlg dlg = new NewDlg(d_mgr, Intl.__("corr"), Intl.__("Corridor"));
            if(dlg.doModal() != BUTTON_OK){
                return;
            }

            Corr rec = new Corr(dlg.getName());
            // The add is wrapped in a Task and run through the domain's task manager rather than
            // changing the list directly; the view is then refreshed from the list and the new
            // record selected.
            Task tAdd = d_mgr.taskAdd(rec);
            PyroMod domain = d_mgr.getDomain();
            domain.getTaskManager().exec(tAdd, Intl.__("New CORR"));
            getList().updateModelView(d_mgr);
            getList().select(rec);
            updateActions();
        }
    }
}
