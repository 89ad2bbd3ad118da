package melvotra.gui;

/**
 * A text field whose value is its text.
 */
public class guiTextField extends guiField {

	public guiTextField() {
		super();
	}

	public guiTextField(String text) {
		super(text);
	}

	public String getValue() {
		return getText();
	}

	public void setValue(Object value) {
		setText(value == null ? "" : value.toString());
	}
}
