/*
 * Modal dialog asking for the name of a new heat detector model. The field starts with a unique
 * name that Util.getUniqueName builds from the HD_MOD prefix over the existing models.
 * validateData rejects an empty name or one equal to an existing model's name, showing a message
 * and returning focus to the field. getHeatLinkName reads the field's value once the dialog
 * closes.
 */
package eltabex.gui.devices;

import java.awt.GridLayout;

import eltabex.Intl;
import eltabex.PyroMod;
import eltabex.domain.devices.detectors.HeatLinkModel;
import eltabex.domain.managers.Util;

import melvotra.gui.Application;
import melvotra.gui.guiDialog;
import melvotra.gui.guiLabel;
import melvotra.gui.guiPanel;
import melvotra.gui.guiTextField;

public class NewHeatLinkModelDlg extends guiDialog
{
	private final guiTextField d_name;
	private final PyroMod d_pyMod;
	
	public NewHeatLinkModelDlg(PyroMod pyMod)
	{
		super(Application.getApp().getActiveFrame(), Intl.__("New Heat Detector Model"), BUTTON_OK | BUTTON_CANCEL);

		this.d_pyMod = pyMod;
		this.d_name = new guiTextField(Util.getUniqueName(pyMod.getHeatLinkModels(), Intl.__("HD_MOD")));
		
		guiLabel nameLab = new guiLabel(Intl.__("Heat Detector Model Name") + ":   ");
		
		guiPanel panel = this.getDialogPane();
		panel.setLayout(new GridLayout(1, 2));

		panel.add(nameLab);
		panel.add(this.d_name);
	}

	public String getHeatLinkName()
	{
		return this.d_name.getValue();
	}

	public boolean validateData()
	{
		if (!super.validateData())
			return false;

		if (this.d_name.getText().length() < 1)
		{
			showInvalidEntryMessage(this, Intl.__("Please enter a name."));
			
			this.d_name.requestFocus();
			
			return false;
		}
		
		for (HeatLinkModel hlm : this.d_pyMod.getHeatLinkModels())
		{
			// The comparison is exact and case-sensitive, so a name that differs only in case is
			// accepted.
			if (hlm.getName().equals(this.d_name.getText()))
			{
				showInvalidEntryMessage(this, String.format(Intl.__("There is already a heat link model named %s.\nPlease choose another name.")
					, this.d_name.getText()));

				this.d_name.requestFocus();
				return false;
			}
		}
		
		return true;
	}
}
