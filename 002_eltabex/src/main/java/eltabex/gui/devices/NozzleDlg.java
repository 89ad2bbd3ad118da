/*
 * Builds the nozzle dialog from a data panel (the spray model choice and the control that drives
 * the nozzle) placed above a separator and a free point location panel, and copies values between
 * those panels and a Nozzle. load fills the panels from an existing nozzle. save either builds a
 * new Nozzle from the panel values when given null or updates the given one, then writes the
 * control selection to the nozzle's single input pin. NozzleDataPanel is an inner class that calls
 * the outer dialog's getNameFld and getDevcName, so it can only be built after the base dialog
 * constructor has run.
 */
package eltabex.gui.devices;

import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.Arrays;

import javax.swing.JButton;
import javax.swing.JFrame;
import javax.swing.JSeparator;

import eltabex.Actions;
import eltabex.Intl;
import eltabex.PyroMod;
import eltabex.EltaBex;
import eltabex.domain.devices.sprayers.Nozzle;
import eltabex.domain.devices.sprayers.SprayModel;
import eltabex.domain.particle.WaterPartDesc;
import eltabex.domain.signals.OneLogicInPin;
import eltabex.gui.comboboxes.SprayModelComboBox;
import eltabex.gui.controls.ControlSelPnl;
import eltabex.gui.geom.FreePointLocPanel;
import eltabex.unitsystem.UnitSystem;

import melvotra.gui.Application;
import melvotra.gui.GridBagUtil;
import melvotra.gui.guiLabel;
import melvotra.gui.guiPanel;

/**
 * Used to create or edit a new or existing nozzle.
 */
public class NozzleDlg extends ADeviceDlg<Nozzle> {
    private UnitSystem d_currentUS = ((EltaBex) Application.getApp()).getUnitSystem();
    
    private final NozzleDataPanel d_dataPanel;
    private final FreePointLocPanel d_pointLocPanel;

    public NozzleDlg(JFrame owner, PyroMod pyMod) {
        super(owner, Intl.__("Nozzle"), pyMod,
              Intl.__("Nozzle Name"), Intl.__("NOZZLE"));
        
        d_dataPanel = new NozzleDataPanel(pyMod);
        d_pointLocPanel = new FreePointLocPanel();
    
        guiPanel panel = getDialogPane();
        panel.setLayout(new GridBagLayout());
        
        GridBagUtil.add(panel, d_dataPanel,
                0, 1, 3, 1, 6, 0, 6, 0, GridBagConstraints.HORIZONTAL, 1.0, 0.0, GridBagConstraints.WEST);
        GridBagUtil.add(panel, new JSeparator(),
                0, 3, 3, 1, 0, 0, 6, 0, GridBagConstraints.HORIZONTAL, 1.0, 0.0, GridBagConstraints.WEST);  
        GridBagUtil.add(panel, d_pointLocPanel,
                0, 4, 3, 1, 0, 0, 0, 0, GridBagConstraints.NONE, 0.0, 0.0, GridBagConstraints.WEST);  
    }
    
    @Override
    public void load(Nozzle nozzle) {
        // The base load runs first. setSprayModel then also points the control panel's name source
        // at this nozzle instead of the temporary nozzle made in the panel constructor.
        super.load(nozzle);
        d_dataPanel.setSprayModel(nozzle);
        d_pointLocPanel.load(nozzle.getLocation());
        // The nozzle's one input pin is cast to OneLogicInPin and wrapped in a one-element list,
        // because the control panel loads and saves lists of pins.
        d_dataPanel.d_eventPanel.load(Arrays.<OneLogicInPin>asList(
                                          (OneLogicInPin)nozzle.getInputPin()));
    }
    
    @Override
    public Nozzle save(Nozzle nozzle) {
        // Null means create, so the constructor takes the name, spray model and location at once.
        // super.save is called only when an existing nozzle is updated.
        if (nozzle == null) {
            nozzle = new Nozzle(getDevcName(),
                                d_dataPanel.getSprayModel(),
                                d_pointLocPanel.getFreePointLoc());
        } else {
            super.save(nozzle);
            nozzle.setSprayModel(d_dataPanel.getSprayModel());
            nozzle.setLocation(d_pointLocPanel.getFreePointLoc());   
        }
        // The control panel's save returns whether the pin's selection changed. changedEvt is
        // fired only when it is true, so an unchanged control raises no event from this step.
        boolean m = d_dataPanel.d_eventPanel.save(Arrays.<OneLogicInPin>asList(
                                                      (OneLogicInPin)nozzle.getInputPin()));
        if (m)  nozzle.changedEvt();
        return nozzle;
    }
    
    /**
     * Panel containing controls used to specify the spray model.
     */
    public class NozzleDataPanel extends guiPanel {
        private final SprayModelComboBox d_sprayCombo;
        private final ControlSelPnl d_eventPanel;
    
        public NozzleDataPanel(PyroMod pyMod) {
            setLayout(new GridBagLayout());
            
            guiLabel sprayLab = new guiLabel(Intl.__("Spray Type") + ":");
                                             
            d_sprayCombo = new SprayModelComboBox(pyMod.getSprayModels());
            d_sprayCombo.setMinimumSize(d_sprayCombo.getPreferredSize());
            
            JButton d_editSpray = new JButton(Intl.__("Edit") + "...");
            // After the spray model editor returns, if the combo box has no selection but still
            // holds entries, the first model of the water particle type is selected again. This
            // keeps validateData from failing on an empty choice.
            d_editSpray.addActionListener(new ActionListener() {
                public void actionPerformed(ActionEvent arg0) {
                    Actions.editSprayModel((SprayModel)d_sprayCombo.getSelectedItem());
                    if (d_sprayCombo.getSelectedItem() == null && 
                        d_sprayCombo.getItemCount() > 0) {                         
                        d_sprayCombo.selectFirstOfType(WaterPartDesc.class);
                    }
                }
            });
            
            d_eventPanel = new ControlSelPnl(pyMod.getControls());
            // Placeholder nozzle, built with the current device name and an empty SprayModel,
            // gives the control panel a name source before any real nozzle is loaded.
            // setSprayModel replaces it with the loaded nozzle.
            Nozzle tempNozzle = new Nozzle(getDevcName(), 
                    new SprayModel("",null));
            
            d_eventPanel.setNameSrc(getNameFld(), 
                    Arrays.<Nozzle>asList(tempNozzle));
            
            // Select the first water spray model by default
            d_sprayCombo.selectFirstOfType(WaterPartDesc.class);
            
            GridBagUtil.add(this, sprayLab,
                0, 0, 1, 1, 0, 0, 6, 12, GridBagConstraints.NONE, 0.0, 0.0, GridBagConstraints.WEST);
            GridBagUtil.add(this, d_sprayCombo, 
                1, 0, 1, 1, 0, 0, 6, 12, GridBagConstraints.NONE, 0.0, 0.0, GridBagConstraints.WEST);
            GridBagUtil.add(this, d_editSpray, 
                2, 0, 1, 1, 0, 0, 6, 0, GridBagConstraints.NONE, 0.0, 0.0, GridBagConstraints.WEST);
            d_eventPanel.add(this,0,1, 0,0, 0,0);
        }
        
        public SprayModel getSprayModel() {
            return (SprayModel)d_sprayCombo.getSelectedItem();
        }
        public void setSprayModel(Nozzle n) {
            d_eventPanel.setNameSrc(getNameFld(), 
                    Arrays.<Nozzle>asList(n));
            d_sprayCombo.setSelectedItem(n.getSprayModel());
        }
        /**
         * Fails only when no spray model is selected after the base checks pass. showWarn decides
         * whether a message is shown and allowModify whether focus moves to the combo box; false
         * is returned either way.
         */
        @Override public boolean validateData(boolean showWarn, boolean allowModify){
            if (!super.validateData(showWarn, allowModify)) return false;
        
            // Check that some spray model has been selected
            if (d_sprayCombo.getSelectedItem() == null) {
                if (showWarn) {
                    showInvalidEntryMessage(this, Intl.__("Please choose a spray type."));
                }
                if (allowModify)     d_sprayCombo.requestFocus();
                return false;
            }            
            return true;
        }
        
    }
}
