package melvotra.gui;

import javax.swing.JMenu;

/**
 * A menu; an '&' in its text marks the mnemonic letter.
 */
public class guiMenu extends JMenu {

	public guiMenu(String text) {
		super();
		guiAction.setTextAndMnemonic(this, text);
	}
}
