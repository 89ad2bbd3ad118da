/*
 * Lists the incline and stairs records of an EvssList and lets the user create, rename and delete
 * them, with an EvssEditor showing the selected record. init keeps the list, builds the editor
 * from the unit system and the domain's grid manager, and passes the editor and actions to
 * ManagerDlg; actions must not run before that. A new record is added through the domain's task
 * manager, and then the view is refreshed and the record selected.
 */
package eltabex.gui.evac;

import java.awt.event.ActionEvent;

import javax.swing.Action;
import javax.swing.JFrame;
import javax.swing.event.ListSelectionEvent;

import eltabex.Intl;
import eltabex.PyroMod;
import eltabex.domain.evac.Evss;
import eltabex.domain.evac.EvssList;
import eltabex.domain.managers.Util;
import eltabex.gui.ManagerDlg;
import eltabex.gui.NewDlg;
import eltabex.gui.RenameAction;
import eltabex.unitsystem.UnitSystem;

import melvotra.gui.IEditor;
import melvotra.gui.guiAction;
import melvotra.util.Task;

public class EvssManagerDlg extends ManagerDlg<Evss, EvssList> {
    private class NewAction extends guiAction { 
        public NewAction() {
            super(Intl.__("New"));
        }

        @Override
        public void actionPerformed(ActionEvent ae) {
            // When preSave returns false, creation stops before the name dialog.
            if (!preSave())
                return;

            Util.getUniqueName(d_mgr, Intl.__("EVSS"));
            NewDlg<Evss, EvssList> dlg = new NewDlg<Evss, EvssList>(d_mgr, Intl.__("EVSS"), Intl.__("Incline/Stairs"));
            if (dlg.doModal() != BUTTON_OK) 
                return;

            Evss rec = new Evss(dlg.getName());
            // The add goes through a Task run by the domain's task manager under a label, not
            // through direct edits to the list.
            Task tAdd = d_mgr.taskAdd(rec);
            PyroMod domain = d_mgr.getDomain();
            domain.getTaskManager().exec(tAdd, Intl.__("New EVSS"));

            // The view is rebuilt from d_mgr before the select call, so that the new record is
            // already present in it.
            getList().updateModelView(d_mgr);
            getList().select(rec);
            updateActions();
        }
    }

    /**
     * updateActions and init rely on this order: New at 0, Rename at 1, Delete at 2, and index 1
     * is cast to RenameAction.
     */
    private final Action[] d_actions = {
            new NewAction(),
            new RenameAction<Evss>(this, Intl.__("EVSS")),
            new DeleteAction()
    };

    private EvssList d_mgr = null;

    public EvssManagerDlg(JFrame parent) {
        super(parent, Intl.__("Evac Holes"));
    }

    public void updateActions() {
        d_actions[0].setEnabled(d_mgr != null);
        // Rename and Delete need both a list and a selected row; an index of -1 means none is
        // selected.
        d_actions[1].setEnabled(d_mgr != null && 
                getList().getSelectedIx() > -1);        
        d_actions[2].setEnabled(d_mgr != null && 
                getList().getSelectedIx() > -1);        
    }

    public void init(EvssList mgr, UnitSystem uSys, Evss init) {
        // Set before anything else because updateActions and NewAction test d_mgr.
        d_mgr = mgr;

        PyroMod pyMod = mgr.getDomain();
        IEditor ed = new EvssEditor(uSys, pyMod.getGridManager());
        
        // the rename dlg needs a ptr to the manager
        ((RenameAction<?>)d_actions[1]).init(mgr);

        super.init(d_mgr, ed, d_actions, init);

        // Run after super.init so the button states match the selection that was just set up.
        updateActions();
    }

    @Override
    public void valueChanged(ListSelectionEvent evt) {
        // The base class handles the selection change first, and the buttons are then updated to
        // match the new selection.
        super.valueChanged(evt);
        updateActions();
    }
}
