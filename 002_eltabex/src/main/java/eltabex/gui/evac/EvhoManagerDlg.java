/*
 * Lists the evac-hole records of an EvhoList and lets the user create, rename and delete them,
 * with an EvhoEditor showing the selected record. init stores the list, builds the editor from the
 * domain's person, grid and evac lists, and passes the editor and actions to ManagerDlg. It must
 * run before any action is used, because every action reads d_mgr. Creating goes through the
 * domain's task manager, after which the list view is refreshed and the new record selected.
 */
package eltabex.gui.evac;

import java.awt.event.ActionEvent;

import javax.swing.Action;
import javax.swing.JFrame;
import javax.swing.event.ListSelectionEvent;

import eltabex.Intl;
import eltabex.PyroMod;
import eltabex.domain.evac.Evho;
import eltabex.domain.evac.EvhoList;
import eltabex.domain.managers.Util;
import eltabex.gui.ManagerDlg;
import eltabex.gui.NewDlg;
import eltabex.gui.RenameAction;
import eltabex.unitsystem.UnitSystem;

import melvotra.gui.IEditor;
import melvotra.gui.guiAction;
import melvotra.util.Task;

public class EvhoManagerDlg extends ManagerDlg<Evho, EvhoList> {
    private class NewAction extends guiAction { 
        public NewAction() {
            super(Intl.__("New"));
        }

        @Override
        public void actionPerformed(ActionEvent ae) {
            // If preSave returns false, the name dialog never opens and nothing is added.
            if (!preSave())
                return;

            Util.getUniqueName(d_mgr, Intl.__("EVHO"));
            NewDlg<Evho, EvhoList> dlg = new NewDlg<Evho, EvhoList>(d_mgr, Intl.__("EVHO"), Intl.__("Evac Hole"));
            if (dlg.doModal() != BUTTON_OK) 
                return;

            Evho rec = new Evho(dlg.getName());
            // The add is wrapped in a Task and run by the domain's task manager under a label,
            // rather than changing the list directly.
            Task tAdd = d_mgr.taskAdd(rec);
            PyroMod domain = d_mgr.getDomain();
            domain.getTaskManager().exec(tAdd, Intl.__("New EVHO"));

            getList().updateModelView(d_mgr);
            getList().select(rec);
            updateActions();
        }
    }

    /**
     * The order is fixed: updateActions and init address New, Rename and Delete as indexes 0, 1
     * and 2, and init casts index 1 to RenameAction.
     */
    private final Action[] d_actions = {
            new NewAction(),
            new RenameAction<Evho>(this, Intl.__("EVHO")),
            new DeleteAction()
    };

    private EvhoList d_mgr = null;

    public EvhoManagerDlg(JFrame parent) {
        super(parent, Intl.__("Evac Holes"));
    }

    public void updateActions() {
        d_actions[0].setEnabled(d_mgr != null);
        // A selected index of -1 means no row is selected, so Rename and Delete stay disabled
        // until one is.
        d_actions[1].setEnabled(d_mgr != null && 
                getList().getSelectedIx() > -1);        
        d_actions[2].setEnabled(d_mgr != null && 
                getList().getSelectedIx() > -1);        
    }

    public void init(EvhoList mgr, UnitSystem uSys, Evho init) {
        // Assigned first so that updateActions and NewAction, which both test d_mgr, see the list.
        d_mgr = mgr;

        PyroMod pyMod = mgr.getDomain();
        IEditor ed = new EvhoEditor(uSys, pyMod.getPersList(), 
                pyMod.getGridManager(), pyMod.getEvacList());
        
        // the rename dlg needs a ptr to the manager
        ((RenameAction<?>)d_actions[1]).init(mgr);

        super.init(d_mgr, ed, d_actions, init);

        updateActions();
    }

    @Override
    public void valueChanged(ListSelectionEvent evt) {
        super.valueChanged(evt);
        updateActions();
    }
}
