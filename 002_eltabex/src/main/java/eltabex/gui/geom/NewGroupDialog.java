/*
 * Collects a parent group and a name for a new composite shape. The constructor fills a combo box
 * from the mediator's obstructions, preselects the given group when one is passed, and lays out
 * two label-and-field rows in a two-column grid. Callers read the choice back through
 * getParentComposite and getCompositeDescription, while validateData refuses an empty name before
 * running the superclass checks.
 */
package eltabex.gui.geom;

import static eltabex.Intl.__;

import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;

import javax.swing.JFrame;

import eltabex.PyroMod;
import eltabex.EltaBex;
import eltabex.domain.geom.FDSComposite;
import eltabex.gui.comboboxes.FDSCompositeComboBox;

import melvotra.gui.Application;
import melvotra.gui.GridBagUtil;
import melvotra.gui.guiDialog;
import melvotra.gui.guiLabel;
import melvotra.gui.guiPanel;
import melvotra.gui.guiTextField;

/**
 * Dialog box for creating a new composite shape.
 */


public class NewGroupDialog extends guiDialog {

    /**
     * Resolved once, when the dialog is created, from the running application.
     */
    private PyroMod d_mediator = ((EltaBex) Application.getApp()).getMediator();
    private FDSCompositeComboBox d_group;
    
    private guiTextField d_newGroupFld = new guiTextField(__("New Group"));

    public NewGroupDialog(JFrame parent, FDSComposite initialGroup) {
        super(parent, __("Create Group"), BUTTON_OK | BUTTON_CANCEL);
        d_group = new FDSCompositeComboBox(d_mediator.getObstructions());

        // With null, the combo box keeps whatever selection it starts with.
        if( initialGroup != null) {
            d_group.setSelectedComposite(initialGroup);
        }

        guiPanel p = this.getDialogPane();
        p.setLayout(new GridBagLayout());

        // Grid row counter; the r++ in the next call puts the name row at row 1.
        int r = 0;
        GridBagUtil.add(p, new guiLabel(__("Parent Group") + ":"), 
                                        0, r, 1, 1, 0, 0, 0, 0, GridBagConstraints.NONE, 0.0, 0.0, GridBagConstraints.WEST);
        GridBagUtil.add(p, d_group, 1, r++, 1, 1, 0, 6, 0, 
                                0, GridBagConstraints.HORIZONTAL, 1.0, 1.0, GridBagConstraints.WEST);

        GridBagUtil.add(p, new guiLabel(__("Group Name") + ":"), 0, r, 1, 1, 
                                        6, 0, 0, 0, GridBagConstraints.NONE, 0.0, 0.0, GridBagConstraints.WEST);
        GridBagUtil.add(p, d_newGroupFld, 1, r, 1, 1, 6, 
                        6, 0, 0, GridBagConstraints.HORIZONTAL, 1.0, 1.0, GridBagConstraints.WEST);
    }

    public FDSComposite getParentComposite()
    {
        return d_group.getSelectedComposite();
    }

    public String getCompositeDescription()
    {
        return d_newGroupFld.getText();
    }

    @Override
    public boolean validateData()
    {
        boolean valid = true;

        // is a name provided?
        if (getCompositeDescription().equals("")) {
            valid = false;
            String msg = __("Error: Please enter a name for the group.");
            showMessageBox(msg);
            requestFocusHack();
        }

        // other errors?
        if (valid) {
            // Superclass checks run only when a name is present, so at most one name error is
            // reported per attempt.
            valid = super.validateData();
        }

        return valid;
    }
}
