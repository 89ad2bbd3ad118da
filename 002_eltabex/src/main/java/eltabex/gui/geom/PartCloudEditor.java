/*
 * Edits one or more particle clouds in the shared object dialog: the constructor builds the
 * widgets, add() places them on the dialog's panel and creates the two enable/disable groups,
 * load() fills the widgets from the objects and save() writes them back. Because add() creates
 * d_massGroup and d_movementGroup, it must run before load() or any combo event reaches
 * setMassless. Values the objects do not share come back as blanks or cleared radio buttons.
 * save() skips anything left blank, so those properties keep their existing values on every
 * object.
 */
package eltabex.gui.geom;

import java.awt.Component;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.util.Collection;
import java.util.Collections;
import java.util.List;

import javax.swing.ButtonGroup;
import javax.swing.JButton;

import eltabex.Actions;
import eltabex.Intl;
import eltabex.PyroMod;
import eltabex.EltaBex;
import eltabex.domain.geom.FDSComposite;
import eltabex.domain.geom.PartCloud;
import eltabex.domain.particle.Particle;
import eltabex.gui.comboboxes.ParticleComboBox;
import eltabex.unitsystem.UnitSystem;

import melvotra.gui.ComponentGroup;
import melvotra.gui.GridBagUtil;
import melvotra.gui.LinkStatus;
import melvotra.gui.TitleSeparator;
import melvotra.gui.guiIntField;
import melvotra.gui.guiLabel;
import melvotra.gui.guiPanel;
import melvotra.gui.guiRadioButton;
import melvotra.gui.guiUnitDoubleField;
import melvotra.units.UnitDouble;
import melvotra.util.Pair;

public class PartCloudEditor implements FDSObjectDialog.IEditor<PartCloud> {
	//INTERNAL FIELDS
	private final ParticleComboBox d_particleCombo;
	private final MovementPanel d_movementPanel;
	private final DropletCountPanel d_dropletCountPanel;
	private final guiUnitDoubleField d_massDens;
	//These two groups are linked to the particle selection combo box.
	//If the particle is massless (or nothing is selected) the components of the ComponentGroups will be
	//disabled.
	private ComponentGroup d_movementGroup;
	private ComponentGroup d_massGroup;
	
	//CONSTRUCTORS
	public PartCloudEditor(PyroMod domain) {
		final UnitSystem us = EltaBex.getApp_2().getUnitSystem();
		d_massDens = new guiUnitDoubleField(1.0, us.getDensityUnit());
		d_massDens.setEmptyAllowed(true);
		d_movementPanel = new MovementPanel();
		d_dropletCountPanel = new DropletCountPanel();

		d_particleCombo = new ParticleComboBox(EltaBex.getApp_2().getMediator().getPartList(), null, null);
		d_particleCombo.addItemListener(new ItemListener() {
			//checks if selected item changes to a massless particle
			public void itemStateChanged(ItemEvent e) {
				// A null selection counts as "has mass" here, so clearing the combo enables the
				// mass controls. load() treats a missing particle the opposite way.
				setMassless(
					((d_particleCombo.getSelectedItem() != null) && (((Particle)d_particleCombo.getSelectedItem())
						.isMassless())));
			}
		});
		d_editPartBtn = new JButton(Intl.__("Edit Particles")+"...");
		d_editPartBtn.addActionListener(new ActionListener() {
			//opens the particle editor and ensures that if no particle
			//is selected afterwards, the first particle is chosen.
			//Also checks if the newly selected particle is massless, and enables/disables
			//relevant components accordingly.
			public void actionPerformed(ActionEvent e) {
				Actions.editParticles((Particle)d_particleCombo.getSelectedItem());
				// The particle editor can leave the combo without a selection. For example, if the
				// selected particle was deleted and three remain, index 0 is picked so the cloud
				// still has a particle.
				if ((d_particleCombo.getSelectedItem() == null) && (d_particleCombo.getItemCount() > 0)) {
					d_particleCombo.setSelectedIndex(0);
				}
				setMassless(
					((d_particleCombo.getSelectedItem() != null) && (((Particle)d_particleCombo.getSelectedItem())
						.isMassless())));
			}
		});
	}
	
	//METHODS
	/* Sets the movement and mass density components to active or inactive,
	 * according to whether the selected particle is massless. 
	 */
	public void setMassless(boolean massless) {
		// Only the mass density and movement controls are toggled. The droplet count panel stays
		// enabled whatever particle is chosen.
		d_massGroup.setEnabled(!massless);
		d_movementPanel.setEnabled(!massless);
		d_movementGroup.setEnabled(!massless);
	}
	

	public String getDialogTitle() {
		return Intl.__("Particle Cloud Properties");
	}

	public Class<PartCloud> getType() {
		return PartCloud.class;
	}

	public boolean validateData(boolean showWarn, boolean allowModify) {
		// Accepts every input. Blank fields are handled by save() skipping them, not by rejecting
		// them here.
		return true;
	}
	
	/**
	 * Places the widgets in consecutive rows starting at row and returns the next free row.
	 * Starting at row 3, the particle row is 3, mass density 4, the movement title 5, movement
	 * options 6, the droplet title 7 and droplet options 8, so 9 is returned.
	 */
	public int add(FDSObjectDialog dlg, guiPanel thePanel, int row, int top, int left, int bottom, int right) {
		//BOTH MASSED AND MASSLESS
		//Selected Particle
		final guiLabel partTypeLab = new guiLabel(Intl.__("Particle") + ":");
		GridBagUtil.add(thePanel, partTypeLab, 0, row, 1, 1,
				top, left, 6, 12, 
				GridBagConstraints.NONE, 0, 0,
				GridBagConstraints.WEST);
		
		GridBagUtil.add(thePanel, d_particleCombo, 1, row, 1, 1,
				top, 0, 6, 12, 
				GridBagConstraints.HORIZONTAL, 0, 0,
				GridBagConstraints.WEST);
		
		GridBagUtil.add(thePanel, d_editPartBtn, 2, row++, 1, 1,
				top, 0, 6, right, 
				GridBagConstraints.NONE, 0, 0,
				GridBagConstraints.WEST);
		
		//MASSED-ONLY
		//Initial Particle Mass Densities
		final TitleSeparator movementTitle = new TitleSeparator(Intl.__("Movement"));
		final TitleSeparator dropletLab = new TitleSeparator(Intl.__("Droplet Count"));
		final guiLabel massDensLab = new guiLabel(Intl.__("Mass Density") + ":");
		
		//Group the Initial Particle Mass Densities and Movements components so that they can be
		//viewably disabled if the "massless" flag is on
		d_movementGroup = new ComponentGroup(new Component[]{movementTitle, d_movementPanel});
		d_massGroup = new ComponentGroup(new Component[]{massDensLab, d_massDens});

		GridBagUtil.add(thePanel, massDensLab, 0, row, 1, 1,
				0, left, 6, 12, 
				GridBagConstraints.NONE, 0, 0,
				GridBagConstraints.WEST);
		GridBagUtil.add(thePanel, d_massDens, 1, row++, 1, 1,
				0, 0, 6, right, 
				GridBagConstraints.NONE, 0, 0,
				GridBagConstraints.WEST);
		
		//Movement Options
		GridBagUtil.add(thePanel, movementTitle, 0, row++, 4, 1,
				0, left, 6, right, 
				GridBagConstraints.HORIZONTAL, 0, 0,
				GridBagConstraints.WEST);
		// This and the droplet panel are indented by 12 beyond left so they sit under their title
		// separators.
		GridBagUtil.add(thePanel, d_movementPanel, 0, row++, 4, 1,
				0, left + 12, 6, right, 
				GridBagConstraints.NONE, 1, 0,
				GridBagConstraints.WEST);

		// Droplet Counting
		GridBagUtil.add(thePanel, dropletLab, 0, row++, 4, 1,
				0, left, 6, right, 
				GridBagConstraints.HORIZONTAL, 0, 0,
				GridBagConstraints.WEST);
		// Only this last row gets the caller's bottom inset. The rows above use a fixed 6.
		GridBagUtil.add(thePanel, d_dropletCountPanel, 0, row++, 4, 1,
				0, left + 12, bottom, right, 
				GridBagConstraints.NONE, 1, 0,
				GridBagConstraints.WEST);

		return row;
	}

	public List<Pair<String, guiPanel>> getExtraTabs() {
		return Collections.emptyList();
	}

	public void load(PyroMod domain, Collection<? extends PartCloud> objs) {
		//Mass Density
		Object value = FDSComposite.getProperty(PartCloud.massDensProp, objs);
		// Anything that is not a UnitDouble, including null, is shown as an empty field, which
		// setEmptyAllowed permits.
		if (!(value instanceof UnitDouble)) value = null;
		d_massDens.setValue((UnitDouble)value);
		
		//Movement
		value = FDSComposite.getProperty(PartCloud.staticProp, objs);
		if (!(value instanceof Boolean)) value = null;
		// A null here clears both radio buttons instead of defaulting to "can move".
		d_movementPanel.setStatic((Boolean)value);
		
		//Particle
		Object particle = FDSComposite.getProperty(PartCloud.partProp, objs);
		if (!(particle instanceof Particle)) particle = null;
		d_particleCombo.setSelectedItem((Particle)particle);
		
		//Droplet Count
		value = FDSComposite.getProperty(PartCloud.initDropsProp, objs);
		if (!(value instanceof PartCloud.IDropletCount)) {
			d_dropletCountPanel.unselect();
		} else {
			d_dropletCountPanel.loadData((PartCloud.IDropletCount)value);
		}
		
		//Massless Check
		setMassless((particle == null) || (((Particle)particle).isMassless()));
	}

	public void save(PyroMod domain, Collection<? extends PartCloud> objs) {
		//Mass Density
		UnitDouble mDens = d_massDens.getValue();
		// A null from the blank density field leaves each object's current density unchanged.
		if (mDens != null) {//masses
			FDSComposite.setProperty(PartCloud.massDensProp, mDens, objs);
		}
		
		//Movement
		Boolean movement = d_movementPanel.isStatic();
		// isStatic() returns null only when neither button is selected, that is, after load()
		// cleared them for differing values.
		if (movement != null) {
			FDSComposite.setProperty(PartCloud.staticProp, movement, objs);
		}
		
		//Particle
		Particle part = (Particle)d_particleCombo.getSelectedItem();
		if (part != null) {
			FDSComposite.setProperty(PartCloud.partProp, part, objs);
		}
		
		//Droplet Count
		PartCloud.IDropletCount count = d_dropletCountPanel.saveData();
		if (count != null) {
			FDSComposite.setProperty(PartCloud.initDropsProp,count,objs);
		}
	}	
	
	//JBUTTONS
	private final JButton d_editPartBtn;
		
	//INTERNAL CLASSES
	private class MovementPanel extends guiPanel {
		//INTERNAL VARIABLES
		private final guiRadioButton d_cantMoveRB;
		private final guiRadioButton d_canMoveRB = new guiRadioButton(Intl.__("Particles Can Move"));
		private ButtonGroup d_groupMovement;
		
		
		//CONSTRUCTOR
		public MovementPanel() {
			d_cantMoveRB = new guiRadioButton(Intl.__("Particles Are Stationary"));
			// "Can move" is the default until load() supplies a value.
			d_canMoveRB.setSelected(true);
			d_groupMovement = new ButtonGroup();
			d_groupMovement.add(d_canMoveRB);
			d_groupMovement.add(d_cantMoveRB);
			//layout
			this.setLayout(new GridBagLayout());
			
			int row = 0;
			GridBagUtil.add(this, d_canMoveRB, 0, row++, 2, 1,
					0, 0, 6, 12, 
					GridBagConstraints.NONE, 0, 0,
					GridBagConstraints.WEST);

			GridBagUtil.add(this, d_cantMoveRB, 0, row++, 2, 1,
					0, 0, 0, 12, 
					GridBagConstraints.NONE, 0, 0,
					GridBagConstraints.WEST);

			GridBagUtil.addGlue(this);
		}

		//METHODS
		public void setStatic(Boolean isStatic) {
			if (isStatic == null) {
				this.unselect();
			} else {
				d_canMoveRB.setSelected(!isStatic);
				d_cantMoveRB.setSelected(isStatic);
			}
		}

		public Boolean isStatic() {
			if (d_cantMoveRB.isSelected()) return Boolean.TRUE;
			if (d_canMoveRB.isSelected()) return Boolean.FALSE;
			return null;
		}
		//Visually unselects both the static and movement radio buttons (when in multiple particle edit mode)
		public void unselect() {
			// A ButtonGroup refuses to deselect its selected member, so setSelected(false) would
			// have no effect. Both buttons are taken out, cleared and put back, leaving neither
			// selected while the group still keeps them exclusive afterwards.
			d_groupMovement.remove(d_canMoveRB);
			d_groupMovement.remove(d_cantMoveRB);
			d_canMoveRB.setSelected(false);
			d_cantMoveRB.setSelected(false);
			d_groupMovement.add(d_canMoveRB);
			d_groupMovement.add(d_cantMoveRB);
		}
	}
	private class DropletCountPanel extends guiPanel {
		//INTERNAL VARIABLES
		private final guiRadioButton d_densityRB;
		private final guiRadioButton d_constantRB;
		private final guiIntField d_constant;
		private final guiUnitDoubleField d_density;
		private ButtonGroup d_groupDroplet;
		
		//CONSTRUCTOR
		public DropletCountPanel() {
			this.setLayout(new GridBagLayout());

			d_densityRB = new guiRadioButton(Intl.__("Density") + ":");
			d_constantRB = new guiRadioButton(Intl.__("Constant") + ":");
			d_densityRB.setSelected(true);
			d_groupDroplet = new ButtonGroup();
			d_groupDroplet.add(d_densityRB);
			d_groupDroplet.add(d_constantRB);
			
			final UnitSystem us = EltaBex.getApp_2().getUnitSystem();
			d_density = new guiUnitDoubleField(10.0, us.getDropletDensity());
			d_constant = new guiIntField();
			
			int row = 0;
			GridBagUtil.add(this, d_densityRB, 0, row, 1, 1,
					0, 0, 6, 12, 
					GridBagConstraints.NONE, 0, 0,
					GridBagConstraints.WEST);
			GridBagUtil.add(this, d_density, 1, row++, 1, 1,
					0, 0, 6, 0, 
					GridBagConstraints.NONE, 0, 0,
					GridBagConstraints.WEST);

			GridBagUtil.add(this, d_constantRB, 0, row, 1, 1,
					0, 0, 0, 12, 
					GridBagConstraints.NONE, 0, 0,
					GridBagConstraints.WEST);
			GridBagUtil.add(this, d_constant, 1, row++, 1, 1,
					0, 0, 0, 0, 
					GridBagConstraints.NONE, 0, 0,
					GridBagConstraints.WEST);

			GridBagUtil.addGlue(this);
			
			LinkStatus.link(d_densityRB, new Component[] {d_density});
			LinkStatus.link(d_constantRB, new Component[] {d_constant});
			
			// Fresh domain objects supply the default density and constant count, so each field
			// starts at the model's defaults whichever option is active.
			d_density.setValue(new PartCloud.DropDensityCount().d_density);
			d_constant.setValue(new PartCloud.ConstDropletCount().d_dropCount);
		}
		
		//METHODS
		//Unselects the droplet counting radio buttons (when in multiple particle edit mode)
		public void unselect() {
			// Uses the same remove, clear and re-add trick as MovementPanel.unselect, because the
			// group would otherwise keep one button selected.
			d_groupDroplet.remove(d_densityRB);
			d_groupDroplet.remove(d_constantRB);
			d_densityRB.setSelected(false);
			d_constantRB.setSelected(false);
			d_groupDroplet.add(d_densityRB);
			d_groupDroplet.add(d_constantRB);
		}
		//load and show the given droplet count data object
		public void loadData(PartCloud.IDropletCount droplet) {
			// Any count that is not a density count is shown as a constant. Its number comes from
			// getNumDrops(null), so that call must not depend on its argument.
			if (droplet instanceof PartCloud.DropDensityCount) {
				d_densityRB.setSelected(true);
				d_density.setValue(((PartCloud.DropDensityCount)droplet).d_density);
			} else {
				d_constantRB.setSelected(true);
				d_constant.setValue(droplet.getNumDrops(null));
			}
		}
		//return a droplet count object for the selected option, or null if none is selected
		public PartCloud.IDropletCount saveData() {
			if (d_densityRB.isSelected()) {
				return new PartCloud.DropDensityCount(d_density.getValue());
			}
			if (d_constantRB.isSelected()) {
				return new PartCloud.ConstDropletCount(d_constant.getValue().intValue());
			}
			return null;
		}
	}
}
