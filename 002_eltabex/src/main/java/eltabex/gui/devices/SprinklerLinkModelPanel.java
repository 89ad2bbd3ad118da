/*
 * Edits one sprinkler link model in the current unit system: its read-only name, description,
 * optional initial temperature, activation temperature, response time index and C factor. init
 * copies a model into the fields, and commit writes them back through save, clears the task
 * manager history and resets the modified flag. The initial temperature checkbox decides whether
 * the model receives a temperature or null, and LinkStatus ties that field and its unit label to
 * the box. The panel starts disabled on a blank model until init receives a real one.
 */
package eltabex.gui.devices;

import java.awt.Component;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;

import org.jscience.physics.units.SI;

import eltabex.Intl;
import eltabex.PyroMod;
import eltabex.EltaBex;
import eltabex.domain.devices.detectors.SprinklerLinkModel;
import eltabex.domain.devices.detectors.SprinklerLinkModelMgr;
import eltabex.unitsystem.UnitSystem;

import melvotra.gui.GridBagUtil;
import melvotra.gui.IEditor;
import melvotra.gui.LinkStatus;
import melvotra.gui.guiCheckBox;
import melvotra.gui.guiConstUnitDoubleField;
import melvotra.gui.guiDialog;
import melvotra.gui.guiLabel;
import melvotra.gui.guiPanel;
import melvotra.gui.guiTextField;
import melvotra.units.UnitDouble;

/**
 * Sprinkler Link Model Panel.
 */

public class SprinklerLinkModelPanel extends guiPanel implements IEditor<SprinklerLinkModel> {

	public SprinklerLinkModelPanel(guiDialog parent) {
		// Units are read once here and fixed into each field, so the field units stay those of the
		// unit system current at construction.
		EltaBex pySim = EltaBex.getApp_2();
		PyroMod pyMod = pySim.getMediator();
		
		d_sprinklerLMMgr = pyMod.getSprinklerLinkModels();
		d_currentUS 	 = pySim.getUnitSystem();
		d_parent		 = parent;
		
		d_name = new guiTextField();
		// The name is shown but never written back by save.
		d_name.setEditable(false);
		d_fyi = new guiTextField();
		
		setLayout(new GridBagLayout());
		
		d_initTempCB 	= new guiCheckBox(Intl.__("Initial Temperature")+":");
		d_initTemp 		= new guiConstUnitDoubleField(d_currentUS.getTempUnit());
		d_activTemp 	= new guiConstUnitDoubleField(d_currentUS.getTempUnit());
		d_respTimeInd 	= new guiConstUnitDoubleField(d_currentUS.getRtiUnit());
		// The C factor has no dedicated getter, so its unit is looked up by the UnitSystem key.
		d_cFactor 		= new guiConstUnitDoubleField(d_currentUS.getUnit(UnitSystem.C_FACTOR));
		
		guiLabel activTempLab    = new guiLabel(Intl.__("Activation Temperature") + ":");
		guiLabel respTimeIndLab  = new guiLabel(Intl.__("Response Time Index") + ":");
		
		guiLabel initTempULab 	   = new guiLabel(d_initTemp.getUnit().toString());
		guiLabel activTempULab 	   = new guiLabel(d_activTemp.getUnit().toString());
		guiLabel respTimeIndULab   = new guiLabel(d_respTimeInd.getUnit().toString());
		
		guiLabel cFactorLab = new guiLabel(Intl.__("C Factor") + ":");
		guiLabel cFactorULab = new guiLabel(d_cFactor.getUnit().toString());
		
		// Rows are 0 ID, 1 description, 2 initial temperature, 3 activation temperature, 4
		// response time index, 5 C factor; column 0 holds labels, 1 fields and 2 unit labels.
		int row = 0;
		// Add the name and fyi to the top of the editor
		GridBagUtil.add(this, new guiLabel(Intl.__("Sprinkler Link Model ID") + ":"),
			0, row, 1, 1, 0, 0, 6, 12, GridBagConstraints.NONE, 0, 0, GridBagConstraints.WEST);
		// The ID and description fields span three columns and fill horizontally; the
		// post-increment moves the next pair to the following row.
		GridBagUtil.add(this, d_name, 1, row++, 3, 1, 0, 0, 6, 1, GridBagConstraints.HORIZONTAL, 1, 0, GridBagConstraints.WEST);
		
		GridBagUtil.add(this, new guiLabel(Intl.__("Description") + ":"),
				0, row, 1, 1, 0, 0, 6, 12, GridBagConstraints.NONE, 0, 0, GridBagConstraints.WEST);
		GridBagUtil.add(this, d_fyi, 1, row++, 3, 1, 0, 0, 6, 1, GridBagConstraints.HORIZONTAL, 1, 0, GridBagConstraints.WEST);
		
		GridBagUtil.add(this, d_initTempCB, 0, row, 1, 1, 0, 0, 6, 12, GridBagConstraints.NONE, 0, 0, GridBagConstraints.WEST);
		GridBagUtil.add(this, d_initTemp, 1, row, 1, 1, 0, 0, 6, 12, GridBagConstraints.NONE, 0, 0, GridBagConstraints.WEST);
		GridBagUtil.add(this, initTempULab, 2, row++, 1, 1, 0, 0, 6, 12, GridBagConstraints.NONE, 0, 0, GridBagConstraints.WEST);
		GridBagUtil.add(this, activTempLab, 0, row, 1, 1, 0, 0, 6, 12, GridBagConstraints.NONE, 0, 0, GridBagConstraints.WEST);
		GridBagUtil.add(this, d_activTemp, 1, row, 1, 1, 0, 0, 6, 12, GridBagConstraints.NONE, 0, 0, GridBagConstraints.WEST);
		GridBagUtil.add(this, activTempULab, 2, row++, 1, 1, 0, 0, 6, 12, GridBagConstraints.NONE, 0, 0, GridBagConstraints.WEST);
		
		GridBagUtil.add(this, respTimeIndLab, 0, row, 1, 1, 0, 0, 6, 12, GridBagConstraints.NONE, 0, 0, GridBagConstraints.WEST);
		GridBagUtil.add(this, d_respTimeInd, 1, row, 1, 1, 0, 0, 6, 12, GridBagConstraints.NONE, 0, 0, GridBagConstraints.WEST);
		GridBagUtil.add(this, respTimeIndULab, 2, row++, 1, 1, 0, 0, 6, 12, GridBagConstraints.NONE, 0, 0, GridBagConstraints.WEST);
		
		GridBagUtil.add(this, cFactorLab, 0, row, 1, 1, 0, 0, 6, 12, GridBagConstraints.NONE, 0, 0, GridBagConstraints.WEST);
		GridBagUtil.add(this, d_cFactor, 1, row, 1, 1, 0, 0, 6, 12, GridBagConstraints.NONE, 0, 0, GridBagConstraints.WEST);
		GridBagUtil.add(this, cFactorULab, 2, row++, 1, 1, 0, 0, 6, 12, GridBagConstraints.NONE, 0, 0, GridBagConstraints.WEST);
		
		GridBagUtil.addGlue(this);

		// Link the initial temp checkbox with the temp field
		LinkStatus.link(d_initTempCB, new Component[] { d_initTemp });
		LinkStatus.link(d_initTempCB, new Component[] { initTempULab });

		// Loading a blank model gives every field a value; because init enables the panel for any
		// non-null model, setEnabled(false) must come after it.
		init(new SprinklerLinkModel(""));
		setEnabled(false);
		setModified(false);
		
	}

	/**
	 * save calls the model's setters directly rather than going through a task, and the task
	 * manager history is cleared afterwards; the same object passed in is returned.
	 */
	public SprinklerLinkModel commit(SprinklerLinkModel slm) {
		save(slm);
		
		EltaBex pySim = EltaBex.getApp_2();
		PyroMod pyMod = pySim.getMediator();
		pyMod.getTaskManager().clearHistory();
		
		setModified(false);
		return slm;
	}

	public SprinklerLinkModel preview(SprinklerLinkModel previewObj) {
		return null;
	}

	/**
	 * When the checkbox is cleared, null is stored as the initial temperature whatever the field
	 * shows.
	 */
	private void save(SprinklerLinkModel slm) {
		slm.setFYI(d_fyi.getText());
		
		UnitDouble initTemp = null;

		if(d_initTempCB.isSelected()){
			initTemp = (UnitDouble)d_initTemp.getValue();
		}
		
		slm.setCFactor((UnitDouble)d_cFactor.getValue());
		slm.setActivationTemp((UnitDouble)d_activTemp.getValue());
		slm.setRti((UnitDouble)d_respTimeInd.getValue());
		slm.setInitialTemp(initTemp);
	}

	public guiPanel getEditorPanel() {
		return this;
	}

	public void init(SprinklerLinkModel slm) {
		// For null, the panel is only disabled and the fields keep their previous contents.
		setEnabled(slm != null);
		if (slm != null) {
			d_name.setText(slm.getName());
			d_fyi.setText(slm.getFYI());
			
			if(slm.getInitialTemp()!=null){
				d_initTempCB.setSelected(true);
				d_initTemp.setValue(slm.getInitialTemp());
			}
			else{
				d_initTempCB.setSelected(false);
				// With no initial temperature the box is cleared and the field shows 20 °C, which
				// only reaches the model if the user ticks the box before saving.
				d_initTemp.setValue(new UnitDouble(20, SI.CELSIUS));
			}
			
			d_activTemp.setValue(slm.getActivationTemp());
			d_respTimeInd.setValue(slm.getRti());
			d_cFactor.setValue(slm.getCFactor());
		}
		
		// Every call, including one with null, leaves the panel unmodified.
		setModified(false);
	}

	private final SprinklerLinkModelMgr		d_sprinklerLMMgr;
	private final guiDialog     			d_parent;
	private final UnitSystem    			d_currentUS;

	// CheckBox for initial temp
	private final guiCheckBox				d_initTempCB;
	
	// Fields for editing sprinkler link model parameters
	private final guiConstUnitDoubleField   d_initTemp;
	private final guiConstUnitDoubleField   d_activTemp;
	private final guiConstUnitDoubleField   d_respTimeInd;
	private final guiConstUnitDoubleField   d_cFactor;
	
	// Fields for sprinkler link model name and fyi
	private final guiTextField  			d_name;
	private final guiTextField  			d_fyi;
}
