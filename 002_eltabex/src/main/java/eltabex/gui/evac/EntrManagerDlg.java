/*
 * Lists entrance records in a manager dialog, edits the selected one through an EntrEditor, and
 * offers New, Rename and Delete actions. init must run before the dialog is used: it stores the
 * list, builds the editor from the list's domain and hands the actions to the base class. After
 * that, each selection change and each added record re-runs updateActions.
 */
package eltabex.gui.evac;

import java.awt.event.ActionEvent;

import javax.swing.Action;
import javax.swing.JFrame;
import javax.swing.event.ListSelectionEvent;

import eltabex.Intl;
import eltabex.PyroMod;
import eltabex.domain.evac.Entr;
import eltabex.domain.evac.EntrList;
import eltabex.domain.managers.Util;
import eltabex.gui.ManagerDlg;
import eltabex.gui.NewDlg;
import eltabex.gui.RenameAction;
import eltabex.unitsystem.UnitSystem;

import melvotra.gui.IEditor;
import melvotra.gui.guiAction;
import melvotra.util.Task;

public class EntrManagerDlg extends ManagerDlg<Entr, EntrList> {

    /**
     * Positions matter: updateActions enables actions by index and init casts index 1 to
     * RenameAction, so reordering this array breaks both.
     */
    private final Action[] d_actions =
            new Action[] {
                new NewAction(),
                new RenameAction<Entr>(this, Intl.__("ENTR")),
                new ManagerDlg.DeleteAction() };

    private EntrList d_mgr = null;

    /** Creates a new instance of EntrManagerDlg */
    public EntrManagerDlg(JFrame parent) {
        super(parent, Intl.__("Entrances"));
    }

    /**
     * New needs only a list. Rename and Delete also need a selected row (index above -1). Before
     * init, all three stay disabled.
     */
    public void updateActions() {
        d_actions[0].setEnabled(d_mgr != null);
        d_actions[1].setEnabled(d_mgr != null && getList().getSelectedIx() > -1);
        d_actions[2].setEnabled(d_mgr != null && getList().getSelectedIx() > -1);
    }

    public void init(EntrList mgr, UnitSystem uSys, Entr init) {
        d_mgr = mgr;

        PyroMod pyMod = mgr.getDomain();

        IEditor ed =
                new EntrEditor(uSys, pyMod.getPersList(), pyMod.getGridManager());

        ((RenameAction) d_actions[1]).init(mgr);
        super.init(d_mgr, ed, d_actions, init);
        updateActions();
    }

    public void valueChanged(ListSelectionEvent evt) {
        super.valueChanged(evt);
        updateActions();
    }

    /** Action: create a new ENTR */
    private class NewAction extends guiAction {

        public NewAction() {
            super(Intl.__("New"));
        }

        public void actionPerformed(ActionEvent ae) {
            // Returns without opening the name dialog when preSave reports false.
            if (!preSave()) return;

            Util.getUniqueName(d_mgr, Intl.__("ENTR"));
            NewDlg dlg = new NewDlg(d_mgr, Intl.__("ENTR"), Intl.__("Entrance"));
            if (dlg.doModal() != BUTTON_OK) return;

            Entr rec = new Entr(dlg.getName());

            // The record is added through a task run by the domain's task manager, not by changing
            // the list directly. The view is then rebuilt from the list so the new record exists
            // there and can be selected.
            Task tAdd = d_mgr.taskAdd(rec);
            PyroMod domain = d_mgr.getDomain();
            domain.getTaskManager().exec(tAdd, Intl.__("New ENTR"));

            getList().updateModelView(d_mgr);
            getList().select(rec);
            updateActions();
        }
    }
}
