/*
 * Builds a modal OK/Cancel prompt that shows a fixed header, the given user name as plain text and
 * a masked password field, then hands the typed characters back through getPassword. The caller
 * constructs the dialog, runs it through the inherited modal call and reads the password
 * afterwards; nothing here checks the password or which button closed the dialog.
 */
package eltabex.gui;

import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;

import javax.swing.JFrame;
import javax.swing.JPasswordField;

import eltabex.Intl;

import melvotra.gui.GridBagUtil;
import melvotra.gui.MultiLineLabel;
import melvotra.gui.guiDialog;
import melvotra.gui.guiLabel;
import melvotra.gui.guiPanel;

/****************************************************************************************************
 * Dialog to prompt for the user's password.
 ***************************************************************************************************/
class PasswordDlg extends guiDialog
    {
    /**
     * Package-private, so other classes in this package can reach the field directly as well as
     * through getPassword; it is assigned once, in the constructor.
     */
    JPasswordField d_password = null;

/****************************************************************************************************
 * Constructor
 * @param owner      owning frame
 * @param username   user name shown in the dialog
 ***************************************************************************************************/
    public PasswordDlg(JFrame owner, String username)
        {
        super(owner, Intl.__("Enter Password"), BUTTON_OK | BUTTON_CANCEL);

        MultiLineLabel header = new MultiLineLabel(Intl.__("Please enter a password for Parallel FDS to start processes on your computer."));
        header.setColumns(30);

        guiLabel userLabel = new guiLabel(Intl.__("Username:"));
        guiLabel passLabel = new guiLabel(Intl.__("Password:"));

        guiLabel userLabel2 = new guiLabel(username);

        d_password = new JPasswordField();
        // Each typed character is shown as an asterisk instead of the real one.
        d_password.setEchoChar('*');
        
        guiPanel panel = getDialogPane();
        panel.setLayout(new GridBagLayout());

        // Three-row grid: the header spans both columns of row 0, then label/value pairs fill rows
        // 1 and 2, with the labels in column 0.
        GridBagUtil.add(
            panel, 
            header, 
            0, 0, 
            2, 1, 
            0, 
            0, 
            12, 
            0, 
            GridBagConstraints.NONE, 
            0.0, 
            0.0, 
            GridBagConstraints.WEST);

        GridBagUtil.add(
            panel, 
            userLabel, 
            0, 1, 
            1, 1, 
            0, 
            0, 
            12, 
            6, 
            GridBagConstraints.NONE, 
            0.0, 
            0.0, 
            GridBagConstraints.WEST);
        // Only the column-1 cells get weight 1.0 and horizontal fill, so extra width goes to the
        // user name and password cells while the labels keep their size.
        GridBagUtil.add(
            panel, 
            userLabel2, 
            1, 1, 
            1, 1, 
            0, 
            0, 
            12, 
            0, 
            GridBagConstraints.HORIZONTAL, 
            1.0, 
            0.0, 
            GridBagConstraints.WEST);

        GridBagUtil.add(
            panel, 
            passLabel, 
            0, 2, 
            1, 1, 
            0, 
            0, 
            0, 
            6, 
            GridBagConstraints.NONE, 
            0.0, 
            0.0, 
            GridBagConstraints.WEST);
        GridBagUtil.add(
            panel, 
            d_password, 
            1, 2, 
            1, 1, 
            0, 
            0, 
            0, 
            0, 
            GridBagConstraints.HORIZONTAL, 
            1.0, 
            0.0, 
            GridBagConstraints.WEST);
        }

/****************************************************************************************************
 * Returns the password.
 * @return the entered password
 ***************************************************************************************************/
    public char[] getPassword()
        {
        // JPasswordField returns a fresh char array on each call, so the caller can clear it after
        // use without touching the field's contents.
        return(d_password.getPassword());
        }
    }
