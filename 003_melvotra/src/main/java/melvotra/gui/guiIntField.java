package melvotra.gui;

import java.text.ParseException;

import melvotra.util.IntVR;

/**
 * A field holding an Integer.
 */
public class guiIntField extends guiValueField<Integer> {

	public guiIntField() {
		super();
	}

	public guiIntField(int value) {
		this();
		setValue(value);
		setModified(false);
	}

	public guiIntField(IntVR range) {
		this();
		setValueRange(range);
	}

	public guiIntField(int value, IntVR range) {
		this(value);
		setValueRange(range);
	}

	protected Integer parse(String text) throws ParseException {
		try {
			return Integer.valueOf(text.startsWith("+") ? text.substring(1) : text);
		} catch (NumberFormatException e) {
			throw new ParseException(text, 0);
		}
	}

	protected String format(Integer value) {
		return value.toString();
	}

	public Integer getValue() {
		return (Integer) super.getValue();
	}
}
