package eltabex.gui.evac;

import java.awt.event.ActionEvent;

import javax.swing.Action;
import javax.swing.JFrame;
import javax.swing.event.ListSelectionEvent;

import eltabex.Intl;
import eltabex.PyroMod;
import eltabex.domain.GridList;
import eltabex.domain.evac.Exit;
import eltabex.domain.evac.ExitList;
import eltabex.domain.managers.Util;
import eltabex.gui.ManagerDlg;
import eltabex.gui.NewDlg;
import eltabex.gui.RenameAction;
import eltabex.unitsystem.UnitSystem;

import melvotra.gui.IEditor;
import melvotra.gui.guiAction;
import melvotra.util.Task;

/***********************************************************/
/*** ExitManagerDlg - Dialog to manage Exit objects      ***/
/***********************************************************/
public class ExitManagerDlg extends ManagerDlg<Exit, ExitList>
{
    //***********************************************
    private class NewAction extends guiAction
    {
        //*******************************************
        public NewAction()
        {
            super(Intl.__("New...")); //$NON-NLS-1$
        }

        //*******************************************
        @Override
        public void actionPerformed(ActionEvent e)
        {
            // Do nothing if current object is not in a valid state
            if (!preSave())
                return;

            // Find a suitable default name
            Util.getUniqueName(d_mgr, Intl.__("exit")); //$NON-NLS-1$
            
            // Name our new exit
            NewDlg dlg = new NewDlg<Exit, ExitList>(d_mgr, Intl.__("exit"), Intl.__("Exit")); //$NON-NLS-1$ //$NON-NLS-2$
            // Any result other than 1 counts as cancel, and nothing is created.
            if (dlg.doModal() != BUTTON_OK)
                return; // User hit cancel
            
            // Create our data and add to manager
            Exit rec = new Exit(dlg.getName());

            // Add the exit to our manager.
            Task tAdd = d_mgr.taskAdd(rec);

            // Execute the task
            PyroMod domain = d_mgr.getDomain();
            // The add runs through the domain's task manager under the label "New EXIT" instead of
            // touching the list directly.
            domain.getTaskManager().exec(tAdd, Intl.__("New EXIT")); //$NON-NLS-1$

            // Refresh the list and select the new exit
            getList().updateModelView(d_mgr);
            // The list model is refreshed first, so the new Exit is present when it is selected.
            getList().select(rec);
            updateActions();
        }
    }

    /**
     * Fixed slots: 0 New, 1 Rename, 2 Delete. updateActions and init rely on these indexes.
     */
    private final Action[] d_actions;
    private final IEditor  d_editor;
    private ExitList       d_mgr;

    //**********************************************
    /**
     * Construct the exit manager dialog
     * @param owner the parent frame
     * @param uSys the user unit system to use
     * @param grids list of grids provided by the domain
     */ 
    public ExitManagerDlg(JFrame owner, UnitSystem uSys, GridList grids)
    {
        super(owner, Intl.__("Edit Exits")); //$NON-NLS-1$    
        d_editor = new ExitEditor(uSys, grids);
        d_actions = new Action[]
            { new NewAction(), new RenameAction<Exit>(this, Intl.__("EXIT")),
                    new DeleteAction() };
        // With no list yet, updateActions disables every action until init supplies one.
        d_mgr = null;
        updateActions();
    }

    //**********************************************
    public void updateActions()
    {
        d_actions[0].setEnabled(d_mgr != null);
        // Rename and Delete also need a selected row.
        d_actions[1].setEnabled(d_mgr != null && getList().getSelectedIx() > -1);
        d_actions[2].setEnabled(d_mgr != null && getList().getSelectedIx() > -1);
    }

    //**********************************************
    @Override
    public void valueChanged(ListSelectionEvent evt)
    {
        // The base class handles the selection change first, so updateActions sees the new
        // selection.
        super.valueChanged(evt);
        updateActions();
    }

    //**********************************************
    public void init(ExitList mgr, Exit init)
    {
        // d_mgr is set before the actions are refreshed, so New becomes enabled.
        d_mgr = mgr;
        ((RenameAction) d_actions[1]).init(mgr);
        super.init(d_mgr, d_editor, d_actions, init);
        updateActions();
    }
}
