/*
 * Edits an AgentDropper in three stacked sections: a profile chooser, a location editor and a
 * Create button. The outer panel forwards each props object to all three sections, both when props
 * are set and when they change. The profile combo rebuilds itself from the data's OccProfile
 * members whenever an event touches that channel, then writes its selection back to the dropper.
 * The Create button is enabled from the dropper's canCreate and, when pressed, asks it to create
 * and add an agent.
 */
package merlin.mv.gui;

import java.awt.GridBagConstraints;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.util.SortedSet;
import java.util.TreeSet;

import javax.swing.DefaultComboBoxModel;
import javax.swing.JButton;

import merlin.Intl;
import merlin.builders.AgentDropper;
import merlin.data.MerlinData;
import merlin.data.OccProfile;
import merlin.gui.APropEditPanel;
import merlin.gui.IPropEditCommand;
import merlin.util.OccProfileListCellRenderer;
import merlin.util.OccProfileNameComparator;

import melvotra.gui.GridBagUtil;
import melvotra.gui.guiComboBox;
import melvotra.gui.guiLabel;
import melvotra.util.Events;
import melvotra.util.IEventObserver;

public class NewAgentPanel extends APropEditPanel<AgentDropper>
{
	private MerlinData									d_data;
	private APropEditPanel<AgentDropper>	d_createPanel;
	private	APropEditPanel<AgentDropper>	d_locPanel;
	private	APropEditPanel<AgentDropper>	d_propsPanel;

	public NewAgentPanel(MerlinData md)
	{
		d_data = md;

		d_propsPanel	= new PropsPanel(d_data);
		d_locPanel	= new LocPanel();
		d_createPanel	= new CreateBtPanel();

		addSection(d_propsPanel);
		addSeparator();
		addSection(d_locPanel);
		addSeparator();
		addSection(d_createPanel);
	}
	@Override public void setProps(AgentDropper props)
	{
		super.setProps(props);
		d_createPanel.setProps(props);
		d_locPanel.setProps(props);
		d_propsPanel.setProps(props);
	}
	/**
	 * Unlike setProps, this skips the base class and only re-feeds the sections, so each one
	 * refreshes from the changed dropper.
	 */
	@Override protected void propsChanged(AgentDropper props)
	{
		d_createPanel.setProps(props);
		d_locPanel.setProps(props);
		d_propsPanel.setProps(props);
	}

	private static class LocPanel extends LocationPanel<AgentDropper>
	{
		public LocPanel()
			{ super(AgentDropper.LOC_CHANGED); }
		@Override protected void updateToProps(AgentDropper props) 
			{ props().setLocation(getValue()); }
		@Override protected void updateFromProps(AgentDropper props)
			{ setValue(props.getLocation()); }
	};
	private static class PropsPanel extends APropEditPanel<AgentDropper> implements IEventObserver, ItemListener
	{
		private guiComboBox<OccProfile>	d_cbProfile;
		private MerlinData								d_md;

		public PropsPanel(MerlinData md)
		{
			super(AgentDropper.PROFILE_CHANGED);
			d_md = md;

			guiLabel lbProfile = new guiLabel(Intl.__("Profile:"));
			d_cbProfile = new guiComboBox<OccProfile>(new DefaultComboBoxModel());
			d_cbProfile.setRenderer(new OccProfileListCellRenderer());

			GridBagUtil.add(this, lbProfile, 0, 0, 1, 1, 0, 0, 6, 6, GridBagConstraints.NONE, 0, 0, GridBagConstraints.WEST);
			GridBagUtil.add(this, d_cbProfile, 1, 0, 1, 1, 0, 0, 6, 0, GridBagConstraints.NONE, 0, 0, GridBagConstraints.WEST);
			d_md.getEvents().addObserver(this);
			updateCombo();
		}
		/**
		 * Rebuilds the combo as a name-sorted list. The item listener is removed first so the
		 * clear, refill and reselect steps do not write to the dropper. The earlier selection is
		 * kept if an equal profile is still present; otherwise the first entry is chosen. Because
		 * a TreeSet holds them, profiles the comparator ranks as equal appear only once.
		 */
		public void updateCombo()
		{
			d_cbProfile.removeItemListener(this);
			DefaultComboBoxModel mdl = (DefaultComboBoxModel)d_cbProfile.getModel();

			Object selected = mdl.getSelectedItem();
			mdl.removeAllElements();

			SortedSet<OccProfile> sorted = new TreeSet<OccProfile>(new OccProfileNameComparator());
			sorted.addAll(d_md.profiles.getMembers(OccProfile.class));

			for(OccProfile p : sorted)
				mdl.addElement(p);
			if(selected != null && mdl.getIndexOf(selected) != -1)
				mdl.setSelectedItem(selected);
			else
				mdl.setSelectedItem(mdl.getElementAt(0));

			d_cbProfile.addItemListener(this);
		}
		@Override protected void updateFromProps(AgentDropper props) 
			{ d_cbProfile.setSelectedItem(props.getProfile()); }
		@Override protected void updateToProps(AgentDropper props) 
			{ props.setProfile((OccProfile)d_cbProfile.getSelectedItem()); }

		/**
		 * The listener was off during the rebuild, so the selection may have moved without any
		 * item event. It is pushed to the dropper here when one is set.
		 */
		@Override public void update(Events e) 
		{ 
			if(!e.getAffectedChannels(OccProfile.class).isEmpty())
			{ 
				updateCombo();
				if(props() != null)
					updateToProps(props());
			}
		}
		@Override public void itemStateChanged(ItemEvent e) 
			{ getUpdateToCommand().updateProp(true); }
	};
	private static class CreateBtPanel extends APropEditPanel<AgentDropper>
	{
		private JButton	d_createBtn =
			initButton(new JButton(Intl.__("Create")), new IPropEditCommand()
			{
				// An agent is only added once validateData accepts the entries.
				@Override public void updateProp(boolean success)
				{
					if(!validateData(success, success))
						return;
					props().createAndAddAgent();
				}
			});
		public CreateBtPanel()
		{
			// Watches both the location and profile channels, because either one can change
			// canCreate.
			super(AgentDropper.LOC_CHANGED, AgentDropper.PROFILE_CHANGED);
			GridBagUtil.add(this, d_createBtn, 0, 0, 1, 1, 0, 0, 6, 6, GridBagConstraints.NONE, 0, 0, GridBagConstraints.WEST);
		}

		@Override
		protected void updateFromProps(AgentDropper props)
		{
			d_createBtn.setEnabled(props.canCreate());
		}

		/**
		 * Left empty because the button has no value to write back.
		 */
		@Override
		protected void updateToProps(AgentDropper props)
		{
		}
	};
}
