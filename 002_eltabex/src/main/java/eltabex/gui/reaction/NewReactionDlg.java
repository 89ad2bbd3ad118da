package eltabex.gui.reaction;

import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;

import eltabex.Intl;
import eltabex.domain.managers.Util;
import eltabex.domain.reaction.Reaction;
import eltabex.domain.reaction.ReactionList;
import eltabex.gui.comboboxes.ReactionComboBox;

import melvotra.gui.Application;
import melvotra.gui.GridBagUtil;
import melvotra.gui.guiComboBox;
import melvotra.gui.guiDialog;
import melvotra.gui.guiLabel;
import melvotra.gui.guiPanel;
import melvotra.gui.guiTextField;

/**
 * Modal dialog that the user uses to specify a new reaction definition.
 */
public class NewReactionDlg extends guiDialog {
	/**
	 * Reaction list manager controlling this dialog.
	 */
	private ReactionList d_reacList = null;
	/**
	 * GUI name of the reaction.
	 */
	private guiTextField d_name = null;
	/**
	 * Base reaction combo. This control streamlines the process of creating
	 * a new reaction by allowing the user to imprint properties from another
	 * reaction.
	 */
	private guiComboBox<Reaction> d_baseReac = null;

	/**
	 * Create the dialog.
	 * @param reacList list manager that governs this dialog
	 * @param defaultBase default imprint reaction to display, null if none
	 */
	public NewReactionDlg(ReactionList reacList, Reaction defaultBase) {
		super(Application.getApp().getActiveFrame(),
			Intl.__("New Reaction"), BUTTON_OK | BUTTON_CANCEL);
		d_reacList = reacList;

		// initialize necessary controls
		d_baseReac = getReacCombo(d_reacList, defaultBase);
		d_name = new guiTextField(generateUniqueName());

		// add control to dialog pane
		guiPanel dlgPanel = getDialogPane();
		dlgPanel.setLayout(new GridBagLayout());

		// controls on panel
		GridBagUtil.add(dlgPanel,
			new guiLabel(Intl.__("Reaction Name")+":"), 0, 0, 1, 1,
			0, 0, 6, 12, GridBagConstraints.NONE, 0.0, 0.0,
			GridBagConstraints.WEST);
		GridBagUtil.add(dlgPanel,
			d_name, 1, 0, 1, 1,
			0, 0, 6, 0);

		// With no reactions there is nothing to copy from, so the template row is left out and
		// getBaseReac returns null. Otherwise a "Default" entry is appended. Choosing it imprints
		// from a newly constructed reaction of that name, not from an existing one.
		if (d_reacList.size() > 0) {
			// only permit laying reaction template list if we have a template
			// reaction
			d_baseReac.addItem(new Reaction(Intl.__("Default")));
			GridBagUtil.add(dlgPanel,
				new guiLabel(Intl.__("Template Reaction")+":"), 0, 1, 1, 1,
				0, 0, 0, 12, GridBagConstraints.NONE, 0.0, 0.0,
				GridBagConstraints.WEST);
			GridBagUtil.add(dlgPanel, d_baseReac, 1, 1, 1, 1, 0, 0, 0, 0);
		}
	}

	/**
	 * Validate data.
	 * This method is called automatically when the user closes the
	 * dialog with OK. It returns true iff the data is valid.  This
	 * particular implementation checks that a unique name has been provided
	 * for the reaction.
	 * @return true if data is valid, false otherwise.
	 */
	@Override
	public boolean validateData() {
		boolean sup = super.validateData();
		if (!sup) {
			return sup;
		}

		// The name is used exactly as typed. The duplicate lookup comes before the empty check, so
		// an empty name that matches an entry gets the in-use message.
		String reqName = d_name.getText();
		if (d_reacList.get(reqName) != null) {
			String msg =
				Intl.__("Reaction name already in use.\nEach reaction must have a unique name.");
			showMessageBox(msg);
			requestFocusHack();
			return false;
		}

		if (d_name.getText().length() < 1) {
			String msg = Intl.__("You must name the reaction.");
			showMessageBox(msg);
			requestFocusHack();
			return false;
		}

		return true;
	}

	/**
	 * Create the reaction combo box that the user can select the base reaction
	 * for the new reaction from.
	 * @param reacList reaction list
	 * @param defaultReac default base reaction
	 */
	private guiComboBox<Reaction> getReacCombo(ReactionList reacList,
		Reaction defaultReac) {

		guiComboBox<Reaction> combo = new ReactionComboBox(reacList, defaultReac);

		return combo;
	}

	/**
	 * Display the dialog.  See the superclass method documentation for details.
	 */
	@Override
	public int doModal() {
		return super.doModal();
	}

	/**
	 * Get the name of the new reaction as entered by the user. May be the
	 * empty string.
	 */
	@Override
	public String getName() {
		return d_name.getValue();
	}

	/**
	 * Get base reaction.
	 * @return reference to base reaction, null if no base (such as first
	 * reaction)
	 */
	public Reaction getBaseReac() {
		// This tests the list size, matching the constructor: the combo is only laid out when the
		// list held reactions at the time the dialog was built.
		if (d_reacList.size() == 0) {
			return null;
		}

		return (Reaction)d_baseReac.getSelectedItem();
	}

	/**
	 * Generate a name for a new reaction that is not currently in use.
	 * @return unique name based on the current reactions
	 */
	private String generateUniqueName() {
		return Util.getUniqueName(d_reacList, "REAC");
	}

	/**
	 * Detect if a candidate reaction name is in use.
	 * @param name candidate reaction name
	 * @return true iff name is already in use.
	 */
	private boolean nameInUse(String name) {
		if (d_reacList.get(name) != null) {
			return true;
		}

		return false;
	}
}
