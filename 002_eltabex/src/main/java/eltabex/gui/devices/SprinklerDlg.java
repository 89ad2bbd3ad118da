/*
 * Provides the dialog for creating or editing a sprinkler: the base device dialog's fields, then a
 * sprinkler data panel (spray model, dry pipe and activator), then a free-point location panel.
 * load copies a Sprinkler's values into these widgets, and save either builds a new Sprinkler from
 * them or writes them back onto an existing one. The activator panel lets the user choose between
 * a temperature link model and a quantity set point, and turns that choice into a
 * Sprinkler.LinkModel. Both data panels first run the base validation, then reject a missing spray
 * model or, in link mode, a missing link model.
 */
package eltabex.gui.devices;

import java.awt.Component;
import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.util.ArrayList;
import java.util.List;

import javax.swing.ButtonGroup;
import javax.swing.JButton;
import javax.swing.JFrame;
import javax.swing.JSeparator;

import org.jscience.physics.units.SI;
import org.jscience.physics.units.Unit;

import eltabex.Actions;
import eltabex.Intl;
import eltabex.PyroMod;
import eltabex.EltaBex;
import eltabex.domain.devices.detectors.SprinklerLinkModel;
import eltabex.domain.devices.sprayers.DryPipe;
import eltabex.domain.devices.sprayers.SprayModel;
import eltabex.domain.devices.sprayers.Sprinkler;
import eltabex.domain.measure.Measurement;
import eltabex.domain.measure.Measurements;
import eltabex.domain.particle.WaterPartDesc;
import eltabex.gui.comboboxes.DryPipeComboBox;
import eltabex.gui.comboboxes.SprayModelComboBox;
import eltabex.gui.comboboxes.SprinklerLinkModelComboBox;
import eltabex.gui.geom.FreePointLocPanel;
import eltabex.unitsystem.UnitSystem;

import melvotra.gui.Application;
import melvotra.gui.GridBagUtil;
import melvotra.gui.LinkStatus;
import melvotra.gui.TitleSeparator;
import melvotra.gui.guiCheckBox;
import melvotra.gui.guiComboBox;
import melvotra.gui.guiConstUnitDoubleField;
import melvotra.gui.guiLabel;
import melvotra.gui.guiPanel;
import melvotra.gui.guiRadioButton;
import melvotra.units.UnitDouble;

public class SprinklerDlg extends ADeviceDlg<Sprinkler> {

	/**
	 * Unit system read from the running application when the dialog is built.
	 */
	private UnitSystem           d_currentUS = ( (EltaBex) Application.getApp()).getUnitSystem();
	private final SprinklerDataPanel d_sprinklerDataPanel;
	private final FreePointLocPanel  d_pointLocPanel;

	public SprinklerDlg(JFrame owner, PyroMod pyMod) {
	super( owner, Intl.__("Sprinkler"), pyMod,
			Intl.__("Sprinkler Name"), Intl.__("SPRK")
			)
		;

		d_sprinklerDataPanel	 = new SprinklerDataPanel(pyMod);
		d_pointLocPanel			 = new FreePointLocPanel();

		guiPanel panel = getDialogPane();
		
		// Rows advance with row++, so the separator, data panel, second separator and location
		// panel take rows 1, 2, 3 and 4.
		int row = 1;

		GridBagUtil.add(panel, new JSeparator(),
				0, row++, 3, 1, 6, 0, 12, 0, GridBagConstraints.HORIZONTAL, 0.0, 0.0, GridBagConstraints.WEST);

		GridBagUtil.add(panel, d_sprinklerDataPanel,
				0, row++, 3, 1, 0, 0, 0, 0, GridBagConstraints.NONE, 0.0, 0.0, GridBagConstraints.WEST);
	
		GridBagUtil.add(panel, new JSeparator(),
				0, row++, 3, 1, 6, 0, 12, 0, GridBagConstraints.HORIZONTAL, 0.0, 0.0, GridBagConstraints.WEST);

		GridBagUtil.add(panel, d_pointLocPanel,
				0, row++, 3, 1, 0, 0, 0, 0, GridBagConstraints.NONE, 0.0, 0.0, GridBagConstraints.WEST);

	}

	/**
	 * Base fields load first, then each panel. The sprinkler is dereferenced straight away, so it
	 * must not be null.
	 */
	public void load(Sprinkler sprinkler) {
		super.load(sprinkler);
		d_sprinklerDataPanel.setSprayModel(sprinkler.getSprayModel());
		d_sprinklerDataPanel.setLinkModel(sprinkler.getLinkModel());
		d_sprinklerDataPanel.setPipe(sprinkler.getDryPipe());
		d_pointLocPanel.load(sprinkler.getLocation());
	}

	/**
	 * A null argument means create: the name, spray model, link model and location go through the
	 * constructor. Otherwise super.save writes the base fields and the setters overwrite the rest.
	 */
	public Sprinkler save(Sprinkler sprk) {
		if (sprk == null) {
			sprk = new Sprinkler(getDevcName(),
					d_sprinklerDataPanel.getSprayModel(),
					d_sprinklerDataPanel.getLinkModel(),
					d_pointLocPanel.getFreePointLoc());
		} else {
			super.save(sprk);
			sprk.setLinkModel(d_sprinklerDataPanel.getLinkModel());
			sprk.setSprayModel(d_sprinklerDataPanel.getSprayModel());
			sprk.setLocation(d_pointLocPanel.getFreePointLoc());
		}
		// The dry pipe is set in both branches because the Sprinkler constructor used above takes
		// no pipe.
		sprk.setDryPipe(d_sprinklerDataPanel.getPipe());
		return sprk;
	}

	/*=========================================================================*/

	public static class SprinklerDataPanel extends guiPanel {
		private UnitSystem           d_currentUS = ( (EltaBex) Application.getApp()).getUnitSystem();
		private final LinkModelPanel d_linkModPnl;
		final SprayModelComboBox     d_sprayCombo;
		private final guiComboBox<DryPipe> d_dryPipeCombo;

		/**
		 * Lays out a three-column grid. Spray model is on row 1, dry pipe on row 2, the
		 * "Activator" title on row 3 and the link panel on row 4. Row 0 is left empty because row
		 * is incremented before the first add.
		 */
		public SprinklerDataPanel(PyroMod pyMod) {
	setLayout(new GridBagLayout());
			int row = 0;

			guiLabel   sprayLab = new guiLabel(Intl.__("Spray Model") + ":");
			d_sprayCombo = new SprayModelComboBox(pyMod.getSprayModels());
			JButton    d_editSpray = new JButton(Intl.__("Edit") + "...");
			// Opens the spray model editor on the current selection. If the combo then has no
			// selection but still holds items, the first WaterPartDesc spray model is selected
			// again.
			d_editSpray.addActionListener(new ActionListener() {
				public void actionPerformed(ActionEvent e) {
					Actions.editSprayModel( (SprayModel)d_sprayCombo.getSelectedItem() );
					if( d_sprayCombo.getSelectedItem() == null && d_sprayCombo.getItemCount() > 0 )
						d_sprayCombo.selectFirstOfType(WaterPartDesc.class);
				}
			});
			// Default selection is the first spray model of the WaterPartDesc type.
			d_sprayCombo.selectFirstOfType(WaterPartDesc.class);

			guiLabel   pipeLbl = new guiLabel(Intl.__("Dry Pipe:"));
			d_dryPipeCombo = new DryPipeComboBox(pyMod.getDevices());
			JButton    newPipeBtn = new JButton(Intl.__("New..."));
			newPipeBtn.addActionListener(Actions.NEW_DRY_PIPE_ACTION);

			TitleSeparator linkTitle = new TitleSeparator(Intl.__("Activator"));
			d_linkModPnl = new LinkModelPanel(pyMod);

			row++;
			GridBagUtil.add(this, sprayLab,
					0, row, 1, 1, 0, 0, 6, 12, GridBagConstraints.NONE, 0.0, 0.0, GridBagConstraints.WEST);
			GridBagUtil.add(this, d_sprayCombo,
					1, row, 1, 1, 0, 0, 6, 12, GridBagConstraints.NONE, 0.0, 0.0, GridBagConstraints.WEST);
			GridBagUtil.add(this, d_editSpray,
					2, row, 1, 1, 0, 0, 6, 12, GridBagConstraints.NONE, 0.0, 0.0, GridBagConstraints.WEST);

			row++;
			GridBagUtil.add(this, pipeLbl,
					0, row, 1, 1, 0, 0, 6, 12, GridBagConstraints.NONE, 0.0, 0.0, GridBagConstraints.WEST);
			GridBagUtil.add(this, d_dryPipeCombo,
					1, row, 1, 1, 0, 0, 6, 12, GridBagConstraints.NONE, 0.0, 0.0, GridBagConstraints.WEST);
			GridBagUtil.add(this, newPipeBtn,
					2, row, 1, 1, 0, 0, 6, 12, GridBagConstraints.NONE, 0.0, 0.0, GridBagConstraints.WEST);
		
			row++;
			GridBagUtil.add(this, linkTitle,
					0, row, 3, 1, 0, 0, 6, 0, GridBagConstraints.HORIZONTAL, 1.0, 0.0, GridBagConstraints.WEST);

			// The pre-increment places the link panel on row 4, directly under the title on row 3.
			GridBagUtil.add(this, d_linkModPnl,
					0, ++row, 3, 1, 0, 12, 6, 12, GridBagConstraints.NONE, 0.0, 0.0, GridBagConstraints.WEST);
		}

		public SprayModel getSprayModel() {
		return (SprayModel)d_sprayCombo.getSelectedItem();
		}

		public void setSprayModel(SprayModel spray) {
			d_sprayCombo.setSelectedItem(spray);
		}

		public DryPipe getPipe() {
		return (DryPipe)d_dryPipeCombo.getSelectedItem();
		}

		public void setPipe(DryPipe pipe) {
			d_dryPipeCombo.setSelectedItem(pipe);
		}

		/**
		 * Builds a new LinkModel from the current panel state on each call, rather than returning
		 * a stored one.
		 */
		public Sprinkler.LinkModel getLinkModel() {
			return d_linkModPnl.save();
		}

		public void setLinkModel(Sprinkler.LinkModel spkLink) {
			d_linkModPnl.load(spkLink);
		}

		/**
		 * Base validation runs first. A missing spray model then fails validation: a warning shows
		 * only when showWarn is set, and the combo gets focus only when allowModify is set.
		 */
		public boolean validateData(boolean showWarn, boolean allowModify) {
			if( !super.validateData(showWarn, allowModify) )
				return false;

			if (d_sprayCombo.getSelectedItem() == null) {
				if (showWarn) {
					showInvalidEntryMessage(this, Intl.__("Please choose a spray model."));
				}
				if (allowModify) {
					d_sprayCombo.requestFocus();
				}
				return false;
			}
		return true;
		}

	} //class SprinklerDataPanel

	/*=========================================================================*/

	public static class LinkModelPanel extends guiPanel {

		UnitSystem                     d_currentUS = ( (EltaBex) Application.getApp()).getUnitSystem();
		private final guiRadioButton         d_tradRB;
		final guiComboBox<SprinklerLinkModel> d_linkCombo;
		private final guiRadioButton         d_quantRB;
		final guiComboBox<Measurement>        d_msrCombo;
		final guiConstUnitDoubleField         d_setpointFld;
		/**
		 * Its state is read and written as the link model's latch flag.
		 */
		private final guiCheckBox             d_triggerOnceCB = new guiCheckBox(Intl.__("Trigger Only Once"));
		/**
		 * Its state is read and written as the link model's initial state (d_initState).
		 */
		private final guiCheckBox             d_initOnCB = new guiCheckBox(Intl.__("Initially Activated"));
	
		/**
		 * Row 0 holds the temperature-link choice, row 1 the quantity choice, and rows 2 and 3 the
		 * two flags. The ButtonGroup makes the two radio buttons exclusive, and LinkStatus ties
		 * each button to its own controls.
		 */
		public LinkModelPanel(PyroMod pyMod) {
			super(new GridBagLayout());

			d_tradRB = new guiRadioButton(Intl.__("Temperature Link:"));
			d_linkCombo = new SprinklerLinkModelComboBox(pyMod.getSprinklerLinkModels());

			JButton editLinkBtn = new JButton(Intl.__("Edit..."));
			
			editLinkBtn.addActionListener(new ActionListener() {
				public void actionPerformed(ActionEvent e) {
					// After editing link models, index 0 is reselected if the combo has lost its
					// selection but still has items.
					Actions.editSprinklerLinkModels( (SprinklerLinkModel) d_linkCombo.getSelectedItem() );
					if( d_linkCombo.getSelectedItem() == null && d_linkCombo.getItemCount() > 0 )
						d_linkCombo.setSelectedIndex(0);
				}
			});

			LinkStatus.link(d_tradRB, new Component[] {
				d_linkCombo,
				editLinkBtn,
			});

			d_quantRB = new guiRadioButton(Intl.__("Quantity:"));
			// Offers the model's measurements filtered by the QuantityModel output and quantity
			// types, copied into a new list so TIME can be added before sorting.
			List<Measurement> msrs = new ArrayList<Measurement>(pyMod.
					getMeasurements().getQuantities(Sprinkler.QuantityModel.getOutputType(),
							Sprinkler.QuantityModel.getQuantityType()));
			
			msrs.add(Measurements.TIME);
			d_msrCombo = new guiComboBox<Measurement>(Measurements.sort(msrs));
			// The field starts unitless; the measurement listener replaces its unit whenever the
			// selection changes.
			d_setpointFld = new guiConstUnitDoubleField(Unit.ONE);

			final guiLabel setpointLbl = createSetpointLbl(pyMod.getMeasurements());
			
			d_msrCombo.addItemListener(
				new ItemListener() {
					// Looks up the current unit system's unit for the selected measurement's unit
					// type. It applies that unit to the set point field and shows its name in the
					// label.
					public void itemStateChanged(ItemEvent e) {
						Measurement m = (Measurement) d_msrCombo.getSelectedItem();
						final Unit u = d_currentUS.getUnit(m.getUnitType());
						d_setpointFld.setUnit(u);
						setpointLbl.setText(u.toString());
					}
				}
			);

			LinkStatus.link(d_quantRB, new Component[] {
				d_msrCombo,
				d_setpointFld,
				setpointLbl,
			});

			ButtonGroup bg = new ButtonGroup();
			bg.add(d_tradRB);
			bg.add(d_quantRB);

			int row = 0;
			GridBagUtil.add(this, d_tradRB,
					0, row, 1, 1, 0, 0, 6, 6, GridBagConstraints.NONE, 0.0, 0.0, GridBagConstraints.WEST);
			GridBagUtil.add(this, d_linkCombo,
					1, row, 1, 1, 0, 0, 6, 6, GridBagConstraints.HORIZONTAL, 0.0, 0.0, GridBagConstraints.WEST);
			GridBagUtil.add(this, editLinkBtn,
					2, row, 1, 1, 0, 0, 6, 6, GridBagConstraints.NONE, 0.0, 0.0, GridBagConstraints.WEST);

			++row;

			GridBagUtil.add(this, d_quantRB,
					0, row, 1, 1, 0, 0, 6, 6, GridBagConstraints.NONE, 0.0, 0.0, GridBagConstraints.WEST);
			GridBagUtil.add(this, d_msrCombo,
					1, row, 1, 1, 0, 0, 6, 6, GridBagConstraints.HORIZONTAL, 0.0, 0.0, GridBagConstraints.WEST);
			GridBagUtil.add(this, d_setpointFld,
					2, row, 1, 1, 0, 0, 6, 6, GridBagConstraints.NONE, 0.0, 0.0, GridBagConstraints.WEST);
			GridBagUtil.add(this, setpointLbl,
					3, row, 1, 1, 0, 0, 6, 6, GridBagConstraints.NONE, 0.0, 0.0, GridBagConstraints.WEST);

			GridBagUtil.add(this, d_triggerOnceCB,
					0, ++row, 2, 1, 0, 0, 6, 6, GridBagConstraints.NONE, 0.0, 0.0, GridBagConstraints.WEST);
			GridBagUtil.add(this, d_initOnCB,
					0, ++row, 2, 1, 0, 0, 6, 6, GridBagConstraints.NONE, 0.0, 0.0, GridBagConstraints.WEST);

			// Defaults are link mode with trigger-once on, plus a quantity preset of temperature
			// at 74 °C. TEMPERATURE is selected before the value is set, so if the selection
			// changes the listener sets the field's unit first.
			d_tradRB.setSelected(true);
			d_msrCombo.setSelectedItem(Measurements.TEMPERATURE);
			d_setpointFld.setValue(new UnitDouble(74.0,SI.CELSIUS));
			d_triggerOnceCB.setSelected(true);
		}

		/**
		 * Sets the label to each measurement's unit name in turn and keeps the widest preferred
		 * width. That width is then fixed, so switching units does not resize the row. With no
		 * measurements the width is 0. The label's text ends as the last unit tried, until the
		 * listener overwrites it.
		 */
		private guiLabel createSetpointLbl(Measurements measures) {
			int minWidth = 0;
			guiLabel lbl = new guiLabel();
			for (Measurement m : measures) {
				Unit u = d_currentUS.getUnit(m.getUnitType());
				lbl.setText(u.toString());
				final int width = lbl.getPreferredSize().width;
				if (width > minWidth)
					minWidth = width;
			}
			lbl.setPreferredSize(new Dimension(minWidth, lbl.getPreferredSize().height));
		return lbl;
		}

		/**
		 * A TraditionalModel selects link mode. Any other model is cast to QuantityModel, so the
		 * model must be non-null and of one of these two kinds. The flags are applied in both
		 * cases.
		 */
		public void load(Sprinkler.LinkModel model) {
			if (model instanceof Sprinkler.TraditionalModel) {
				d_tradRB.setSelected(true);
				d_linkCombo.setSelectedItem( ( (Sprinkler.TraditionalModel) model).d_link);
			} else {
				Sprinkler.QuantityModel qmodel = (Sprinkler.QuantityModel) model;
				d_quantRB.setSelected(true);
				d_msrCombo.setSelectedItem(qmodel.d_quantity);
				d_setpointFld.setValue(qmodel.d_setPoint);
			}

			d_initOnCB.setSelected(model.d_initState);
			d_triggerOnceCB.setSelected(model.d_latch);
		}

		/**
		 * The two flags are read once and shared by both model kinds. The radio button decides
		 * which kind is built.
		 */
		public Sprinkler.LinkModel save() {
			boolean initOn = d_initOnCB.isSelected();
			boolean latch = d_triggerOnceCB.isSelected();

			if (d_tradRB.isSelected()) {
		return new Sprinkler.TraditionalModel( (SprinklerLinkModel)d_linkCombo.getSelectedItem(),
														   initOn, latch);
			}

		return new Sprinkler.QuantityModel( (Measurement) d_msrCombo.getSelectedItem(),
											(UnitDouble) d_setpointFld.getValue(),
											initOn, latch);
		}

		/**
		 * Only link mode adds a check (a selected link model); quantity mode relies on the base
		 * validation alone.
		 */
		public boolean validateData(boolean showWarn, boolean allowModify) {
			if( !super.validateData(showWarn, allowModify) )
				return false;

			if( d_tradRB.isSelected() ) {
				if (d_linkCombo.getSelectedItem() == null) {
					if (showWarn) {
						showInvalidEntryMessage(this, Intl.__("Please choose a link model."));
					}
					if (allowModify) {
						d_linkCombo.requestFocus();
					}
					return false;
				}
			}
			return true;
		}
	
	} //class LinkModelPanel
}
