/*
 * Edits one heat link model. The constructor takes the model manager and unit system from the
 * running application and lays out a read-only name, a description, an optional initial
 * temperature behind a checkbox, an activation temperature and a response time index, each value
 * with a unit label. init copies a model into the widgets and clears the modified flag. commit
 * writes the widgets back into a model through save, then clears the domain's task history. The
 * checkbox decides whether the initial temperature is stored or left null.
 */
package eltabex.gui.devices;

import java.awt.Component;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;

import org.jscience.physics.units.SI;

import eltabex.Intl;
import eltabex.PyroMod;
import eltabex.EltaBex;
import eltabex.domain.devices.detectors.HeatLinkModel;
import eltabex.domain.devices.detectors.HeatLinkModelMgr;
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

//******************************************************************
public class HeatLinkModelPanel extends guiPanel
	implements IEditor<HeatLinkModel>
{
	private final HeatLinkModelMgr d_heatLMMgr;					// The heat link models manager.
	private final guiDialog d_parent;
	
	/**
	 * Read once, at construction. The temperature and response time index fields take their units
	 * from it, so those fields and their unit labels keep the same units for as long as the panel
	 * exists.
	 */
	private final UnitSystem d_currentUS;							// The current unit system in effect
	
	// Widgets that display data	
	private final guiCheckBox d_initTempCB;
	private final guiConstUnitDoubleField d_initTemp;
	private final guiConstUnitDoubleField d_activTemp;
	private final guiConstUnitDoubleField d_respTimeInd;
	private final guiTextField d_name;
	private final guiTextField d_fyi;

	/**
	 * Creates a new heat link model panel.
	 * @param parent the parent of this component.
	 */
	//******************************************************************
	public HeatLinkModelPanel(guiDialog parent)
	{
//	Get Hooks to the Domain
		EltaBex pySim = EltaBex.getApp_2();
		PyroMod pyMod = pySim.getMediator();

		this.d_heatLMMgr = pyMod.getHeatLinkModels();
		
		this.d_currentUS = pySim.getUnitSystem();
		
//	Initialize member variables
		this.d_parent = parent;								// Store the parent

		this.d_name = new guiTextField();					// The heat link model name
		// The name is shown but cannot be edited here, and save never writes it back to the model.
		this.d_name.setEditable(false);

		this.d_fyi = new guiTextField();					// FYI field
		
	// Instantiate the layout
		this.setLayout(new GridBagLayout());

		this.d_initTempCB = new guiCheckBox(Intl.__("Initial Temperature")+":");
		this.d_initTemp = new guiConstUnitDoubleField(this.d_currentUS.getTempUnit());
		this.d_activTemp = new guiConstUnitDoubleField(this.d_currentUS.getTempUnit());
		this.d_respTimeInd = new guiConstUnitDoubleField(this.d_currentUS.getRtiUnit());

		guiLabel activTempLab = new guiLabel(Intl.__("Activation Temperature")+":");
		guiLabel respTimeIndLab = new guiLabel(Intl.__("Response Time Index")+":");
		
		// Each unit label copies its field's unit text once, when the label is built.
		guiLabel initTempULab = new guiLabel(this.d_initTemp.getUnit().toString());
		guiLabel	activTempULab = new guiLabel(this.d_activTemp.getUnit().toString());
		guiLabel respTimeIndULab = new guiLabel(this.d_respTimeInd.getUnit().toString());

		this.setLayout (new GridBagLayout());

		// Grid row for the next line of widgets. The last cell of each line uses row++, which
		// gives name row 0, description 1, initial temperature 2, activation temperature 3 and
		// response time index 4.
		int row = 0;
		
		// name
		GridBagUtil.add(this, new guiLabel(Intl.__("Heat Detector Model ID")+":"),
											0,row,
											1, 1,
											0,0, 
											6,12,GridBagConstraints.NONE, 
											0.0, 0.0, GridBagConstraints.WEST);
		// Spanning three columns lets the name stretch across the value and unit columns of the
		// rows below, and weight 1.0 gives it the spare width.
		GridBagUtil.add(this, this.d_name, 
											1,row++, 
											3,1, 
											0,0, 
											6,1,GridBagConstraints.HORIZONTAL,
											1.0, 0.0, GridBagConstraints.WEST);	
	
		GridBagUtil.add(this, new guiLabel(Intl.__("Description")+":"), 0,row, 1,1, 
			0,0, 6,12,GridBagConstraints.NONE, 0.0, 0.0, GridBagConstraints.WEST);
		GridBagUtil.add(this, this.d_fyi, 1,row++, 3,1, 0,0, 6,1,GridBagConstraints.HORIZONTAL, 
			1.0, 0.0, GridBagConstraints.WEST);
	
		// initial temperature and checkbox
		GridBagUtil.add(this, this.d_initTempCB,0,row, 
			1,1, 0,0, 6,12,GridBagConstraints.NONE, 0.0, 0.0, GridBagConstraints.WEST);
		
		GridBagUtil.add(this, this.d_initTemp,
											1,row,
											1,1,
											0,0, 
											6,12,GridBagConstraints.NONE, 
											0.0, 0.0, GridBagConstraints.WEST);
	
		GridBagUtil.add(this, initTempULab,
											2,row++,
											1,1,
											0,0, 
											6,12,GridBagConstraints.NONE, 
											0.0, 0.0, GridBagConstraints.WEST);
	
		// activation temperature
		GridBagUtil.add(this, activTempLab,
											0,row,
											1,1,
											0,0, 
											6,12,GridBagConstraints.NONE, 
											0.0, 0.0, GridBagConstraints.WEST);
	
		GridBagUtil.add(this, this.d_activTemp,
											1,row,
											1,1,
											0,0, 
											6,12,GridBagConstraints.NONE, 
											0.0, 0.0, GridBagConstraints.WEST);
	
		GridBagUtil.add(this, activTempULab,
											2,row++,
											1,1,
											0,0, 
											6,12,GridBagConstraints.NONE, 
											0.0, 0.0, GridBagConstraints.WEST);

		// response time index
		GridBagUtil.add(this, respTimeIndLab,
											0,row,
											1,1,
											0,0, 
											6,12,GridBagConstraints.NONE, 
											0.0, 0.0, GridBagConstraints.WEST);
	
		GridBagUtil.add(this, this.d_respTimeInd,
											1,row,
											1,1,
											0,0, 
											6,12,GridBagConstraints.NONE, 
											0.0, 0.0, GridBagConstraints.WEST);
	
		GridBagUtil.add(this, respTimeIndULab,
											2,row++,
											1,1,
											0,0, 
											6,12,GridBagConstraints.NONE, 
											0.0, 0.0, GridBagConstraints.WEST);

		GridBagUtil.addGlue(this);

		//link up the checkboxes
		LinkStatus.link(this.d_initTempCB, new Component[] { this.d_initTemp } );
		// The unit label is tied to the same checkbox as the initial temperature field, so both
		// follow its state together.
		LinkStatus.link(this.d_initTempCB, new Component[] { initTempULab} );
		
		// A blank model fills every widget with defaults, including the unchecked 20 °C initial
		// temperature. setEnabled(false) then overrides the enabling done by init, so the panel
		// stays disabled until a real model is loaded.
		this.init(new HeatLinkModel(""));
		this.setEnabled(false);

		this.setModified(false);
	}
	
	public HeatLinkModel commit(HeatLinkModel hlm)
	{
		this.save(hlm);
		
		EltaBex pySim = EltaBex.getApp_2();
		PyroMod pyMod = pySim.getMediator();
		// The history is cleared after save has written straight to the model's setters.
		pyMod.getTaskManager().clearHistory();
		
		this.setModified(false);

		// Returns the same object that was passed in, now holding the widget values.
		return hlm;
	}

	/**
	 * Saves the heat link model to the given object.
	 * @param hlm the heat link model.
	 */
	private void save(HeatLinkModel hlm)
	{
		hlm.setFYI(this.d_fyi.getText());
		
		// null = no initial temperature set.
		UnitDouble initTemp = null;
		// If the box is unchecked, initTemp stays null and setInitialTemp stores that as no
		// initial temperature. init reads a null back as an unchecked box.
		if (this.d_initTempCB.isSelected())
		{
			// user entered initial temp.
			initTemp = (UnitDouble) this.d_initTemp.getValue();
		}
		
		UnitDouble activTemp = (UnitDouble) this.d_activTemp.getValue();

		UnitDouble respTimeInd = (UnitDouble) this.d_respTimeInd.getValue();

		hlm.setActivationTemp(activTemp);
		hlm.setRti(respTimeInd);
		hlm.setInitialTemp(initTemp);
	}

	public guiPanel getEditorPanel()
	{
		return this;
	}

	public void init(HeatLinkModel hlm)
	{
		// A null model disables the panel and leaves the widgets showing the previous values; only
		// the modified flag is reset.
		this.setEnabled(hlm != null);
		
		if (hlm != null)
		{			
			this.d_name.setText(hlm.getName());
			this.d_fyi.setText(hlm.getFYI());
			if (hlm.getInitialTemp() != null)
			{
				this.d_initTempCB.setSelected(true);
				this.d_initTemp.setValue(hlm.getInitialTemp());
			}
			else
			{
				this.d_initTempCB.setSelected(false);
				// This placeholder is shown while the box is unchecked. save ignores it unless the
				// user ticks the box.
				this.d_initTemp.setValue(new UnitDouble(20.0, SI.CELSIUS));
			}
			this.d_activTemp.setValue(hlm.getActivationTemp());
			this.d_respTimeInd.setValue(hlm.getRti());
		}
		
		this.setModified(false);
	}

	public HeatLinkModel preview(HeatLinkModel previewObj)
	{
		return null;
	}
}
