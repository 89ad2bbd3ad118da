/*
 * Builds a modal dialog that edits a chosen subset of the properties held in an FDSObjectProps
 * object, and writes the edited values back to it. The options bitmask decides which rows the
 * constructor builds, and each row starts from the current props value, with lengths shown in the
 * application's length unit. validateData rejects a min bound that is not below the max bound, and
 * rejects a missing particle. saveProps copies back only the rows the mask enabled. Listeners keep
 * related controls in step: a massless particle disables the density and movement panels, and a
 * red warning appears when Smooth is checked on a burn-away surface.
 */
package eltabex.mv;

import java.awt.Color;
import java.awt.Component;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;

import javax.swing.ButtonGroup;
import javax.swing.JButton;
import javax.swing.JFrame;

import org.jscience.physics.units.Unit;

import eltabex.Actions;
import eltabex.Intl;
import eltabex.PyroMod;
import eltabex.EltaBex;
import eltabex.domain.boundcond.surf.LayeredSurfDesc;
import eltabex.domain.boundcond.surf.Surface;
import eltabex.domain.geom.PartCloud;
import eltabex.domain.particle.Particle;
import eltabex.gui.comboboxes.ParticleComboBox;
import eltabex.gui.comboboxes.SurfaceComboBox;
import eltabex.unitsystem.UnitSystem;

import melvotra.geometry.Util;
import melvotra.gui.Application;
import melvotra.gui.GridBagUtil;
import melvotra.gui.LinkStatus;
import melvotra.gui.MultiLineLabel;
import melvotra.gui.TitleSeparator;
import melvotra.gui.colorscheme.ColorButton;
import melvotra.gui.guiCheckBox;
import melvotra.gui.guiConstUnitDoubleField;
import melvotra.gui.guiDialog;
import melvotra.gui.guiDoubleField;
import melvotra.gui.guiIntField;
import melvotra.gui.guiLabel;
import melvotra.gui.guiPanel;
import melvotra.gui.guiRadioButton;
import melvotra.scene3d.nativebuffered.Camera;
import melvotra.units.UnitDouble;
import melvotra.util.IObjectFilter;

public class FDSObjectToolPropertiesDlg extends guiDialog {

	/**
	 * Each field control is created only when its property bit is set in d_options, so it stays
	 * null otherwise; every later use is guarded by the same propsAffected check.
	 */
	private guiDoubleField      d_location;
	private guiDoubleField      d_thick;
	private guiDoubleField      d_base;
	private guiDoubleField      d_top;
	private SurfaceComboBox     d_surfCombo;
	private ParticleComboBox    d_partCombo;
	private JButton             d_editPartButton;
	/**
	 * The color and checkbox controls are built for every dialog, but they are placed in the
	 * layout only when their property bit is requested.
	 */
	private ColorButton         d_cbColor = new ColorButton();
	private guiCheckBox         d_cbSpecifyColor = new guiCheckBox(
			Intl.__("Specify Color"), false);
	private guiCheckBox         d_cbSmooth = new guiCheckBox(
			Intl.__("Smooth"), true);
	private guiCheckBox         d_cbThicken = new guiCheckBox(
			Intl.__("Thicken"), false);
	private guiCheckBox         d_cbPermitHoles = new guiCheckBox(
			Intl.__("Permit Holes"), true);
	private MultiLineLabel      d_smoothBurnAwayWarning;
	private MassDensityPanel    d_massDensPanel;
	private MovementPanel       d_movementPanel;
	private TitleSeparator      d_movementTitle;
	private DropletCountPanel   d_dropCountPanel;

	/**
	 * Field initializers run before the constructor body, so this is already set when the
	 * constructor creates the inner panels, which read it for their density units.
	 */
	private UnitSystem          d_currentUS = ((EltaBex)Application.getApp()).getUnitSystem();
	/**
	 * Bitmask of FDSObjectProps property flags that says which rows this dialog shows, validates
	 * and saves.
	 */
	private final int           d_options;
	private final FDSObjectProps d_props;
	/**
	 * View axis closest to the camera direction, expected to be 0, 1 or 2; it picks the X, Y or Z
	 * wording for labels and for the bounds error.
	 */
	private final int           d_axis;

	public FDSObjectToolPropertiesDlg(
			String title, JFrame parent, PyroMod mediator,
			FDSObjectProps props,
			int options, String thicknessDesc,
			IObjectFilter<Surface> surfFilter,
			Camera cam)
	{
		super(parent, title, BUTTON_OK | BUTTON_CANCEL);
		d_options = options;
		d_props = props;

		// The axis is fixed once at construction, so the labels here and the message in
		// validateData always name the same axis.
		d_axis = Util.getClosestAxis(cam.getViewVector());

		String locStr, minStr, maxStr;
		switch (d_axis) {
			case 0:
				locStr = Intl.__("X Location:");
				minStr = Intl.__("Min X:");
				maxStr = Intl.__("Max X:");
				break;
			case 1:
				locStr = Intl.__("Y Location:");
				minStr = Intl.__("Min Y:");
				maxStr = Intl.__("Max Y:");
				break;
			case 2:
				locStr = Intl.__("Z Location:");
				minStr = Intl.__("Min Z:");
				maxStr = Intl.__("Max Z:");
				break;
			default:
				assert false;
				locStr = null;
				minStr = null;
				maxStr = null;
				break;
		}

		// The same length unit is read again in saveProps, so values typed in this unit are stored
		// back with it.
		Unit u = EltaBex.getApp_2().getUnitSystem().getLengthUnit();
		String uStr = u.toString();

		guiPanel dlgPane = getDialogPane();
		dlgPane.setLayout(new GridBagLayout());

		// Each block below first checks its property bit, then creates the control from the props
		// value, and then adds a label, the control and a unit label as one grid row.
		if (propsAffected(FDSObjectProps.LOCATION)) {
			// The stored length is converted to the display unit. For example, a value held in
			// metres is shown in whatever unit the unit system reports.
			d_location = new guiDoubleField(props.getLocation().getValue(u));
			GridBagUtil.add(
					dlgPane, new guiLabel(locStr), 0, 1, 1, 1, 0, 0,
					6, 12, GridBagConstraints.NONE, 0.0, 0.0, GridBagConstraints.WEST);
			GridBagUtil.add(dlgPane, d_location, 1, 1, 1, 1, 0, 0, 6, 6);
			GridBagUtil.add(dlgPane, new guiLabel(uStr), 2, 1, 1, 1, 0, 0, 6, 0);
		}
		if (propsAffected(FDSObjectProps.MIN_VIEW)) {
			d_base = new guiDoubleField(props.getMinView().getValue(u));
			GridBagUtil.add(
					dlgPane, new guiLabel(minStr), 0, 0, 1, 1, 0, 0,
					6, 12, GridBagConstraints.NONE, 0.0, 0.0, GridBagConstraints.WEST);
			GridBagUtil.add(dlgPane, d_base, 1, 0, 1, 1, 0, 0, 6, 6);
			GridBagUtil.add(dlgPane, new guiLabel(uStr), 2, 0, 1, 1, 0, 0, 6, 0);
		}
		if (propsAffected(FDSObjectProps.MAX_VIEW)) {
			d_top = new guiDoubleField(props.getMaxView().getValue(u));
			GridBagUtil.add(
					dlgPane, new guiLabel(maxStr), 0, 1, 1, 1, 0, 0,
					6, 12, GridBagConstraints.NONE, 0.0, 0.0, GridBagConstraints.WEST);
			GridBagUtil.add(dlgPane, d_top, 1, 1, 1, 1, 0, 0, 6, 6);
			GridBagUtil.add(dlgPane, new guiLabel(uStr), 2, 1, 1, 1, 0, 0, 6, 0);
		}
		if (propsAffected(FDSObjectProps.THICKNESS)) {
			// A null description from the caller falls back to the generic "Thickness" label.
			String thickDesc = (thicknessDesc != null ? thicknessDesc : Intl.__("Thickness"));

			d_thick = new guiDoubleField(props.getThickness().getValue(u));
			GridBagUtil.add(
					dlgPane, new guiLabel(thickDesc + ":"), 0, 2, 1, 1, 0, 0,
					6, 12, GridBagConstraints.NONE, 0.0, 0.0, GridBagConstraints.WEST);
			GridBagUtil.add(dlgPane, d_thick, 1, 2, 1, 1, 0, 0, 6, 6);
			GridBagUtil.add(dlgPane, new guiLabel(uStr), 2, 2, 1, 1, 0, 0, 6, 0);
		}
		if (propsAffected(FDSObjectProps.SURFACE)) {
			d_surfCombo = new SurfaceComboBox(mediator.getSurfaceMgr(), props.getSurface());
			// The caller's filter limits which surfaces the combo offers.
			d_surfCombo.setFilter(surfFilter);
			GridBagUtil.add(
					dlgPane, new guiLabel(Intl.__("Surface Prop") + ":"), 0, 3, 1, 1, 0, 0,
					6, 12, GridBagConstraints.NONE, 0.0, 0.0, GridBagConstraints.WEST);
			GridBagUtil.add(dlgPane, d_surfCombo, 1, 3, 2, 1, 0, 0, 6, 0);
		}
		if (propsAffected(FDSObjectProps.COLOR)) {
			// A null color means no explicit color. The checkbox then stays unchecked and the
			// color button starts disabled, so an unset color does not look like a chosen one.
			if (props.getColor() != null) {
				d_cbColor.setColor(props.getColor());
				d_cbSpecifyColor.setSelected(true);
			} else {
				d_cbColor.setEnabled(false);
			}

			// Toggling "Specify Color" enables or disables the color button; saveProps reads the
			// checkbox, not the button's enabled state.
			d_cbSpecifyColor.addActionListener(new ActionListener() {
				public void actionPerformed(ActionEvent evt) {
					d_cbColor.setEnabled(d_cbSpecifyColor.isSelected());
				}
			});

			GridBagUtil.add(
					dlgPane, d_cbSpecifyColor, 0, 4, 1, 1, 0, 0,
					0, 12, GridBagConstraints.NONE, 0.0, 0.0, GridBagConstraints.WEST);
			GridBagUtil.add(dlgPane, d_cbColor, 1, 4, 2, 1, 0, 0, 0, 0);
		}
		if (propsAffected(FDSObjectProps.SAWTOOTH)) {
			// The checkbox is the inverse of the stored flag: Smooth checked means sawtooth false,
			// and saveProps inverts it back.
			d_cbSmooth.setSelected(!props.isSawtooth());
			GridBagUtil.add(
					dlgPane, d_cbSmooth, 0, 5, 1, 1, 0, 0,
					0, 12, GridBagConstraints.NONE, 0.0, 0.0, GridBagConstraints.WEST);
		}
		if (propsAffected(FDSObjectProps.THICKEN)) {
			d_cbThicken.setSelected(props.isThicken());
			GridBagUtil.add(
					dlgPane, d_cbThicken, 0, 6, 1, 1, 0, 0,
					0, 12, GridBagConstraints.NONE, 0.0, 0.0, GridBagConstraints.WEST);
		}
		if (propsAffected(FDSObjectProps.PERMIT_HOLES)) {
			d_cbPermitHoles.setSelected(props.permitsHoles());
			GridBagUtil.add(
					dlgPane, d_cbPermitHoles, 0, 7, 1, 1, 0, 0,
					0, 12, GridBagConstraints.NONE, 0.0, 0.0, GridBagConstraints.WEST);
		}
		if (propsAffected(FDSObjectProps.DENSITY)) {
			// The density panel is built from the current unit system's density unit and is loaded
			// with the stored density.
			d_massDensPanel = new MassDensityPanel();
			d_massDensPanel.loadData(props.getDensity());
			GridBagUtil.add(
					dlgPane, d_massDensPanel, 0, 9, 4, 1, 0, 0,
					6, 12, GridBagConstraints.NONE, 0.0, 0.0, GridBagConstraints.WEST);
		}
		if (propsAffected(FDSObjectProps.STATIC)) {
			d_movementPanel = new MovementPanel();
			// The stored static flag selects either the stationary radio button or the moving one.
			d_movementPanel.setStatic(props.getIsStatic());

			d_movementTitle = new TitleSeparator(Intl.__("Movement"));
			GridBagUtil.add(
					dlgPane, d_movementTitle, 0, 10, 4, 1, 0, 0, 6, 12, GridBagConstraints.HORIZONTAL, 0.0, 0.0, GridBagConstraints.WEST);

			GridBagUtil.add(
					dlgPane, d_movementPanel, 0, 11, 4, 1, 0, 12,
					6, 12, GridBagConstraints.NONE, 0.0, 0.0, GridBagConstraints.WEST);
		}
		if (propsAffected(FDSObjectProps.DROP_COUNT)) {
			d_dropCountPanel = new DropletCountPanel();
			// The panel's loadData picks the density or constant mode from the runtime type of the
			// stored count.
			d_dropCountPanel.loadData(props.getDropCount());

			TitleSeparator dropletLab = new TitleSeparator(Intl.__("Droplet Count"));
			GridBagUtil.add(
					dlgPane, dropletLab, 0, 12, 4, 1, 0, 0, 6, 12, GridBagConstraints.HORIZONTAL, 0.0, 0.0, GridBagConstraints.WEST);

			GridBagUtil.add(
					dlgPane, d_dropCountPanel, 0, 13, 4, 1, 0, 12,
					6, 12, GridBagConstraints.NONE, 0.0, 0.0, GridBagConstraints.WEST);
		}
		// This block comes after the mass-density (DENSITY) and movement (STATIC) blocks because
		// setMassless, called below, uses the panels those blocks create.
		if (propsAffected(FDSObjectProps.PARTICLES)) {
			d_editPartButton =
					new JButton(Intl.__("Edit Particles") + "...");
			// After the particle editor returns, the selection may have been removed or the
			// particle's massless flag may have changed. So the first item is reselected when the
			// selection is empty and items remain, and the dependent panels are enabled or
			// disabled again.
			d_editPartButton.addActionListener(new ActionListener() {
				public void actionPerformed(ActionEvent evt) {
					Actions.editParticles((Particle)d_partCombo.getSelectedItem());
					if ((d_partCombo.getSelectedItem() == null) && (d_partCombo.getItemCount() > 0)) {
						d_partCombo.setSelectedIndex(0);
					}
					setMassless((d_partCombo.getSelectedItem() != null) && ((Particle)d_partCombo.getSelectedItem()).isMassless());
				}
			});

			d_partCombo =
					new ParticleComboBox(mediator.getPartList(), props.getParticle(), null);
			// A null selection counts as not massless, which leaves the density and movement
			// panels enabled.
			d_partCombo.addItemListener(new ItemListener() {
				public void itemStateChanged(ItemEvent evt) {
					setMassless((d_partCombo.getSelectedItem() != null) && ((Particle)d_partCombo.getSelectedItem()).isMassless());
				}
			});
			// The item listener is already attached, so picking index 0 here also triggers it. The
			// explicit setMassless call that follows covers the cases where the selection does not
			// change, such as an existing selection or an empty list.
			if ((d_partCombo.getSelectedItem() == null) && (d_partCombo.getItemCount() > 0)) {
				d_partCombo.setSelectedIndex(0);
			}
			setMassless((d_partCombo.getSelectedItem() != null) && ((Particle)d_partCombo.getSelectedItem()).isMassless());

			GridBagUtil.add(
					dlgPane, new guiLabel(Intl.__("Particle") + ":"), 0, 8, 1, 1, 0, 0,
					6, 12, GridBagConstraints.NONE, 0.0, 0.0, GridBagConstraints.WEST);
			GridBagUtil.add(dlgPane, d_partCombo, 1, 8, 2, 1, 0, 0, 6, 0);
			GridBagUtil.add(dlgPane, d_editPartButton, 3, 8, 1, 1, 0, 12, 6, 0);
		}

		// This mask needs both the surface combo (SURFACE) and the Smooth box (SAWTOOTH), because the warning
		// listener reads both of them.
		if (propsAffected(FDSObjectProps.SURFACE | FDSObjectProps.SAWTOOTH)) {
			d_smoothBurnAwayWarning = new MultiLineLabel(
					Intl.__("FDS does not allow smoothed obstructions to burn away.  Uncheck \"Smooth\" or change the surface to fix."));
			d_smoothBurnAwayWarning.setForeground(Color.RED);

			GridBagUtil.add(
					dlgPane, d_smoothBurnAwayWarning, 0, 14, 2, 1, 0, 0,
					6, 0, GridBagConstraints.HORIZONTAL, 1.0, 0.0, GridBagConstraints.WEST);

			// The glue and pack calls, and the minimum size, happen only inside this block. At
			// pack time the warning label is still visible, so the minimum size keeps room for it
			// when it is later shown again.
			GridBagUtil.addGlue(dlgPane);

			pack();
			setMinimumSize(getPreferredSize());

			// One listener serves both controls, because the warning depends on the Smooth box and
			// the selected surface together.
			ItemListener warnListener = new ItemListener() {
				public void itemStateChanged(ItemEvent e) {
					updateWarningVis();
				}
			};
			d_surfCombo.addItemListener(warnListener);
			d_cbSmooth.addItemListener(warnListener);
			// Sets the initial visibility from the starting Smooth state and surface, since no
			// item event has fired yet.
			updateWarningVis();
		}
	}

	/**
	 * The warning shows only while Smooth is checked and the selected surface burns away; any
	 * other combination hides it.
	 */
	private void updateWarningVis() {
		d_smoothBurnAwayWarning.setVisible(d_cbSmooth.isSelected() && isBurnAway(d_surfCombo));
	}

	/**
	 * Returns the burn-away flag only for surfaces whose description is a LayeredSurfDesc. A null
	 * selection or any other kind of description returns false.
	 */
	private boolean isBurnAway(SurfaceComboBox box) {
		Surface surf = (Surface)box.getSelectedItem();
		if ((surf != null) && (surf.getSurfDesc() instanceof LayeredSurfDesc)) {
			LayeredSurfDesc desc = (LayeredSurfDesc)surf.getSurfDesc();
			return desc.d_burnAway;
		}

		return false;
	}

	/**
	 * True only when every bit of the mask is present in d_options. For example, with a mask of
	 * SURFACE | SAWTOOTH and options holding only SURFACE, the masked value lacks SAWTOOTH, so the
	 * result is false.
	 */
	private boolean propsAffected(int propsMask) {
		if ((d_options & propsMask) != propsMask)
				return false;

		return true;
	}

	/**
	 * A massless particle disables the mass density panel, the movement panel and its title. This
	 * method dereferences those three fields directly.
	 */
	public void setMassless(boolean massless) {
		d_massDensPanel.setEnabled(!massless);
		d_movementPanel.setEnabled(!massless);
		d_movementTitle.setEnabled(!massless);
	}

	/**
	 * Base-class validation runs first, and its failure stops the checks below.
	 */
	@Override
	public boolean validateData() {
		if (!super.validateData())
				return false;

		// min/max must be ok
		if (propsAffected(FDSObjectProps.MIN_VIEW | FDSObjectProps.MAX_VIEW)) {
			// The check is strict, so equal bounds are rejected too. For example, Min 2.0 and Max
			// 2.0 fails, because 2.0 >= 2.0.
			if ((Double)d_base.getValue() >= (Double)d_top.getValue())
			{
				// Focus moves to the min field so the user lands on the bound to correct.
				d_base.requestFocus();

				String bndlStr;
				switch (d_axis) {
					case 0: bndlStr = Intl.__("Max X must be greater than Min X."); break;
					case 1: bndlStr = Intl.__("Max Y must be greater than Min Y."); break;
					case 2: bndlStr = Intl.__("Max Z must be greater than Min Z."); break;
					default:
						assert false;
						bndlStr = null;
						break;
				}
				showMessageBox(bndlStr);
				return false;
			}
		}

		// particle must be OK
		if (propsAffected(FDSObjectProps.PARTICLES)) {
			// An empty particle combo can occur when no particles exist, because the constructor
			// only auto-selects when the list has items.
			if (d_partCombo.getSelectedItem() == null) {
				showMessageBox(Intl.__("A particle must be chosen."));
				return false;
			}
		}

		return true;
	}

	/**
	 * Each setter runs only for a property this dialog showed, so properties outside the mask keep
	 * their existing values.
	 */
	public void saveProps() {
		// Typed numbers are wrapped with the current length unit, which matches the unit the
		// fields were filled in.
		Unit lu = EltaBex.getApp_2().getUnitSystem().getLengthUnit();

		// All the setters below run between pauseNotifications and resumeNotifications on the
		// props object.
		d_props.pauseNotifications();
		if (propsAffected(FDSObjectProps.LOCATION))
			d_props.setLocation(new UnitDouble((Double)d_location.getValue(), lu));
		if (propsAffected(FDSObjectProps.MAX_VIEW))
			d_props.setMaxView(new UnitDouble((Double)d_top.getValue(), lu));
		if (propsAffected(FDSObjectProps.MIN_VIEW))
			d_props.setMinView(new UnitDouble((Double)d_base.getValue(), lu));
		if (propsAffected(FDSObjectProps.THICKNESS))
			d_props.setThickness(new UnitDouble((Double)d_thick.getValue(), lu));
		if (propsAffected(FDSObjectProps.SURFACE))
			d_props.setSurface((Surface)d_surfCombo.getSelectedItem());
		// An unchecked "Specify Color" stores null, whatever color the button holds; this matches
		// how a null color is loaded in the constructor.
		if (propsAffected(FDSObjectProps.COLOR))
			if (d_cbSpecifyColor.isSelected())
				d_props.setColor(d_cbColor.getColor());
			else
				d_props.setColor(null);
		if (propsAffected(FDSObjectProps.SAWTOOTH))
			d_props.setSawtooth(!d_cbSmooth.isSelected());
		if (propsAffected(FDSObjectProps.THICKEN))
			d_props.setThicken(d_cbThicken.isSelected());
		if (propsAffected(FDSObjectProps.PERMIT_HOLES))
			d_props.setPermitsHoles(d_cbPermitHoles.isSelected());
		if (propsAffected(FDSObjectProps.PARTICLES))
			d_props.setParticle((Particle)d_partCombo.getSelectedItem());
		if (propsAffected(FDSObjectProps.DENSITY))
			d_props.setDensity(d_massDensPanel.saveData());
		if (propsAffected(FDSObjectProps.STATIC))
			d_props.setIsStatic(d_movementPanel.isStatic());
		// The droplet count can be null here if the panel has neither radio button selected.
		if (propsAffected(FDSObjectProps.DROP_COUNT))
			d_props.setDropCount(d_dropCountPanel.saveData());
		d_props.resumeNotifications();
	}

	/**
	 * Holds one density field in the unit system's density unit, and passes values through as
	 * UnitDouble in both directions.
	 */
	private class MassDensityPanel extends guiPanel {
		private final guiConstUnitDoubleField d_massDens;

		public MassDensityPanel() {
			setLayout(new GridBagLayout());

			guiLabel massDensLab = new guiLabel(Intl.__("Mass Density") + ":");
			d_massDens = new guiConstUnitDoubleField(d_currentUS.getDensityUnit());
			guiLabel massDensUnitLab = new guiLabel(d_currentUS.getDensityUnit().toString());

			GridBagUtil.add(
					this, massDensLab, 0, 0, 1, 1, 0, 0,
					0, 12, GridBagConstraints.NONE, 0.0, 0.0, GridBagConstraints.WEST);

			GridBagUtil.add(
					this, d_massDens, 1, 0, 1, 1, 0, 0,
					0, 12, GridBagConstraints.NONE, 0.0, 0.0, GridBagConstraints.WEST);

			GridBagUtil.add(
					this, massDensUnitLab, 2, 0, 1, 1, 0, 0,
					0, 12, GridBagConstraints.NONE, 0.0, 0.0, GridBagConstraints.WEST);

			GridBagUtil.addGlue(this);
		}

		public void loadData(UnitDouble massDens) {
			d_massDens.setValue(massDens);
		}

		public UnitDouble saveData() {
			return (UnitDouble)d_massDens.getValue();
		}

		public void setEmptyAllowed(boolean b) {
			d_massDens.setEmptyAllowed(b);
		}
	}

	/**
	 * Two grouped radio buttons, moving and stationary, with moving selected by default. The
	 * stationary button is the one that defines the static state.
	 */
	private class MovementPanel extends guiPanel {
		private final guiRadioButton d_cantMoveRB;
		private final guiRadioButton d_canMoveRB = new guiRadioButton(Intl.__("Particles Can Move"));
		private ButtonGroup          d_groupMovement;

		public MovementPanel() {
			this.d_cantMoveRB = new guiRadioButton(Intl.__("Particles Are Stationary"));

			this.d_canMoveRB.setSelected(true);
			this.d_groupMovement = new ButtonGroup();
			this.d_groupMovement.add(this.d_canMoveRB);
			this.d_groupMovement.add(this.d_cantMoveRB);

			setLayout(new GridBagLayout());
			int row = 0;
			GridBagUtil.add(
					this, this.d_canMoveRB, 0, row++, 2, 1, 0, 0,
					6, 12, GridBagConstraints.NONE, 0.0, 0.0,
					GridBagConstraints.WEST);

			GridBagUtil.add(
					this, this.d_cantMoveRB, 0, row++, 2, 1, 0, 0,
					0, 12, GridBagConstraints.NONE, 0.0, 0.0,
					GridBagConstraints.WEST);

			GridBagUtil.addGlue(this);
		}

		/**
		 * @param isStatic true iff particles should <b>not</b> move
		 */
		public void setStatic(boolean isStatic) {
			this.d_canMoveRB.setSelected(!isStatic);
			this.d_cantMoveRB.setSelected(isStatic);
		}

		/**
		 * Returns false only when neither button is selected, a state that only unselect can
		 * produce.
		 */
		public boolean isSelected() {
			if (!this.d_canMoveRB.isSelected() && !this.d_cantMoveRB.isSelected())
					return false;

			return true;
		}

		public boolean isStatic() {
			return this.d_cantMoveRB.isSelected();
		}

		/**
		 * A Swing ButtonGroup keeps its selected member selected, so both buttons leave the group
		 * before being cleared. Re-adding them leaves neither one selected.
		 */
		public void unselect() {
			this.d_groupMovement.remove(this.d_canMoveRB);
			this.d_groupMovement.remove(this.d_cantMoveRB);
			this.d_canMoveRB.setSelected(false);
			this.d_cantMoveRB.setSelected(false);
			this.d_groupMovement.add(this.d_canMoveRB);
			this.d_groupMovement.add(this.d_cantMoveRB);
		}
	}

	/**
	 * Chooses between a droplet density, in the unit system's droplet-density unit, and a constant
	 * integer count. The density mode is selected by default.
	 */
	private class DropletCountPanel extends guiPanel {
		private final guiRadioButton        d_densityRB;
		private final guiRadioButton        d_constantRB;
		private final guiIntField           d_constant;
		private final guiConstUnitDoubleField           d_density;
		private ButtonGroup                 d_groupDroplet;

		public DropletCountPanel() {
			setLayout(new GridBagLayout());

			this.d_densityRB = new guiRadioButton(Intl.__("Density") + ":");
			this.d_constantRB = new guiRadioButton(Intl.__("Constant") + ":");
			this.d_densityRB.setSelected(true);
			this.d_groupDroplet = new ButtonGroup();
			this.d_groupDroplet.add(this.d_densityRB);
			this.d_groupDroplet.add(this.d_constantRB);

			this.d_density = new guiConstUnitDoubleField(d_currentUS.getDropletDensity());
			guiLabel densityUnitLab = new guiLabel(d_currentUS.getDropletDensity().toString());
			this.d_constant = new guiIntField();

			int row = 0;
			GridBagUtil.add(
					this, d_densityRB, 0, row, 1, 1, 0, 0, 6, 12, GridBagConstraints.NONE, 0.0, 0.0, GridBagConstraints.WEST);
			GridBagUtil.add(
					this, d_density, 1, row, 1, 1, 0, 0, 6, 12, GridBagConstraints.NONE, 0.0, 0.0, GridBagConstraints.WEST);
			GridBagUtil.add(
					this, densityUnitLab, 2, row++, 1, 1, 0, 0, 6, 12, GridBagConstraints.NONE, 0.0, 0.0, GridBagConstraints.WEST);
			GridBagUtil.add(
					this, d_constantRB, 0, row, 1, 1, 0, 0, 0, 12, GridBagConstraints.NONE, 0.0, 0.0, GridBagConstraints.WEST);
			GridBagUtil.add(
					this, d_constant, 1, row++, 1, 1, 0, 0, 0, 12, GridBagConstraints.NONE, 0.0, 0.0, GridBagConstraints.WEST);

			GridBagUtil.addGlue(this);

			LinkStatus.link(this.d_densityRB, new Component [] { d_density });
			LinkStatus.link(this.d_densityRB, new Component [] { densityUnitLab });
			LinkStatus.link(this.d_constantRB, new Component [] { d_constant });

			// Both inputs start with the defaults of freshly built count objects, so the inactive
			// mode still shows a usable value if the user switches to it.
			this.d_density.setValue(new PartCloud.DropDensityCount().d_density);
			this.d_constant.setValue(new PartCloud.ConstDropletCount().d_dropCount);
		}

		/**
		 * Uses the same remove, clear and re-add sequence as the movement panel, which leaves
		 * neither mode selected.
		 */
		public void unselect() {
			this.d_groupDroplet.remove(this.d_densityRB);
			this.d_groupDroplet.remove(this.d_constantRB);
			this.d_densityRB.setSelected(false);
			this.d_constantRB.setSelected(false);
			this.d_groupDroplet.add(this.d_densityRB);
			this.d_groupDroplet.add(this.d_constantRB);
		}

		/**
		 * Any count that is not a DropDensityCount is treated as a constant. Its value comes from
		 * getNumDrops(null), and the density field keeps its default.
		 */
		public void loadData(PartCloud.IDropletCount droplet) {
			if (droplet instanceof PartCloud.DropDensityCount) {
				this.d_densityRB.setSelected(true);
				this.d_density.setValue(((PartCloud.DropDensityCount)droplet).d_density);
			} else {
				this.d_constantRB.setSelected(true);
				this.d_constant.setValue(droplet.getNumDrops(null));
			}
		}

		/**
		 * A new count object is built from whichever mode is selected. If neither is selected, for
		 * example after unselect, the result is null.
		 */
		public PartCloud.IDropletCount saveData() {
			if (this.d_densityRB.isSelected()) {
				return new PartCloud.DropDensityCount((UnitDouble)d_density.getValue());
			} else if (this.d_constantRB.isSelected()){
				return new PartCloud.ConstDropletCount(this.d_constant.getValue().intValue());
			} else {
				return null;
			}
		}
	}

}
