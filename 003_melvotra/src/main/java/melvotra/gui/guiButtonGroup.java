package melvotra.gui;

import javax.swing.AbstractButton;
import javax.swing.ButtonGroup;

/**
 * A button group made from its buttons at once.
 */
public class guiButtonGroup extends ButtonGroup {

	public guiButtonGroup(AbstractButton... buttons) {
		for (AbstractButton b : buttons)
			add(b);
	}
}
