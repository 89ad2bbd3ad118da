/*
 * Provides the dialog for creating or editing a sprinkler link: base device fields, a link-type
 * panel, a trip-flags panel, a separator and a free-point location panel. load fills each panel
 * from a SprinklerLink. save either constructs a new link from the name, model and location or
 * updates an existing one, and stores the trip flags in both cases. The type panel requires a
 * selected link model to pass validation.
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
import eltabex.domain.devices.detectors.SprinklerLink;
import eltabex.domain.devices.detectors.SprinklerLinkModel;
import eltabex.gui.comboboxes.SprinklerLinkModelComboBox;
import eltabex.gui.geom.FreePointLocPanel;
import eltabex.unitsystem.UnitSystem;

import melvotra.gui.Application;
import melvotra.gui.GridBagUtil;
import melvotra.gui.guiComboBox;
import melvotra.gui.guiLabel;
import melvotra.gui.guiPanel;

public class SprinklerLinkDlg extends ADeviceDlg<SprinklerLink> {

	private UnitSystem           d_currentUS = ( (EltaBex) Application.getApp()).getUnitSystem();
	private final SprinklerLinkDataPanel d_dataPanel;
	private final FreePointLocPanel      d_pointLocPanel;
	private final TripFlagsPanel         d_tripPanel;

	public SprinklerLinkDlg(JFrame owner, PyroMod pyMod) {
	super( owner, Intl.__("Sprinkler Link"), pyMod,
			Intl.__("Link Name"), Intl.__("SLINK")
			)
		;

		d_dataPanel	 	 = new SprinklerLinkDataPanel(pyMod);
		d_pointLocPanel  = new FreePointLocPanel();
		d_tripPanel		 = new TripFlagsPanel();

		guiPanel panel = getDialogPane();
		
		// Rows are given explicitly: data panel on 1, trip flags on 2, separator on 3 and location
		// on 4.
		GridBagUtil.add(panel, d_dataPanel,
				0, 1, 3, 1, 0, 0, 6, 12, GridBagConstraints.NONE, 0.0, 0.0, GridBagConstraints.WEST);

		GridBagUtil.add(panel, d_tripPanel,
				0, 2, 3, 1, 0, 0, 6, 12, GridBagConstraints.NONE, 0.0, 0.0, GridBagConstraints.WEST);

		GridBagUtil.add(panel, new JSeparator(),
				0, 3, 3, 1, 6, 0, 12, 0, GridBagConstraints.HORIZONTAL, 0.0, 0.0, GridBagConstraints.WEST);

		GridBagUtil.add(panel, d_pointLocPanel,
				0, 4, 3, 1, 0, 0, 0, 0, GridBagConstraints.NONE, 0.0, 0.0, GridBagConstraints.WEST);
	}

	/**
	 * The link is dereferenced at once, so it must not be null. The base fields load before the
	 * panels.
	 */
	public void load(SprinklerLink sl) {
		super.load(sl);
		d_dataPanel.setSprinklerLinkModel(sl.getModel());
		d_pointLocPanel.load(sl.getLocation());
		d_tripPanel.load(sl.getTripFlags());
	}

	/**
	 * A null argument means create: the constructor takes the name, model and location. Otherwise
	 * super.save handles the base fields and the setters overwrite model and location.
	 */
	public SprinklerLink save(SprinklerLink link) {
		if (link == null) {
			link = new SprinklerLink(getDevcName(),
						d_dataPanel.getSprinklerLinkModel(), d_pointLocPanel.getFreePointLoc());
		} else {
			super.save(link);
			link.setModel(d_dataPanel.getSprinklerLinkModel());
			link.setLocation(d_pointLocPanel.getFreePointLoc());
		}
		// Trip flags go through a setter in both branches because the constructor used above takes
		// none.
		link.setTripFlags(d_tripPanel.save());
	return link;
	}

	/*=========================================================================*/

	public static class SprinklerLinkDataPanel extends guiPanel {
		final guiComboBox<SprinklerLinkModel> d_typeCombo;

		public SprinklerLinkDataPanel(PyroMod pyMod) {
			setLayout(new GridBagLayout());
			guiLabel   typeLab = new guiLabel(Intl.__("Type") + ":");
			d_typeCombo = new SprinklerLinkModelComboBox(pyMod.getSprinklerLinkModels());
			// Setting the minimum size to the preferred size stops GridBagLayout from shrinking
			// the combo when space is short.
			d_typeCombo.setMinimumSize(d_typeCombo.getPreferredSize());

			JButton d_editSprinkLink = new JButton(Intl.__("Edit") + "...");
			d_editSprinkLink.addActionListener(new ActionListener() {
				public void actionPerformed(ActionEvent arg0) {
					// After the editor closes, index 0 is reselected if the combo has lost its
					// selection but still has items.
					Actions.editSprinklerLinkModels( (SprinklerLinkModel)d_typeCombo.getSelectedItem() );
					if( d_typeCombo.getSelectedItem() == null && d_typeCombo.getItemCount() > 0 )
						d_typeCombo.setSelectedIndex(0);
				}
			});
			
			GridBagUtil.add(this, typeLab,
					0, 0, 1, 1, 0, 0, 0, 12, GridBagConstraints.NONE, 0.0, 0.0, GridBagConstraints.WEST);

			GridBagUtil.add(this, d_typeCombo,
					1, 0, 1, 1, 0, 0, 0, 12, GridBagConstraints.NONE, 0.0, 0.0, GridBagConstraints.WEST);

			GridBagUtil.add(this, d_editSprinkLink,
					2, 0, 1, 1, 0, 0, 0, 0, GridBagConstraints.NONE, 0.0, 0.0, GridBagConstraints.WEST);
		}

		public SprinklerLinkModel getSprinklerLinkModel() {
		return (SprinklerLinkModel)d_typeCombo.getSelectedItem();
		}

		public void setSprinklerLinkModel(SprinklerLinkModel spl) {
			d_typeCombo.setSelectedItem(spl);
		}

		/**
		 * Base validation runs first. A missing type then fails validation, warning only if
		 * showWarn is set and moving focus only if allowModify is set.
		 */
		public boolean validateData(boolean showWarn, boolean allowModify) {
			if( !super.validateData(showWarn, allowModify) )
				return false;

			if (d_typeCombo.getSelectedItem() == null) {
				if (showWarn) {
					showInvalidEntryMessage(this, Intl.__("Please choose a type."));
				}
				if (allowModify) {
					d_typeCombo.requestFocus();
				}
				return false;
			}
		return true;
		}

	} //class SprinklerLinkDataPanel
}
