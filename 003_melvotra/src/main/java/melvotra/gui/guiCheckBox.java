package melvotra.gui;

import javax.swing.JCheckBox;

public class guiCheckBox extends JCheckBox {

	public guiCheckBox(String text) {
		super(text);
	}

	public guiCheckBox(String text, boolean selected) {
		super(text, selected);
	}
}
