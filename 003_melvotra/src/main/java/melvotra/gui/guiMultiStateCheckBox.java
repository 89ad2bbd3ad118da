package melvotra.gui;

import java.awt.event.ItemEvent;

import javax.swing.ButtonModel;
import javax.swing.JCheckBox;

/**
 * A check box with a third, undetermined state (2) beside unchecked (0) and checked (1), shown
 * for a selection whose objects differ. In mode 0 a click leaves the undetermined state for
 * checked or unchecked; in mode 1 clicks cycle through all three states.
 */
public class guiMultiStateCheckBox extends JCheckBox {

	public static final int UNCHECKED = 0;
	public static final int CHECKED = 1;
	public static final int UNDETERMINED = 2;

	private int d_state;
	private int d_mode = 0;
	private boolean d_setting = false;

	public guiMultiStateCheckBox(String text) {
		this(text, false);
	}

	public guiMultiStateCheckBox(String text, boolean selected) {
		super(text, selected);
		d_state = selected ? CHECKED : UNCHECKED;
	}

	/**
	 * A change made through setState shows a value and is not passed on; any other change (a
	 * click, setSelected) updates the state before the listeners hear of it.
	 */
	protected void fireItemStateChanged(ItemEvent e) {
		if (d_setting)
			return;
		if (d_mode == 1 && d_state == CHECKED && !isSelected())
			setState(UNDETERMINED);
		else if (d_mode == 1 && d_state == UNDETERMINED && isSelected())
			setState(UNCHECKED);
		else
			setState(isSelected() ? CHECKED : UNCHECKED);
		super.fireItemStateChanged(e);
	}

	public int getState() {
		return d_state;
	}

	public void setState(int state) {
		d_setting = true;
		d_state = state;
		ButtonModel m = getModel();
		m.setSelected(state == CHECKED);
		// the undetermined state shows as a pressed box
		m.setArmed(state == UNDETERMINED);
		m.setPressed(state == UNDETERMINED);
		d_setting = false;
	}

	public void setMode(int mode) {
		d_mode = mode;
	}
}
