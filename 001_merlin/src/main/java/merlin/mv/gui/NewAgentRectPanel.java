/*
 * Edits an AgentRectDropper through two sections: placement and profile first, then agent count.
 * The outer panel only passes each props object on to both sections and ignores change notices
 * itself. The placement section mirrors the dropper's spacing in two radio buttons and its profile
 * in a name-sorted combo. That combo is rebuilt whenever an event affects OccProfile members. The
 * count section lets the user give either a fixed count or a density, taken from a preset area or
 * a custom value typed into a unit field.
 */
package merlin.mv.gui;

import java.awt.Component;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.util.Observable;
import java.util.SortedSet;
import java.util.TreeSet;
import java.util.concurrent.Semaphore;

import javax.swing.AbstractButton;
import javax.swing.DefaultComboBoxModel;
import javax.swing.JTextField;

import merlin.Intl;
import merlin.builders.AgentRectDropper;
import merlin.data.ConstOccCount;
import merlin.data.MerlinData;
import merlin.data.OccArea;
import merlin.data.OccAreaMgr;
import merlin.data.OccProfile;
import merlin.data.OccProfileComp;
import merlin.data.OccupancySpec;
import merlin.gui.APropEditPanel;
import merlin.gui.MerlinUDF;
import merlin.unitsystem.EnglishUS;
import merlin.unitsystem.SIUS;
import merlin.unitsystem.UnitSystem;
import merlin.util.OccAreaListCellRenderer;
import merlin.util.OccProfileListCellRenderer;
import merlin.util.OccProfileNameComparator;

import melvotra.gui.GridBagUtil;
import melvotra.gui.LinkStatus;
import melvotra.gui.guiButtonGroup;
import melvotra.gui.guiComboBox;
import melvotra.gui.guiIntField;
import melvotra.gui.guiLabel;
import melvotra.gui.guiRadioButton;
import melvotra.units.UnitDouble;
import melvotra.units.UnitDoubleVR;
import melvotra.util.Events;
import melvotra.util.IEventObserver;
import melvotra.util.IntVR;

public class NewAgentRectPanel extends APropEditPanel<AgentRectDropper>
{
	private final MerlinData						d_data;
	private final APropEditPanel<AgentRectDropper>	d_countPanel;
	private final APropEditPanel<AgentRectDropper>	d_spacingPanel;

	public NewAgentRectPanel(MerlinData data)
	{
		d_data = data;
		
		d_countPanel = new CountPanel(d_data);
		d_spacingPanel  = new SpacingProfilePanel(d_data);

		addSection(d_spacingPanel);
		addSeparator();
		addSection(d_countPanel);
	}
	@Override public void setProps(AgentRectDropper props)
	{
		super.setProps(props);
		d_countPanel.setProps(props);
		d_spacingPanel.setProps(props);
	}
	@Override protected void propsChanged(AgentRectDropper props)
	{
	}
	@Override public void update(Observable o, Object arg) { }

	/**
	 * Profile and spacing writes share a single-permit semaphore taken with tryAcquire, so while
	 * one direction is running the other returns at once. For example, setting the combo in
	 * updateFromProps fires itemStateChanged. Its updateToProps call finds the permit taken and so
	 * does not write the half-updated panel back to the dropper.
	 */
	private class SpacingProfilePanel extends APropEditPanel<AgentRectDropper> 
									implements IEventObserver, ItemListener
	{
		private guiComboBox<OccProfile>	d_cbProfile;
		private guiRadioButton			d_uniformRB;
		private guiRadioButton			d_randomRB;

		private OccProfileComp			d_profiles;
		
		private Semaphore				d_lock;
		public SpacingProfilePanel(MerlinData data)
		{
			super(AgentRectDropper.SPACING_CHANGED,
					AgentRectDropper.PROFILE_CHANGED);
			d_profiles	= data.profiles;
			d_lock = new Semaphore(1);
			
			guiLabel placementLbl = new guiLabel(Intl.__("Placement:"));
			d_uniformRB = initButton(new guiRadioButton(Intl.__("Uniform")));
			d_randomRB  = initButton(new guiRadioButton(Intl.__("Random")));
			guiLabel profileLbl = new guiLabel(Intl.__("Profile:"));
			d_cbProfile = new guiComboBox<OccProfile>(new DefaultComboBoxModel());
			d_cbProfile.setRenderer(new OccProfileListCellRenderer());
			updateCombo();

			guiButtonGroup group = new guiButtonGroup(new AbstractButton[]
			            {d_uniformRB, d_randomRB});

			setLayout(new GridBagLayout());
			add(this, placementLbl, 0, 0, 0, 0,  6, 12);
			add(this, d_uniformRB, 1, 0, 0, 0,  6, 12);
			add(this, d_randomRB, 2, 0, 0, 0,  6, 12);
			add(this, profileLbl, 0, 1, 0, 0,  6, 12);
			GridBagUtil.add(this, d_cbProfile, 1, 1, 2, 1, 
					0, 0, 6, 12, GridBagConstraints.HORIZONTAL, 0d, 0d, GridBagConstraints.WEST);
			data.getEvents().addObserver(this);
			updateCombo();
		}
		
		/**
		 * Same rebuild as in the agent panel: listener off, refill in name order, keep an equal
		 * earlier selection or fall back to the first entry, then listener back on.
		 */
		private void updateCombo()
		{
			d_cbProfile.removeItemListener(this);
			DefaultComboBoxModel mdl = (DefaultComboBoxModel)d_cbProfile.getModel();

			Object selected = mdl.getSelectedItem();
			mdl.removeAllElements();

			SortedSet<OccProfile> sorted = new TreeSet<OccProfile>(new OccProfileNameComparator());
			sorted.addAll(d_profiles.getMembers(OccProfile.class));

			for(OccProfile p : sorted)
				mdl.addElement(p);
			if(selected != null && mdl.getIndexOf(selected) != -1)
				mdl.setSelectedItem(selected);
			else
				mdl.setSelectedItem(mdl.getElementAt(0));

			d_cbProfile.addItemListener(this);
		}
		// Observer
		@Override public void update(Events e)
		{
			// The selection may have changed silently during the rebuild, so it is written to the
			// dropper when one is set.
			if(!e.getAffectedChannels(OccProfile.class).isEmpty())
			{
				updateCombo();
				if(props() != null)
					updateToProps(props());
			}
		}
		// Properties; spacing 0 is uniform, 1 is random
		@Override protected void updateFromProps(AgentRectDropper props) 
		{
			if(!d_lock.tryAcquire())
				return;
			d_cbProfile.setSelectedItem(props.getProfile()); 
			if(props != null)
			{
				d_uniformRB.setSelected(props.getSpacing() == OccupancySpec.OCCSPAC_UNIFORM);
				d_randomRB.setSelected(props.getSpacing() == OccupancySpec.OCCSPAC_RANDOM);
			}
			d_lock.release();
		}
		@Override protected void updateToProps(AgentRectDropper props) 
		{ 
			if(!d_lock.tryAcquire())
				return;
			props.setProfile((OccProfile)d_cbProfile.getSelectedItem());
			// Anything other than Uniform is stored as random, including the case where neither button
			// is selected.
			if(d_uniformRB.isSelected())
				props.setSpacing(OccupancySpec.OCCSPAC_UNIFORM);
			else
				props.setSpacing(OccupancySpec.OCCSPAC_RANDOM);
			d_lock.release();
		}
		// Listener
		@Override public void itemStateChanged(ItemEvent e) 
			{ getUpdateToCommand().updateProp(true); }
	}
	
	private class CountPanel extends APropEditPanel<AgentRectDropper>
	{
		/**
		 * A sentinel entry that is found by identity. Selecting it makes the density field
		 * editable, and the count is then built as a new OccArea from that field. Typed values
		 * therefore never change this object, and its 5.0 area is shown again whenever Custom is
		 * reselected.
		 */
		private final OccArea OAREA_CUSTOM = new OccArea(Intl.__("Custom:"),
				new UnitDouble(5.0, EnglishUS.unit(UnitSystem.AREA)));
		
		private guiRadioButton	d_rbByNumber	= new guiRadioButton(Intl.__("Count:"));
		private guiIntField		d_fldByNumber;
		
		private guiRadioButton	d_rbByDensity	= new guiRadioButton(Intl.__("Density:"));
		private guiComboBox<OccArea>	d_cbByDensity;
		private MerlinUDF		d_fldByDensity;
		
		public CountPanel(MerlinData data)
		{
			super(AgentRectDropper.COUNT_CHANGED);
			new guiButtonGroup(new AbstractButton[] { d_rbByNumber, d_rbByDensity });

			// The count field starts at 0 with the range from IntVR.above(0, true). Density values
			// get a lower bound at 0 in SI density units, built the same way.
			d_fldByNumber = new guiIntField(0, IntVR.above(0, true));
			LinkStatus.link(d_rbByNumber, new Component[] { d_fldByNumber });
			
			// Custom is added first, then each non-empty preset area from OccAreaMgr.
			d_cbByDensity = new guiComboBox<OccArea>();
			d_cbByDensity.addItem(OAREA_CUSTOM);
			for(OccArea oa : OccAreaMgr.getNonEmptySpecs())
				d_cbByDensity.addItem(oa);
			OccAreaListCellRenderer.RendNoPreview rend = new OccAreaListCellRenderer.RendNoPreview();
			d_cbByDensity.setRenderer(rend);
			d_fldByDensity = new MerlinUDF(UnitSystem.OCC_DENSITY);
			UnitDouble minDens = new UnitDouble(0d, SIUS.unit(UnitSystem.OCC_DENSITY));
			d_fldByDensity.setValueRange(UnitDoubleVR.above(minDens, true));
			LinkStatus.link(d_rbByDensity, new Component[] { d_cbByDensity, d_fldByDensity });

			setLayout(new GridBagLayout());
			add(this, d_rbByNumber,		0,0, 0,0,  6,12);
			add(this, d_fldByNumber,	1,0, 0,0,  6,12);
			add(this, d_rbByDensity,	0,1, 0,0,  6,12);
			GridBagUtil.add(this, d_cbByDensity,
								1,1, 1,1, 0,0, 6, 12,
								GridBagConstraints.HORIZONTAL, 0d, 0d, GridBagConstraints.WEST);
			add(this, d_fldByDensity,	2,1, 0,0,  6,6);

			addDefaultListener(d_rbByNumber, d_rbByDensity);
			addDefaultTFAction(new JTextField[] { d_fldByNumber, d_fldByDensity });
			// The listener is attached before Custom is selected, and the field is refreshed
			// explicitly, so the field starts editable with Custom's area. Count is then selected
			// as the default mode.
			d_cbByDensity.addItemListener(new UpdateListener());
			d_cbByDensity.setSelectedItem(OAREA_CUSTOM);
			updateDensityField();
			d_rbByNumber.setSelected(true);
		}
		/**
		 * Example: choosing a preset copies its area into the field and locks it. Choosing Custom
		 * unlocks the field and shows the Custom entry's area again.
		 */
		private void updateDensityField()
		{
			OccArea oa = (OccArea)d_cbByDensity.getSelectedItem();
			boolean editable = oa == OAREA_CUSTOM;
			d_fldByDensity.setEditable(editable);
			d_fldByDensity.setValue(oa.getArea());
		}
		/**
		 * Only the field that matches the stored count type is filled. The radio buttons and the
		 * density combo are left as they are, and any other count type changes nothing.
		 */
		@Override protected void updateFromProps(AgentRectDropper props) 
		{
			if(props.getOccCount() instanceof ConstOccCount)
			{
				ConstOccCount cnt = (ConstOccCount)props.getOccCount();
				d_fldByNumber.setValue(cnt.count);
			}
			else if(props.getOccCount() instanceof OccArea)
			{
				UnitDouble area = ((OccArea)props.getOccCount()).getArea();
				d_fldByDensity.setValue(area);
			}
		}
		/**
		 * With neither radio selected, nothing is written. A preset density passes the shared
		 * preset object itself, while Custom builds a fresh OccArea from the field.
		 */
		@Override protected void updateToProps(AgentRectDropper props) 
		{
			if(d_rbByNumber.isSelected())
			{
				props.setOccCount(
						new ConstOccCount(d_fldByNumber.getValue()));
			}
			else if(d_rbByDensity.isSelected())
			{
				OccArea oa = (OccArea)d_cbByDensity.getSelectedItem();
				boolean isCustom = oa == OAREA_CUSTOM;
				if(isCustom)
					props.setOccCount(new OccArea(d_fldByDensity.getValue())); 
				else
					props.setOccCount(oa);
			}
		}
		private class UpdateListener implements ItemListener
		{
			/**
			 * Refreshes the field before writing straight to the dropper, so switching to Custom
			 * writes Custom's area rather than the previous preset's.
			 */
			@Override public void itemStateChanged(ItemEvent e) 
			{ 
				updateDensityField();
				updateToProps(props());
			}
		}
	}
}
