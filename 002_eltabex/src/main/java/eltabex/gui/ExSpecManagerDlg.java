/*
 * Shows a dialog for managing a simulation's extra species list: a shared ExSpecEditor for each
 * record, a list-wide SpecListEditor for the background species, and four actions. The constructor
 * creates the editor and actions, but the dialog only works once init supplies the list. init
 * stores the list in d_mgr, gives the rename action the list, and passes everything to the
 * ManagerDlg base. updateActions recomputes which actions are enabled from d_mgr and the current
 * selection. It runs after construction, init, every selection change and every successful New.
 */
package eltabex.gui;

import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.event.ActionEvent;
import java.util.List;

import javax.swing.Action;
import javax.swing.JFrame;
import javax.swing.event.ListSelectionEvent;

import eltabex.Intl;
import eltabex.PyroMod;
import eltabex.domain.ExSpec;
import eltabex.domain.ExSpecList;
import eltabex.domain.managers.Util;

import melvotra.gui.GridBagUtil;
import melvotra.gui.IEditor;
import melvotra.gui.guiAction;
import melvotra.gui.guiComboBox;
import melvotra.gui.guiLabel;
import melvotra.gui.guiPanel;
import melvotra.util.Task;
import melvotra.util.TaskManager;

/**
 * Allow specification of extra species for a simulation.
 */
public class ExSpecManagerDlg extends ManagerDlg<ExSpec, ExSpecList>
{
    /** Editor for the background species of the simulation. */
    private static class SpecListEditor extends guiPanel implements IEditor<ExSpecList>
    {
        /**
         * Offers the keys of ExSpecList.PREDEFINED as the choices for the background species.
         */
        private final guiComboBox<String> d_specCB;

        public SpecListEditor()
        {
            super(new GridBagLayout());
            d_specCB = new guiComboBox<String>(ExSpecList.PREDEFINED.keySet());
            guiLabel specLab = new guiLabel(Intl.__("Background Species:"));

            GridBagUtil.add(this,specLab, 0,0, 1,1,
                0,0, 0,6, GridBagConstraints.NONE,
                0d,0d, GridBagConstraints.WEST);
            GridBagUtil.add(this,d_specCB, 1,0, 1,1,
                0,0, 0,0, GridBagConstraints.NONE,
                0d,0d, GridBagConstraints.WEST);

            GridBagUtil.addGlue(this);
        }

        public ExSpecList preview(ExSpecList previewObj) { return null; }

        public guiPanel getEditorPanel() { return this; }

        /**
         * Reads the current background species from the domain's simulation parameters so the
         * combo box shows what is stored.
         */
        public void init(ExSpecList dataObj)
        {

            String bgSpec = dataObj.getDomain().getSimParams().
                                                        getMisc().getBackgroundSpecies();
            d_specCB.setSelectedItem(bgSpec);
        }

        /**
         * The change is applied by running a task through the domain's task manager under a named
         * label, not by setting the value directly; the same list object is returned.
         */
        public ExSpecList commit(ExSpecList dataObj)
        {
            String bgSpec = (String)d_specCB.getSelectedItem();

            PyroMod domain = dataObj.getDomain();
            Task t = domain.getSimParams().getMisc().taskSetBackgroundSpecies(bgSpec);
            domain.getTaskManager().exec(t, Intl.__("Save Extra Species Changes"));

            return(dataObj);
        }
    }


    private final IEditor d_editor;
    private final Action d_actions[];
    /**
     * Stays null until init runs; updateActions uses this null to keep New, Rename and Delete
     * disabled.
     */
    private ExSpecList d_mgr;


    /**
     * Construct.
     */
    public ExSpecManagerDlg(JFrame owner)
    {
        super(owner, Intl.__("Edit Extra Species"), true);

        d_editor = new ExSpecEditor();
        d_actions = new Action[]{
            new NewAction(),
            new LibraryAction(ExSpec.class),
            new RenameAction<ExSpec>(this,Intl.__("extra species")),
            new DeleteAction()
        };

        updateActions();
    }


    /**
     * Indexes follow the constructor's array order: 0 is New, 2 is Rename, 3 is Delete. New needs
     * only a list, while Rename and Delete also need a selected row (index above -1).
     */
    public void updateActions()
    {
        d_actions[0].setEnabled(d_mgr!=null);
        d_actions[2].setEnabled(d_mgr!=null && getList().getSelectedIx()>-1);
        d_actions[3].setEnabled(d_mgr!=null && getList().getSelectedIx()>-1);
    }

    public void valueChanged(ListSelectionEvent evt)
    {
        // The base class handles the selection first, so updateActions sees the new selected
        // index.
        super.valueChanged(evt);
        updateActions();
    }

    /**
     * Sets the extra species list to edit and initializes the dialog with it.
     */
    public void init(ExSpecList mgr)
    {
        // d_mgr is assigned before updateActions so New becomes enabled for this list.
        d_mgr = mgr;
        ((RenameAction<ExSpec>)d_actions[2]).init(mgr);

        // The same record editor is reused on every init, while a new SpecListEditor is built each
        // time.
        super.init(d_mgr, d_editor, new SpecListEditor(), d_actions);
        updateActions();
    }


    private class NewAction extends guiAction
    {
        public NewAction()
        {
            super(Intl.__("New"));
        }

        public void actionPerformed(ActionEvent e)
        {
            // Stops when preSave returns false, before any dialog is shown.
            if (!preSave()) return;

            PyroMod domain = d_mgr.getDomain();

            // Suggests a name built by Util.getUniqueName against the current list with the base
            // "ExSPEC".
            String suggName = Util.getUniqueName(d_mgr, "ExSPEC");
            List<String> predefNames = d_mgr.getPredefinedSpeciesNamesFree();

            ExSpecNewDlg dlg = new ExSpecNewDlg(ExSpecManagerDlg.this, suggName, predefNames);
            // Any result other than BUTTON_OK is treated as cancel.
            if (dlg.doModal()!=BUTTON_OK) return;

            ExSpec rec;
            if (dlg.isPredefined())
            {
                String id = dlg.getSpeciesPredef();
                // A predefined choice is looked up by its id in PREDEFINED and passed to the
                // ExSpec constructor.
                rec = new ExSpec(ExSpecList.PREDEFINED.get(id));
                assert rec!=null;
            }
            else if (dlg.isCustom())
            {
                // A custom choice builds the record from the typed name with the flag false.
                rec = new ExSpec(dlg.getSpeciesCustom(), false);
            }
            else
            {
                rec = null; assert false;
            }

            // Execute the task.
            TaskManager tMan = domain.getTaskManager();
            // The add runs as a named task. The list view is then refreshed from d_mgr, the new
            // record is selected, and the editor is marked unmodified so the fresh selection does
            // not show as a pending edit.
            tMan.exec(d_mgr.taskAdd(rec), Intl.__("New Extra Species"));
            getList().updateModelView(d_mgr);
            getList().select(rec);
            d_editor.getEditorPanel().setModified(false);
            updateActions();
        }
    }

}  // end of class
