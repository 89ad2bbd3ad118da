/*
 * Edits a smoke detector through stacked panels: the link model choice, the trip flags, a
 * separator and the free point location. load fills each panel from a SmokeDetector after the base
 * fields. save copies the panel values into the given detector, or into a new one when passed
 * null, and always writes the trip flags last. SmokeDetectorDataPanel is a static nested class
 * that depends only on the PyroMod's smoke link model list, not on the outer dialog's name field.
 */
package eltabex.gui.devices;

import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JButton;
import javax.swing.JFrame;
import javax.swing.JSeparator;

import eltabex.Actions;
import eltabex.Intl;
import eltabex.PyroMod;
import eltabex.EltaBex;
import eltabex.domain.devices.detectors.SmokeDetector;
import eltabex.domain.devices.detectors.SmokeLinkModel;
import eltabex.gui.comboboxes.SmokeLinkModelComboBox;
import eltabex.gui.geom.FreePointLocPanel;
import eltabex.unitsystem.UnitSystem;

import melvotra.gui.Application;
import melvotra.gui.GridBagUtil;
import melvotra.gui.guiComboBox;
import melvotra.gui.guiLabel;
import melvotra.gui.guiPanel;

/**
 * Used to create or edit a new or existing smoke detector.
 */
public class SmokeDetectorDlg extends ADeviceDlg<SmokeDetector> {
    private UnitSystem d_currentUS = ((EltaBex) Application.getApp()).getUnitSystem();
    
    private final TripFlagsPanel d_tripPanel;
    private final SmokeDetectorDataPanel d_dataPanel;
    private final FreePointLocPanel d_pointLocPanel;

    public SmokeDetectorDlg(JFrame owner, PyroMod pyMod) {
        super(owner, Intl.__("Smoke Detector"), pyMod,
              Intl.__("Detector Name"), Intl.__("SD"));
        
        d_dataPanel = new SmokeDetectorDataPanel(pyMod);
        d_pointLocPanel = new FreePointLocPanel();
        d_tripPanel = new TripFlagsPanel();
    
        guiPanel panel = getDialogPane();
        
        GridBagUtil.add(panel, d_dataPanel,
                0, 1, 3, 1, 0, 0, 6, 12, GridBagConstraints.NONE, 0.0, 0.0, GridBagConstraints.WEST);
        GridBagUtil.add(panel, d_tripPanel,
                0, 2, 3, 1, 0, 0, 6, 12, GridBagConstraints.NONE, 0.0, 0.0, GridBagConstraints.WEST);
        GridBagUtil.add(panel, new JSeparator(),
                0, 3, 3, 1, 
                6, 0, 12, 0, GridBagConstraints.HORIZONTAL, 0.0, 0.0, GridBagConstraints.WEST);  
        GridBagUtil.add(panel, d_pointLocPanel,
                0, 4, 3, 1, 0, 0, 0, 0, GridBagConstraints.NONE, 0.0, 0.0, GridBagConstraints.WEST);  
    }
    
    @Override
    public void load(SmokeDetector sd) {
        super.load(sd);
        // Runs after super.load, so base fields such as the name are already filled when the
        // model, location and trip flags are loaded.
        d_dataPanel.setSmokeLinkModel(sd.getModel());
        d_pointLocPanel.load(sd.getLocation());
        d_tripPanel.load(sd.getTripFlags());
    }
    

    @Override
    public SmokeDetector save(SmokeDetector sd) {
        // Null means create, so the constructor takes the name, link model and location directly.
        // Otherwise super.save updates the base fields and the setters replace the model and
        // location. Trip flags are set in both cases.
        if (sd == null) {
            sd = new SmokeDetector(getDevcName(),
                                   d_dataPanel.getSmokeLinkModel(),
                                   d_pointLocPanel.getFreePointLoc());
        } else {
            super.save(sd);
            sd.setModel(d_dataPanel.getSmokeLinkModel());
            sd.setLocation(d_pointLocPanel.getFreePointLoc());   
        }
        sd.setTripFlags(d_tripPanel.save());

        return sd;
    }

    /**
     * Panel containing controls used to specify the smoke link model.
     */
    public static class SmokeDetectorDataPanel extends guiPanel {
        /**
         * Package-private rather than private, so code elsewhere in this package can reach the
         * combo directly. It lists the PyroMod's smoke link models.
         */
        final guiComboBox<SmokeLinkModel> d_modelCombo;
    
        public SmokeDetectorDataPanel (PyroMod pyMod) {
            setLayout(new GridBagLayout());
            
            guiLabel modelLab = new guiLabel(Intl.__("Model") + ":");
                                             
            d_modelCombo = new SmokeLinkModelComboBox(pyMod.getSmokeLinkModels());
            d_modelCombo.setMinimumSize(d_modelCombo.getPreferredSize());
            
            JButton d_editSmokeLink = new JButton(Intl.__("Edit") + "...");
            // After the link model editor closes, if the selection is empty but items remain, the
            // combo falls back to index 0, the first model in its list. This keeps validateData
            // from rejecting an empty choice.
            d_editSmokeLink.addActionListener(new ActionListener() {
                public void actionPerformed(ActionEvent arg0) {
                    Actions.editSmokeLinkModels((SmokeLinkModel)d_modelCombo.getSelectedItem());
                    if (d_modelCombo.getSelectedItem() == null && 
                        d_modelCombo.getItemCount() > 0) d_modelCombo.setSelectedIndex(0);
                }
            });
            
            GridBagUtil.add(this, modelLab,
                0, 1, 1, 1, 0, 0, 0, 12, GridBagConstraints.NONE, 0.0, 0.0, GridBagConstraints.WEST);
            GridBagUtil.add(this, d_modelCombo, 
                1, 1, 1, 1, 0, 0, 0, 12, GridBagConstraints.NONE, 0.0, 0.0, GridBagConstraints.WEST);
            GridBagUtil.add(this, d_editSmokeLink, 
                2, 1, 1, 1, 0, 0, 0, 0, GridBagConstraints.NONE, 0.0, 0.0, GridBagConstraints.WEST);
        }
        
        /**
         * Returns null when nothing is selected. validateData rejects that state before save can
         * pass it on.
         */
        public SmokeLinkModel getSmokeLinkModel() {
            return (SmokeLinkModel)d_modelCombo.getSelectedItem();
        }
        public void setSmokeLinkModel(SmokeLinkModel slm) {
            d_modelCombo.setSelectedItem(slm);
        }
        
        /**
         * After the base checks pass, fails only when no model is selected. showWarn controls the
         * message and allowModify whether the combo box takes focus; false is returned either way.
         */
        @Override public boolean validateData(boolean showWarn, boolean allowModify){
            if (!super.validateData(showWarn, allowModify)) return false;
        
            // Check that some model has been selected
            if (d_modelCombo.getSelectedItem() == null) {
                if (showWarn) {
                    showInvalidEntryMessage(this, Intl.__("Please choose a model."));
                }
                if (allowModify)     d_modelCombo.requestFocus();
                return false;
            }            
            return true;
        }
        
    }
}
