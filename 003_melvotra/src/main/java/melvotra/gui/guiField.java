package melvotra.gui;

import javax.swing.JTextField;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;

/**
 * A text field that remembers whether its text was changed since setModified(false).
 */
public class guiField extends JTextField implements Modifiable {

	private boolean d_modified = false;

	public guiField() {
		this("");
	}

	public guiField(String text) {
		super(text);
		getDocument().addDocumentListener(new DocumentListener() {
			public void insertUpdate(DocumentEvent e) {
				d_modified = true;
			}

			public void removeUpdate(DocumentEvent e) {
				d_modified = true;
			}

			public void changedUpdate(DocumentEvent e) {
				d_modified = true;
			}
		});
	}

	public boolean isModified() {
		return d_modified;
	}

	public void setModified(boolean modified) {
		d_modified = modified;
	}

	/** Validates, telling the user what is wrong. */
	public boolean validateData() {
		return validateData(true, true);
	}

	/**
	 * A plain text field takes any text; value fields check theirs.
	 */
	public boolean validateData(boolean showMsg, boolean allowModify) {
		return true;
	}
}
