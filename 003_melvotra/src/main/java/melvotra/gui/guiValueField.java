package melvotra.gui;

import java.awt.event.FocusAdapter;
import java.awt.event.FocusEvent;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.List;

import melvotra.Intl;
import melvotra.util.ValueRange;

/**
 * A text field that holds a value of type T: subclasses parse and format it. The value can be
 * limited by a range, be left empty (setEmptyAllowed) or be one of a list of special values
 * shown by name (addSpecialValue, aliasValue).
 */
public abstract class guiValueField<T> extends guiField {

	private ValueRange d_range;
	private boolean d_emptyAllowed = false;
	private boolean d_autoValidate = false;
	/** names and the special values they stand for; the first name of a value is shown for it */
	private final List<String> d_specialNames = new ArrayList<String>();
	private final List<Object> d_specialValues = new ArrayList<Object>();

	protected guiValueField() {
		super();
		addFocusListener(new FocusAdapter() {
			public void focusLost(FocusEvent e) {
				if (d_autoValidate && isEnabled() && isEditable())
					validateData(true, true);
			}
		});
	}

	/** Parses the text of the field (never empty, never a special name). */
	protected abstract T parse(String text) throws ParseException;

	protected abstract String format(T value);

	/** Whether value is inside the range; a subclass may convert it to the range's terms. */
	@SuppressWarnings("unchecked")
	protected boolean inRange(ValueRange range, T value) {
		return range.checkValue(value);
	}

	protected String describeRange(ValueRange range) {
		return range.describeRange();
	}

	public void setValueRange(ValueRange<T> range) {
		d_range = range;
	}

	protected void setRange(ValueRange range) {
		d_range = range;
	}

	public ValueRange getValueRange() {
		return d_range;
	}

	public void setEmptyAllowed(boolean allowed) {
		d_emptyAllowed = allowed;
	}

	public boolean isEmpty() {
		return getText().trim().length() == 0;
	}

	/** Validate (and show what is wrong) whenever the field loses the focus. */
	public void setAutoValidate(boolean autoValidate) {
		d_autoValidate = autoValidate;
	}

	/** value is shown as names[0]; each of names stands for value when typed. */
	public void aliasValue(T value, String[] names) {
		for (String name : names) {
			removeSpecialValue(name);
			d_specialNames.add(name);
			d_specialValues.add(value);
		}
	}

	public void addSpecialValue(String name, T value) {
		aliasValue(value, new String[] { name });
	}

	public void removeSpecialValue(String name) {
		int i = d_specialNames.indexOf(name);
		if (i >= 0) {
			d_specialNames.remove(i);
			d_specialValues.remove(i);
		}
	}

	private int specialIndex(String text) {
		for (int i = 0; i < d_specialNames.size(); i++) {
			if (d_specialNames.get(i).equalsIgnoreCase(text))
				return i;
		}
		return -1;
	}

	/**
	 * The value the text stands for; null when it is empty or cannot be read.
	 */
	@SuppressWarnings("unchecked")
	public Object getValue() {
		String text = getText().trim();
		int special = specialIndex(text);
		if (special >= 0)
			return d_specialValues.get(special);
		if (text.length() == 0)
			return null;
		try {
			return parse(text);
		} catch (ParseException | RuntimeException e) {
			return null;
		}
	}

	/** Shows value; a special value shows as its name, null as empty text. */
	@SuppressWarnings("unchecked")
	public void setValue(Object value) {
		for (int i = 0; i < d_specialValues.size(); i++) {
			Object sv = d_specialValues.get(i);
			if (sv == value || (sv != null && sv.equals(value))) {
				setText(d_specialNames.get(i));
				return;
			}
		}
		setText(value == null ? "" : format((T) value));
	}

	/**
	 * Checks the text: empty only if allowed, a special name, or a value that parses and lies in
	 * the range.
	 * @param showMsg tell the user what is wrong and select the text
	 * @param allowModify rewrite the text in canonical form when it is valid
	 */
	@SuppressWarnings("unchecked")
	public boolean validateData(boolean showMsg, boolean allowModify) {
		String text = getText().trim();
		if (specialIndex(text) >= 0)
			return true;
		if (text.length() == 0) {
			if (d_emptyAllowed)
				return true;
			return invalid(showMsg, Intl.__("A value is required."));
		}
		T value;
		try {
			value = parse(text);
		} catch (ParseException | RuntimeException e) {
			return invalid(showMsg, Intl.__("Invalid entry: ") + text);
		}
		if (d_range != null && !inRange(d_range, value))
			return invalid(showMsg, Intl.__("Value must be ") + describeRange(d_range));
		if (allowModify) {
			boolean modified = isModified();
			String canon = format(value);
			if (!canon.equals(getText()))
				setText(canon);
			setModified(modified);
		}
		return true;
	}

	public boolean validateData(boolean showMsg) {
		return validateData(showMsg, true);
	}

	private boolean invalid(boolean showMsg, String msg) {
		if (showMsg) {
			guiPanel.showInvalidEntryMessage(this, msg);
			requestFocusInWindow();
			selectAll();
		}
		return false;
	}
}
