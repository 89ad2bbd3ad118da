/*
 * Shows a modal prompt for when a pasted material or reaction has the same name as an existing
 * model entry but different properties, and records whether to keep the model version, overwrite
 * it, or paste under a new name. The constructor picks the message, title and radio-button wording
 * from the type and groups the three buttons so only one is selected. An item listener keeps the
 * chosen code in d_choice and enables the name field only for rename. When rename is chosen,
 * validateData rejects a name already present in the mediator's surface manager or reactions.
 * getChoice and getName expose the result.
 */
package eltabex.gui;

import java.awt.GridBagLayout;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;

import javax.swing.ButtonGroup;
import javax.swing.JFrame;
import javax.swing.JOptionPane;

import eltabex.Intl;
import eltabex.PyroMod;
import eltabex.EltaBex;

import melvotra.gui.Application;
import melvotra.gui.GridBagUtil;
import melvotra.gui.MultiLineLabel;
import melvotra.gui.guiDialog;
import melvotra.gui.guiPanel;
import melvotra.gui.guiRadioButton;
import melvotra.gui.guiTextField;

public class KeepOverwriteDlg extends guiDialog {
    /**
     * Any type value other than TYPE_MATERIAL gets the reaction wording in the constructor, but
     * validateData only checks names for these two exact values.
     */
    public static final int TYPE_MATERIAL = 0;
    public static final int TYPE_REACTION = 1;

    /**
     * Codes returned by getChoice; only the radio-button listener changes the stored value.
     */
    public static final int KEEP = 0;
    public static final int OVERWRITE = 1;
    public static final int RENAME = 2;

    /**
     * Must match the preselected keep button, because the listener is attached after that button
     * is created selected and so never reports the initial selection.
     */
    private int d_choice = KEEP; // default to keep

    private guiTextField d_name;
    private guiRadioButton d_keepRB;
    private guiRadioButton d_overRB;
    private guiRadioButton d_nameRB;
    private String d_origName;
    private int d_type;

    public KeepOverwriteDlg(JFrame owner, String name, int type) {
        super(owner, "", BUTTON_OK);

        // create a title
        String ucaseType = "";
        // The title word is localised only for materials: TYPE_MATERIAL gives "Duplicate " +
        // Intl.__("Surface") + " Name", and every other type gives "Duplicate Reaction Name".
        if(type == KeepOverwriteDlg.TYPE_MATERIAL)
          ucaseType = Intl.__("Surface");
        else
          ucaseType = "Reaction";


        String title = "Duplicate " + ucaseType + " Name";
        setTitle(title);

        d_type = type;

        d_origName = name;

        // Starts with the clashing name and disabled, since KEEP is the initial choice; it becomes
        // editable only while rename is selected.
        d_name = new guiTextField(d_origName);
        d_name.setEnabled(false);

        // add components
        guiPanel pane = getDialogPane();
        MultiLineLabel msg = null;
        if(type == KeepOverwriteDlg.TYPE_MATERIAL) {
          msg = new MultiLineLabel("A material being pasted has the same name as a " +
              "material existing in the model, but the two have different properties. " +
              "Obstructions on the clipboard may reference the clipboard version of the " +
              "material. What would you like to do?");

          d_keepRB = new guiRadioButton("<html><B>Keep</B> model version (change clipboard references)", true);
          d_overRB = new guiRadioButton("<html><B>Overwrite</B> model version with material on the clipboard", false);
          d_nameRB = new guiRadioButton("<html><B>Rename</B> and paste the clipboard material:");
        } else {
          msg = new MultiLineLabel("A reaction being pasted has the same name as a " +
              "reaction existing in the model, but the two have different properties. " +
              "What would you like to do?");

          d_keepRB = new guiRadioButton("<html><B>Keep</B> model version", true);
          d_overRB = new guiRadioButton("<html><B>Overwrite</B> model version with reaction on the clipboard", false);
          d_nameRB = new guiRadioButton("<html><B>Rename</B> and paste the clipboard reaction:");
        }

        ButtonGroup bg = new ButtonGroup();
        bg.add(d_keepRB);
        bg.add(d_overRB);
        bg.add(d_nameRB);

        RBListen rbl = new RBListen();
        d_keepRB.addItemListener(rbl);
        d_overRB.addItemListener(rbl);
        d_nameRB.addItemListener(rbl);

        pane.setLayout(new GridBagLayout());
        GridBagUtil.add(pane, msg, 0, 0, 2, 1, 0, 0, 6, 0);
        GridBagUtil.add(pane, d_keepRB, 0, 1, 2, 1, 0, 0, 6, 0);
        GridBagUtil.add(pane, d_overRB, 0, 2, 2, 1, 0, 0, 6, 0);
        GridBagUtil.add(pane, d_nameRB, 0, 3, 1, 1, 0, 0, 6, 12);
        GridBagUtil.add(pane, d_name, 1, 3, 1, 1, 0, 0, 0, 0);
        pack();
    }

    /**
     * Only the rename case is checked. The typed name is looked up in the store for this type, and
     * a hit shows an error and returns false, so the dialog stays open. The field starts with the
     * clashing name, so choosing rename without editing it fails whenever that name is still in
     * the model. Keep and overwrite pass without any lookup.
     */
    public boolean validateData() {
        if(!super.validateData())
            return false;

        if(d_nameRB.isSelected()) {
            PyroMod med = ((EltaBex)Application.getApp()).getMediator();
            if (d_type == TYPE_MATERIAL && med.getSurfaceMgr().get(d_name.getValue()) != null) {
                JOptionPane.showMessageDialog(this,
                        Intl.__("Please enter a unique name for the new material or choose another option."),
                        Intl.__("Illegal Name"), JOptionPane.ERROR_MESSAGE);

                return false;
            }
            else if(d_type == TYPE_REACTION && med.getReactions().get(d_name.getValue()) != null) {
                JOptionPane.showMessageDialog(this,
                        Intl.__("Please enter a unique name for the new reaction or choose another option."),
                        Intl.__("Illegal Name"), JOptionPane.ERROR_MESSAGE);

                return false;
            }
        }


        return true;
    }

    public int getChoice() {
        return d_choice;
    }

    /**
     * Returns the field text whatever the choice, so under keep or overwrite it is normally the
     * original name.
     */
    public String getName() {
        return d_name.getValue();
    }

    private class RBListen implements ItemListener {
        /**
         * The listener ignores whether the event is a selection or a deselection. It still ends on
         * the right choice because ButtonGroup deselects the old button before the new one reports
         * selected. For example, keep → rename first sets KEEP with the field disabled, then
         * RENAME with the field enabled.
         */
        public void itemStateChanged(ItemEvent e) {
            if(e.getSource() == d_keepRB) {
                d_choice = KEEP;
                d_name.setEnabled(false);
            }
            else if(e.getSource() == d_overRB) {
                d_choice = OVERWRITE;
                d_name.setEnabled(false);
            }
            else if(e.getSource() == d_nameRB) {
                d_choice = RENAME;
                d_name.setEnabled(true);
            }
        }
    }

    /**
     * Shows a sample material prompt with no owner frame, for viewing the layout by hand.
     */
    public static void main(String [] args) {
        KeepOverwriteDlg dlg = new KeepOverwriteDlg(null, "Sample Name", KeepOverwriteDlg.TYPE_MATERIAL);
        dlg.doModal();
    }
}
