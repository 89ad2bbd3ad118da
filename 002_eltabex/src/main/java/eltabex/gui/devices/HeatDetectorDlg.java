/*
 * Provides a dialog that creates or edits a heat detector from three panels: a data panel choosing
 * the heat link model, a trip flags panel and a free point location panel. load copies the
 * detector's model, location and trip flags into the panels. save builds a new detector or updates
 * the given one, and sets the trip flags on both paths. The data panel's Edit button opens the
 * link model editor, and its validation rejects a missing link.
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
import eltabex.domain.devices.detectors.HeatDetector;
import eltabex.domain.devices.detectors.HeatLinkModel;
import eltabex.gui.comboboxes.HeatLinkModelComboBox;
import eltabex.gui.geom.FreePointLocPanel;
import eltabex.unitsystem.UnitSystem;

import melvotra.gui.Application;
import melvotra.gui.GridBagUtil;
import melvotra.gui.guiComboBox;
import melvotra.gui.guiLabel;
import melvotra.gui.guiPanel;

/**
 * User interface for the heat detector device
 */

public class HeatDetectorDlg extends ADeviceDlg<HeatDetector> {

	private UnitSystem d_currentUS;

	private final TripFlagsPanel d_tripPanel;
	private final HeatDetectorDataPanel d_dataPanel;
	private final FreePointLocPanel d_pointLocPanel;

	
	public HeatDetectorDlg(JFrame owner, PyroMod pyMod) {
		super(owner, Intl.__("Heat Detector"), pyMod,
				Intl.__("Detector Name"), Intl.__("HD"));
		
		this.d_currentUS = ((EltaBex) Application.getApp()).getUnitSystem();
		
		this.d_dataPanel = new HeatDetectorDataPanel(pyMod);
		this.d_pointLocPanel = new FreePointLocPanel();
		this.d_tripPanel = new TripFlagsPanel();

		guiPanel panel = this.getDialogPane();
		// Components occupy rows 1, 3, 4 and 5. Row 2 holds nothing, so GridBagLayout gives it no
		// height.
		GridBagUtil.add(panel, this.d_dataPanel,
				0, 1, 3, 1, 0, 0, 6, 12, GridBagConstraints.NONE, 0.0, 0.0, GridBagConstraints.WEST);
		GridBagUtil.add(panel, this.d_tripPanel,
				0, 3, 3, 1, 0, 0, 0, 0, GridBagConstraints.NONE, 0.0, 0.0, GridBagConstraints.WEST);
		GridBagUtil.add(panel, new JSeparator(),
				0, 4, 3, 1, 6, 0, 12, 0, GridBagConstraints.HORIZONTAL, 0.0, 0.0, GridBagConstraints.WEST);
		GridBagUtil.add(panel, this.d_pointLocPanel,
				0, 5, 3, 1, 0, 0, 0, 0, GridBagConstraints.NONE, 0.0, 0.0, GridBagConstraints.WEST);
		
	}

	public void load(HeatDetector heatDetector) {
		// Base fields are loaded first, then the selected link, location and trip flags.
		super.load(heatDetector);
		this.d_dataPanel.setHeatLinkModel(heatDetector.getModel());
		this.d_pointLocPanel.load(heatDetector.getLocation());
		this.d_tripPanel.load(heatDetector.getTripFlags());
	}

	public HeatDetector save(HeatDetector hd) {
		// A null detector means creation, so only the constructor receives the name, link and
		// location. super.save runs only for an existing detector.
		if (hd == null) {
			hd = new HeatDetector(this.getDevcName(),
					this.d_dataPanel.getHeatLinkModel(),
					this.d_pointLocPanel.getFreePointLoc());
		} else {
			super.save(hd);
			hd.setModel(this.d_dataPanel.getHeatLinkModel());
			hd.setLocation(this.d_pointLocPanel.getFreePointLoc());
		}
		// Trip flags are set after either branch, once the detector object exists.
		hd.setTripFlags(this.d_tripPanel.save());
		return hd;
	}
	

	public static class HeatDetectorDataPanel extends guiPanel {

		final guiComboBox<HeatLinkModel> d_linkCombo;	

		public HeatDetectorDataPanel(PyroMod pyMod) {
			this.setLayout(new GridBagLayout());
			guiLabel linkLab = new guiLabel(Intl.__("Link")+":");
			// The combo lists the link models held by the given PyroMod.
			this.d_linkCombo = new HeatLinkModelComboBox(pyMod.getHeatLinkModels());
			// Pinning the minimum to the preferred size keeps GridBagLayout from shrinking the
			// combo when space is short.
			this.d_linkCombo.setMinimumSize(this.d_linkCombo.getPreferredSize());
			
			JButton d_editHeatLink = new JButton(Intl.__("Edit") + "...");
			d_editHeatLink.addActionListener(new ActionListener() {
				public void actionPerformed(ActionEvent e) {
					// The editor receives the current selection. The fallback check below runs
					// once this call returns.
					Actions.editHeatLinkModels((HeatLinkModel) HeatDetectorDataPanel.this.d_linkCombo.getSelectedItem());
					// Fall back to the first link if the selected one is gone.
					if (HeatDetectorDataPanel.this.d_linkCombo.getSelectedItem() == null
							&& HeatDetectorDataPanel.this.d_linkCombo.getItemCount() > 0) {
						HeatDetectorDataPanel.this.d_linkCombo.setSelectedIndex(0);
					}
				}
			});
	
			GridBagUtil.add(this, linkLab,
					0, 0, 1, 1, 0, 0, 0, 12, GridBagConstraints.NONE, 0.0, 0.0, GridBagConstraints.WEST);
			GridBagUtil.add(this, this.d_linkCombo,
					1, 0, 1, 1, 0, 0, 0, 12, GridBagConstraints.NONE, 0.0, 0.0, GridBagConstraints.WEST);
			GridBagUtil.add(this, d_editHeatLink,
					2, 0, 1, 1, 0, 0, 0, 0, GridBagConstraints.NONE, 0.0, 0.0, GridBagConstraints.WEST);
		}

		public HeatLinkModel getHeatLinkModel() {
			return (HeatLinkModel) this.d_linkCombo.getSelectedItem();
		}

		public void setHeatLinkModel(HeatLinkModel hlm) {
			this.d_linkCombo.setSelectedItem(hlm);
		}

		@Override
		public boolean validateData(boolean showWarn, boolean allowModify) {
			// The parent's checks run first and can fail on their own.
			if (!super.validateData(showWarn, allowModify)) {
				return false;
			}
			// A null link is the only case this panel rejects. It warns only when showWarn is set,
			// moves focus to the combo only when allowModify is set, and returns false either way.
			if (this.d_linkCombo.getSelectedItem() == null) {
				if (showWarn) {
					HeatDetectorDlg.showInvalidEntryMessage(this, Intl.__("Please choose a link."));
				}
				if (allowModify) {
					this.d_linkCombo.requestFocus();
				}

				return false;
			}
			return true;
		}

	}

}
