/*
 * Asks for the name of a new sprinkler link model and pre-fills it with a name that
 * Util.getUniqueName derives from the model's existing sprinkler link models and the SLINK_MOD
 * prefix. Validation rejects an empty name or one already used by an existing model. After the
 * dialog closes, the caller reads the accepted name through getSprinklerLinkName.
 */
package eltabex.gui.devices;

import java.awt.GridLayout;
import java.util.Iterator;

import eltabex.Intl;
import eltabex.PyroMod;
import eltabex.domain.devices.detectors.SprinklerLinkModel;
import eltabex.domain.managers.Util;

import melvotra.gui.Application;
import melvotra.gui.guiDialog;
import melvotra.gui.guiLabel;
import melvotra.gui.guiPanel;
import melvotra.gui.guiTextField;

/**
 * Dialog box used to create a new sprinkler link model and edit its name.
 */
public class NewSprinklerLinkModelDlg extends guiDialog {
    
    private final guiTextField d_name;
    /**
     * Model whose sprinkler link model list is searched when the name is validated, not when the
     * dialog is built, so the check sees the list as it stands at OK time.
     */
    private final PyroMod d_pyMod;
    
    public NewSprinklerLinkModelDlg(PyroMod pyMod) {
        super(Application.getApp().getActiveFrame(), 
              Intl.__("New Sprinkler Link Model"), 
              BUTTON_OK | BUTTON_CANCEL);
        d_pyMod = pyMod;
        
        // Suggest a unique name as default
        d_name = new guiTextField(Util.getUniqueName(pyMod.getSprinklerLinkModels(),
                                                     Intl.__("SLINK_MOD")));
        
        guiLabel nameLab = new guiLabel(Intl.__("Sprinkler Link Model Name") + ":   ");
        
        guiPanel panel = getDialogPane();
        panel.setLayout(new GridLayout(1,2));
        panel.add(nameLab);
        panel.add(d_name);
    }    
    
    public String getSprinklerLinkName() {
        return d_name.getValue();
    }
    
    /**
     * Runs the base checks first, then fails, shows a message and puts focus in the name field if
     * the text is empty or exactly equals an existing model's name. String.equals is
     * case-sensitive, so "Link" and "link" count as different names here.
     */
    @Override
    public boolean validateData() {
        if (!super.validateData()) return false;
        
        // Check that the name field has something in it
        if (d_name.getText().length() < 1) {
            showInvalidEntryMessage(this, Intl.__("Please enter a name."));
            d_name.requestFocus();
            return false;
        }

        // Check that there is no existing link model with that name
        Iterator iterator = d_pyMod.getSprinklerLinkModels().iterator();
        while (iterator.hasNext()) {
            SprinklerLinkModel slm = (SprinklerLinkModel) iterator.next();
            if (slm.getName().equals(d_name.getText())) {
                showInvalidEntryMessage(this,
                        String.format(Intl.__("There is already a sprinkler link model named %s.\n" +"Please choose another name."), d_name.getText()));
                d_name.requestFocus();
                return false;    
            }
        }
        return true;
    }
}
