package eltabex.gui.evac;

import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;

import javax.swing.JDialog;

import eltabex.Intl;
import eltabex.domain.evac.Pers;
import eltabex.domain.evac.PersList;

import melvotra.gui.GridBagUtil;
import melvotra.gui.guiComboBox;
import melvotra.gui.guiDialog;
import melvotra.gui.guiLabel;
import melvotra.gui.guiPanel;
import melvotra.gui.guiTextField;

/***********************************************************/
/*** NewPersDlg - Dialog to create a new PERS with       ***/
/***  default parameters                                 ***/
/***********************************************************/
public class NewPersDlg extends guiDialog
{
    /**
     * Asks for a PERS name and a predefined PERS to base it on. The name is trimmed both when it
     * is checked and when it is returned.
     */
    private PersList d_mgr;
    private guiComboBox d_defaults;
    private guiTextField d_name;

    //******************************************
    /**
     * Required constructor
     * @param owner the parent diaog
     * @param mgr the manager used to check for existing PERS names
     * @param defaultName a default name to use for this PERS
     */
    public NewPersDlg(JDialog owner, PersList mgr, String defaultName)
    {
        super(owner, Intl.__("New PERS"), BUTTON_OK | BUTTON_CANCEL); //$NON-NLS-1$
        d_mgr = mgr;
        
        // Create the GUI
        // Default Type
        guiLabel lblDefaults = new guiLabel(Intl.__("Based On:")); //$NON-NLS-1$
        // The choices are the keys of PersList.PREDEFINED, and getDefaults looks the selected key
        // up again.
        d_defaults = new guiComboBox(PersList.PREDEFINED.keySet());

        // --Name
        guiLabel lblName = new guiLabel(Intl.__("Name:")); //$NON-NLS-1$
        d_name = new guiTextField(defaultName);
        
        // Now layout the GUI
        // Layout the dialog
        guiPanel content = getDialogPane();
        content.setLayout(new GridBagLayout());

        // Main
        GridBagUtil.add(content, lblName, 0, 0, 1, 1, 0, 0, 12, 12, GridBagConstraints.NONE, 0, 0, GridBagConstraints.WEST);
        GridBagUtil.add(content, d_name, 1, 0, 1, 1, 0, 0, 12, 0, GridBagConstraints.NONE, 0, 0, GridBagConstraints.WEST);
        GridBagUtil.add(content, lblDefaults, 0, 1, 1, 1, 0, 0, 0, 12, GridBagConstraints.NONE, 0, 0, GridBagConstraints.WEST);
        GridBagUtil.add(content, d_defaults, 1, 1, 1, 1, 0, 0, 0, 0, GridBagConstraints.HORIZONTAL, 0, 0, GridBagConstraints.WEST);
    }

    //******************************************
    @Override
    public boolean validateData()
    {
        // Do inherited
        if (!super.validateData())
            return false;

        // Ensure we have a non-empty, unique name
        if (d_name.getValue().trim().isEmpty())
        {
            // Names that are empty or only spaces are rejected.
            String msg = Intl.__("Please enter a name for the person type."); //$NON-NLS-1$
            showMessageBox(msg);
            this.requestFocusHack();
            return false;
        }
        // Uniqueness is checked on the trimmed name, so " exit1 " collides with an existing
        // "exit1".
        if (d_mgr.get(d_name.getValue().trim()) != null)
        {
            String msg = Intl.__("PERS name is already in use.");
            msg += "\n" + Intl.__("Each person type must have a unique name."); //$NON-NLS-1$ /$NON-NLS-2$
            showMessageBox(msg);
            this.requestFocusHack();
            return false;
        }
        
        
        // So long as the name is unique, it's okay
        return true;
    }

    //******************************************
    /**
     * Get the default PERS parameters selected by the user.
     * @return a PERS type object containing default information
     */
    public Pers getDefaults()
    {
        // Returns the PREDEFINED entry stored under the selected key.
        return PersList.PREDEFINED.get((String) d_defaults.getSelectedItem());
    }

    //******************************************
    /**
     * Get the name entered by the user.
     * Always has leading and trailing space stripped.
     * @return the name of the new PERS
     */
    @Override
    public String getName()
    {
        // Overrides Component.getName to return the trimmed text the user typed.
        return d_name.getValue().trim();
    }
}
