/*
 * Modal dialog asking for the name of a new spray model, checked against the spray model manager
 * passed in. The field starts with a unique name from Util.getUniqueName using the SPRAY_MOD
 * prefix. validateData rejects an empty name or one already in use, and returns focus to the
 * field.
 */
package eltabex.gui.devices;

import java.awt.GridLayout;

import eltabex.Intl;
import eltabex.domain.devices.sprayers.SprayModel;
import eltabex.domain.devices.sprayers.SprayModelMgr;
import eltabex.domain.managers.Util;

import melvotra.gui.Application;
import melvotra.gui.guiDialog;
import melvotra.gui.guiLabel;
import melvotra.gui.guiPanel;
import melvotra.gui.guiTextField;

public class NewSprayModelDlg extends guiDialog
{
	private final guiTextField d_name;
	/**
	 * Kept for validateData, which loops over the manager's models to catch duplicate names.
	 */
	private final SprayModelMgr d_sprayModels;
	
	public NewSprayModelDlg(SprayModelMgr sprayMgr)
	{
		super(Application.getApp().getActiveFrame(), Intl.__("New Spray Model"), BUTTON_OK | BUTTON_CANCEL);

		this.d_sprayModels = sprayMgr;
		this.d_name = new guiTextField(Util.getUniqueName(this.d_sprayModels, Intl.__("SPRAY_MOD")));
		
		guiLabel nameLab = new guiLabel(Intl.__("Spray Model Name") + ":   ");
		
		guiPanel panel = this.getDialogPane();
		panel.setLayout(new GridLayout(1, 2));

		panel.add(nameLab);
		panel.add(this.d_name);
	}

	/**
	 * Returns the name of the spray model to create.
	 */
	public String getSprayModelName()
	{
		return this.d_name.getValue();
	}

	public boolean validateData()
	{
		if (!super.validateData())
			return false;

		// Checked before the duplicate loop, so an empty field gets its own message.
		if (this.d_name.getText().length() < 1)
		{
			showInvalidEntryMessage(this, Intl.__("Please enter a name."));
			
			this.d_name.requestFocus();
			
			return false;
		}
		
		for (SprayModel sm : this.d_sprayModels)
		{
			// The comparison is exact and case-sensitive, so a name that differs only in case
			// passes.
			if (sm.getName().equals(this.d_name.getText()))
			{
				showInvalidEntryMessage(this, String.format(Intl.__("There is already a spray model named %s.\nPlease choose another name.")
					, this.d_name.getText()));

				this.d_name.requestFocus();
				return false;
			}
		}
		
		return true;
	}
}
