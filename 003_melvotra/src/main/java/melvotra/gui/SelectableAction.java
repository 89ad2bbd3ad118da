package melvotra.gui;

import java.awt.event.ItemListener;

import javax.swing.Action;

/**
 * An action with an on/off state; as an ItemListener it follows a check box or radio item.
 */
public interface SelectableAction extends Action, ItemListener {

	public boolean isSelected();

	public void setSelected(boolean selected);
}
