/*
 * Manages the model's measurement statistics in a ManagerDlg list, with StatisticsPanel as the
 * editor and New, Rename and Delete actions. init must be called with the manager before use: it
 * hands the manager to the rename action and the base dialog, then sets which actions are enabled.
 * The New action asks NewStatDlg for a statistic, adds it through the task manager, refreshes the
 * list and selects it.
 */
package eltabex.gui.output;

import java.awt.event.ActionEvent;

import javax.swing.Action;
import javax.swing.JFrame;
import javax.swing.event.ListSelectionEvent;

import eltabex.Intl;
import eltabex.PyroMod;
import eltabex.EltaBex;
import eltabex.domain.output.IMeasurementStat;
import eltabex.domain.output.StatisticMgr;
import eltabex.gui.ManagerDlg;
import eltabex.gui.RenameAction;

import melvotra.gui.IEditor;
import melvotra.gui.guiAction;
import melvotra.util.Task;

public class StatisticsDlg extends ManagerDlg<IMeasurementStat, StatisticMgr> {
    private final PyroMod d_model;

    private final Action[] d_actions;

    private final IEditor<IMeasurementStat> d_editor;

    private StatisticMgr d_mgr;

    public StatisticsDlg(JFrame owner) {
        super(owner, Intl.__("Edit Statistics"), true);

        d_model = EltaBex.getApp().getMediator();

        // Array order matters: updateActions and init address the actions by index as 0 New, 1
        // Rename, 2 Delete.
        d_actions = new Action[] { new NewAction(),
                new RenameAction<IMeasurementStat>(this,
                        Intl.__("statistic")), new ManagerDlg.DeleteAction() };

        d_editor = new StatisticsPanel(d_model);
    }

    public void init(StatisticMgr mgr, IMeasurementStat init) {
        d_mgr = mgr;
        ((RenameAction) d_actions[1]).init(mgr);
        // The rename action receives the manager before the base dialog is initialised with the
        // same manager.
        super.init(d_mgr, d_editor, d_actions, init);
        updateActions();
    }

    /**
     * New needs only a manager; Rename and Delete also need a selected list entry.
     */
    private void updateActions() {
        d_actions[0].setEnabled(d_mgr != null);
        d_actions[1].setEnabled(d_mgr != null && getList().getSelectedIx() > -1);
        d_actions[2].setEnabled(d_mgr != null && getList().getSelectedIx() > -1);
    }

    @Override
    public void valueChanged(ListSelectionEvent evt) {
        super.valueChanged(evt);
        updateActions();
    }

    private class NewAction extends guiAction {
        public NewAction() {
            super(Intl.__("New..."));
        }

        public void actionPerformed(ActionEvent e) {
            // If preSave returns false the action stops before NewStatDlg opens.
            if (!preSave())
                return;

            NewStatDlg dlg = new NewStatDlg(StatisticsDlg.this, d_model);
            if (dlg.doModal() == BUTTON_OK) {
                IMeasurementStat stat = dlg.createStat();
                // The add runs as a "New Statistic" task, then the list is rebuilt from the
                // manager so the new statistic is present before it is selected.
                Task task = d_mgr.taskAdd(stat);
                d_model.getTaskManager().exec(task, Intl.__("New Statistic"));
                getList().updateModelView(d_mgr);
                getList().select(stat);
                updateActions();
            }
        }
    }
}
