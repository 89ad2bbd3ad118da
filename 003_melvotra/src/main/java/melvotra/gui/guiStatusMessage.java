package melvotra.gui;

import javax.swing.JLabel;

/**
 * The message shown in a status bar.
 */
public class guiStatusMessage {

	private final JLabel d_label = new JLabel(" ");

	public guiStatusMessage() {
	}

	public void setMessage(String message) {
		d_label.setText(message == null || message.length() == 0 ? " " : message);
	}

	JLabel getLabel() {
		return d_label;
	}
}
