package melvotra.gui;

import java.text.ParseException;

import melvotra.util.DoubleVR;
import melvotra.util.Global;

/**
 * A field holding a Double.
 */
public class guiDoubleField extends guiValueField<Double> {

	public guiDoubleField() {
		super();
	}

	public guiDoubleField(double value) {
		this();
		setValue(value);
		setModified(false);
	}

	public guiDoubleField(DoubleVR range) {
		this();
		setValueRange(range);
	}

	public guiDoubleField(double value, DoubleVR range) {
		this(value);
		setValueRange(range);
	}

	protected Double parse(String text) throws ParseException {
		return Global.parseDouble(text);
	}

	protected String format(Double value) {
		return Global.format(value.doubleValue());
	}
}
