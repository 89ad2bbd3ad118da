package melvotra.gui;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;

import javax.swing.JCheckBoxMenuItem;

/**
 * Keeps a check box menu item showing the state of its BooleanAction.
 */
public class SelectableActionListener implements PropertyChangeListener {

	private final JCheckBoxMenuItem d_item;
	private final BooleanAction d_action;

	public SelectableActionListener(JCheckBoxMenuItem item, BooleanAction action) {
		d_item = item;
		d_action = action;
		d_item.setSelected(action.isSelected());
	}

	public void propertyChange(PropertyChangeEvent evt) {
		if (d_item.isSelected() != d_action.isSelected())
			d_item.setSelected(d_action.isSelected());
	}
}
