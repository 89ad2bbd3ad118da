package merlin.gui;

import java.awt.Component;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.DefaultComboBoxModel;
import javax.swing.DefaultListCellRenderer;
import javax.swing.JComboBox;
import javax.swing.JList;

import merlin.actions.SetActiveFloor;
import merlin.data.Floor;
import merlin.data.FloorComposite;
import merlin.data.MerlinData;

import melvotra.util.Events;
import melvotra.util.IEventObserver;

/**
 * Lists the floors of the model with the active one selected; picking a floor makes it active.
 */
public class FloorComboBox extends JComboBox implements IEventObserver
{
	private final MerlinData d_data;
	private boolean d_updating = false;

	public FloorComboBox(MerlinData data)
	{
		d_data = data;
		setRenderer(new DefaultListCellRenderer()
		{
			@Override
			public Component getListCellRendererComponent(JList list, Object value, int index, boolean isSelected,
				boolean cellHasFocus)
			{
				Object text = value instanceof Floor ? ((Floor) value).getName() : value;
				return super.getListCellRendererComponent(list, text, index, isSelected, cellHasFocus);
			}
		});
		update((Events) null);
		data.getEvents().addObserver(this);
		addActionListener(new ActionListener()
		{
			public void actionPerformed(ActionEvent e)
			{
				Object floor = getSelectedItem();
				if (!d_updating && floor instanceof Floor && floor != d_data.activeFloor())
					SetActiveFloor.setActiveFloor((Floor) floor);
			}
		});
	}

	public void update(Events events)
	{
		if (events != null && !events.isChannelAffected(FloorComposite.class) && !events.isChannelAffected(Floor.class)
			&& !events.isChannelAffected(MerlinData.class))
			return;
		d_updating = true;
		DefaultComboBoxModel model = new DefaultComboBoxModel(d_data.floors.getMembers(Floor.class).toArray());
		model.setSelectedItem(d_data.activeFloor());
		setModel(model);
		d_updating = false;
	}
}
