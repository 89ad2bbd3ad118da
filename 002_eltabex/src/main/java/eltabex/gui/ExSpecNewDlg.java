/*
 * Dialog for creating a species, as either a predefined entry chosen from a combo box or a custom
 * name typed into a text field prefilled with a suggested name. Two radio buttons in one
 * ButtonGroup choose the mode, and LinkStatus ties each button to its input component. The caller
 * reads the result through the accessors after the dialog closes.
 */
package eltabex.gui;

import java.awt.Component;
import java.awt.Container;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.util.List;

import javax.swing.ButtonGroup;
import javax.swing.JDialog;

import eltabex.Intl;

import melvotra.gui.GridBagUtil;
import melvotra.gui.LinkStatus;
import melvotra.gui.guiComboBox;
import melvotra.gui.guiDialog;
import melvotra.gui.guiRadioButton;
import melvotra.gui.guiTextField;

public class ExSpecNewDlg extends guiDialog
{
    guiRadioButton d_rbPredef, d_rbCustom;
    guiComboBox d_cbPredef;
    guiTextField d_custom;


    public ExSpecNewDlg(JDialog owner, String suggName, List<String> preDef)
    {
        super(owner, "New", BUTTON_OK | BUTTON_CANCEL);

        initWidgets(suggName, preDef);
        addWidgets(getDialogPane());
    }


    private void initWidgets(String suggName, List<String> preDef)
    {
        d_rbPredef = new guiRadioButton(Intl.__("Predefined:"));
        d_rbCustom = new guiRadioButton(Intl.__("Custom:"));
        // The combo box holds exactly the names passed in, and the text field starts with the
        // suggested name.
        d_cbPredef = new guiComboBox(preDef);
        d_custom = new guiTextField(suggName);

        LinkStatus.link(d_rbPredef, new Component[]{d_cbPredef});
        LinkStatus.link(d_rbCustom, new Component[]{d_custom});

        // Grouping the buttons makes selecting one deselect the other.
        ButtonGroup bg = new ButtonGroup();
        bg.add(d_rbPredef);
        bg.add(d_rbCustom);

        // With no predefined names, the predefined button and its combo box are disabled and
        // Custom is preselected, so one mode is always selected when the dialog opens.
        if (preDef.size()>0)
        {
            d_rbPredef.setSelected(true);
        }
        else
        {
            d_rbPredef.setEnabled(false);
            d_cbPredef.setEnabled(false);
            d_rbCustom.setSelected(true);
        }
    }

    private void addWidgets(Container c)
    {
        // Lays out two rows, predefined on top and custom below, with the radio buttons in column
        // 0 and the inputs stretched horizontally in column 1.
        c.setLayout(new GridBagLayout());

        GridBagUtil.add(c,d_rbPredef, 0,0, 1,1,
            0,0, 12,12, GridBagConstraints.NONE,
            0d,0d, GridBagConstraints.WEST);
        GridBagUtil.add(c,d_cbPredef, 1,0, 1,1,
            0,0, 12,0, GridBagConstraints.HORIZONTAL,
            0d,0d, GridBagConstraints.WEST);

        GridBagUtil.add(c,d_rbCustom, 0,1, 1,1,
            0,0, 0,12, GridBagConstraints.NONE,
            0d,0d, GridBagConstraints.WEST);
        GridBagUtil.add(c,d_custom, 1,1, 1,1,
            0,0, 0,0, GridBagConstraints.HORIZONTAL,
            0d,0d, GridBagConstraints.WEST);
    }


    // Accessors

    public boolean isPredefined() { return(d_rbPredef.isSelected()); }
    public boolean isCustom() { return(d_rbCustom.isSelected()); }
    /**
     * Returns the toString of the combo box's selected item; callers use it only when isPredefined
     * is true.
     */
    public String getSpeciesPredef() { return(d_cbPredef.getSelectedItem().toString()); }
    public String getSpeciesCustom() { return d_custom.getText(); }

}
