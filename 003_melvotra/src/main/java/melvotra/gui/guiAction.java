package melvotra.gui;

import javax.swing.AbstractAction;
import javax.swing.AbstractButton;
import javax.swing.Icon;

/**
 * An action whose name may mark its mnemonic with '&' ("&Open" shows "Open", mnemonic O).
 */
public abstract class guiAction extends AbstractAction {

	public guiAction(String name) {
		super();
		setName(name);
	}

	public guiAction(String name, Icon icon) {
		this(name);
		if (icon != null)
			putValue(SMALL_ICON, icon);
	}

	public String getName() {
		return (String) getValue(NAME);
	}

	public void setName(String name) {
		int amp = name == null ? -1 : name.indexOf('&');
		if (amp >= 0 && amp + 1 < name.length()) {
			putValue(MNEMONIC_KEY, Integer.valueOf(Character.toUpperCase(name.charAt(amp + 1))));
			name = name.substring(0, amp) + name.substring(amp + 1);
		}
		putValue(NAME, name);
	}

	/** Sets the text of a button or menu, taking the letter after '&' as its mnemonic. */
	static void setTextAndMnemonic(AbstractButton b, String text) {
		int amp = text == null ? -1 : text.indexOf('&');
		if (amp >= 0 && amp + 1 < text.length()) {
			b.setMnemonic(Character.toUpperCase(text.charAt(amp + 1)));
			text = text.substring(0, amp) + text.substring(amp + 1);
		}
		b.setText(text);
	}
}
