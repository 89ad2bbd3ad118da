package eltabex.gui.particle;

import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;

import eltabex.Intl;
import eltabex.domain.managers.Util;
import eltabex.domain.particle.FuelPartDesc;
import eltabex.domain.particle.GenericPartDesc;
import eltabex.domain.particle.IParticleDesc;
import eltabex.domain.particle.Particle;
import eltabex.domain.particle.ParticleList;
import eltabex.domain.particle.TracerPartDesc;
import eltabex.domain.particle.WaterPartDesc;

import melvotra.gui.Application;
import melvotra.gui.GridBagUtil;
import melvotra.gui.guiDialog;
import melvotra.gui.guiLabel;
import melvotra.gui.guiPanel;
import melvotra.gui.guiTextField;

/**
 * Modal dialog that the user uses to specify a new particle definition.
 */
public class NewParticleDlg extends guiDialog {
	/**
	 * Particle list manager controlling this dialog.
	 */
	private ParticleList d_partMgr = null;
	/**
	 * GUI name of the particle.
	 */
	private guiTextField d_name = null;
	/**
	 * GUI particle type.
	 */
	private PartDescCombo d_partType = null;

	public NewParticleDlg(ParticleList partMgr) {
		super(Application.getApp().getActiveFrame(),
			Intl.__("New Particle"), BUTTON_OK | BUTTON_CANCEL);
		d_partMgr = partMgr;

		// initialize necessary controls
		d_name = new guiTextField(Util.getUniqueName(d_partMgr, "PART"));
		d_partType = new PartDescCombo();

		// add controls to dialog pane
		guiPanel dlgPanel = getDialogPane();
		dlgPanel.setLayout(new GridBagLayout());

		// controls on panel
		int row=0;
		GridBagUtil.add(dlgPanel,
			new guiLabel(Intl.__("Particle Name")+":"), 0, row, 1, 1,
			0, 0, 6, 12, GridBagConstraints.NONE, 0.0, 0.0,
			GridBagConstraints.WEST);
		// row++ advances only after the field is placed, so each label and its control share a
		// row: the name is on row 0 and the type on row 1.
		GridBagUtil.add(dlgPanel,
			d_name, 1, row++, 1, 1,
			0, 0, 6, 0);

		guiLabel typeLab = new guiLabel(Intl.__("Particle Type")+":");
		GridBagUtil.add(dlgPanel,
			typeLab, 0, row, 1, 1,
			0, 0, 6, 12, GridBagConstraints.NONE, 0.0, 0.0,
			GridBagConstraints.WEST);
		GridBagUtil.add(dlgPanel,
			d_partType, 1, row++, 1, 1,
			0, 0, 6, 0);
	}

	/**
	 * Validate data.
	 * This method will be called when the user closes the dialog with OK.
	 * It should validate the input data. If it returns <code>false</code>
	 * then the dialog will be redisplayed.
	 * @return true if data is valid, false otherwise.
	 */
	@Override
	public boolean validateData() {
		// The base class checks run first. If they reject the input, that result is returned
		// without showing this dialog's own messages.
		if (!super.validateData()) {
			return false;
		}

		// The name is trimmed, so a name made only of spaces counts as empty and is rejected.
		String reqName = d_name.getText().trim();
		if (reqName.length() < 1) {
			String msg = Intl.__("You must name the particle.");
			showMessageBox(msg);
			requestFocusHack();
			return false;
		}

		// The trimmed name is looked up in the particle list, and any existing entry keeps the
		// dialog open.
		if (d_partMgr.get(reqName) != null) {
			String msg =
				Intl.__("Particle name is already in use.")+"\n"+
				Intl.__("Each particle must have a unique name.");
			showMessageBox(msg);
			requestFocusHack();
			return false;
		}

		return true;
	}

	/**
	 * Create a new particle based on the specified name and type.
	 * @return new particle
	 */
	public Particle create() {
		IParticleDesc desc;
		String selectedType = (String)d_partType.getSelectedItem();
		// Any selection other than these three types yields a generic particle description.
		if (selectedType == PartDescCombo.MASSLESS_TRACER) {
			desc = new TracerPartDesc();
		}
		else if (selectedType == PartDescCombo.FUEL) {
			desc = new FuelPartDesc();
		}
		else if (selectedType == PartDescCombo.WATER) {
			desc = new WaterPartDesc();
		}
		else {
			desc = new GenericPartDesc();
		}

		return new Particle(d_name.getText().trim(), desc);
	}
}
