package melvotra.gui;

import javax.swing.JRadioButton;

public class guiRadioButton extends JRadioButton {

	public guiRadioButton(String text) {
		super(text);
	}

	public guiRadioButton(String text, boolean selected) {
		super(text, selected);
	}
}
