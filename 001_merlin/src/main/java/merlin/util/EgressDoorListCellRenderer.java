package merlin.util;

import java.awt.Component;

import javax.swing.DefaultListCellRenderer;
import javax.swing.JList;

import merlin.Intl;
import merlin.data.EgressDoor;

/**
 * Shows a door by its name; null (no door) shows as "None".
 */
public class EgressDoorListCellRenderer extends DefaultListCellRenderer
{
	@Override
	public Component getListCellRendererComponent(JList list, Object value, int index, boolean isSelected,
		boolean cellHasFocus)
	{
		Object text = value instanceof EgressDoor ? ((EgressDoor) value).getName() : value == null ? Intl.__("None") : value;
		return super.getListCellRendererComponent(list, text, index, isSelected, cellHasFocus);
	}
}
