package melvotra.gui;

import java.awt.event.ActionEvent;
import java.awt.event.ItemEvent;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;

import javax.swing.AbstractButton;
import javax.swing.Icon;
import javax.swing.JToggleButton;

/**
 * An action with an on/off state, kept in Action.SELECTED_KEY so toggle buttons and check box
 * menu items made from it follow it. stateChanged is called whenever the state changes.
 */
public abstract class BooleanAction extends guiAction implements SelectableAction, PropertyChangeListener {

	public BooleanAction(String name, boolean selected) {
		super(name);
		init(selected);
	}

	public BooleanAction(String name, boolean selected, Icon icon) {
		super(name, icon);
		init(selected);
	}

	private void init(boolean selected) {
		putValue(SELECTED_KEY, Boolean.valueOf(selected));
		addPropertyChangeListener(this);
	}

	/**
	 * The action listens to its own state; a subclass that removes it as listener changes the
	 * state without stateChanged being called.
	 */
	public void propertyChange(PropertyChangeEvent evt) {
		if (SELECTED_KEY.equals(evt.getPropertyName()))
			stateChanged();
	}

	public boolean isSelected() {
		return Boolean.TRUE.equals(getValue(SELECTED_KEY));
	}

	public void setSelected(boolean selected) {
		putValue(SELECTED_KEY, Boolean.valueOf(selected));
	}

	/** Called after the state changed. */
	protected void stateChanged() {
	}

	public void itemStateChanged(ItemEvent e) {
		setSelected(e.getStateChange() == ItemEvent.SELECTED);
	}

	/**
	 * A toggle button or check box item has already set the state; any other source (a plain
	 * button, a key binding) toggles it.
	 */
	public void actionPerformed(ActionEvent e) {
		Object src = e == null ? null : e.getSource();
		if (src instanceof AbstractButton
				&& ((AbstractButton) src).getModel() instanceof JToggleButton.ToggleButtonModel)
			setSelected(((AbstractButton) src).isSelected());
		else
			setSelected(!isSelected());
	}
}
