package melvotra.gui;

import java.awt.Frame;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;

import melvotra.units.UnitDouble;
import melvotra.util.ValueRange;

/**
 * Asks for one value: a prompt and a value field, with OK and Cancel.
 */
public class guiInputDlg extends guiDialog {

	private final guiValueField d_field;

	/** Asks with the given field, showing value first. */
	public guiInputDlg(Frame owner, String title, String prompt, guiValueField field, Object value, Class type) {
		super(owner, title, BUTTON_OK | BUTTON_CANCEL);
		d_field = field;
		d_field.setValue(value);
		d_field.setColumns(10);
		guiPanel pane = getDialogPane();
		pane.setLayout(new GridBagLayout());
		GridBagUtil.add(pane, new guiLabel(prompt), 0, 0, 1, 1, 0, 0, 0, 12);
		GridBagUtil.add(pane, d_field, 1, 0, 1, 1, 0, 0, 0, 0, GridBagConstraints.HORIZONTAL, 1.0, 0.0);
		pack();
	}

	/**
	 * Asks for a Double (type Double.class) or a UnitDouble in the unit of value, limited to
	 * range.
	 */
	public guiInputDlg(Frame owner, String title, String prompt, Object value, ValueRange range, Class type) {
		this(owner, title, prompt, newField(value, range, type), value, type);
	}

	private static guiValueField newField(Object value, ValueRange range, Class type) {
		guiValueField f = type == UnitDouble.class ? new guiUnitDoubleField(((UnitDouble) value).getUnit())
				: new guiDoubleField();
		f.setRange(range);
		return f;
	}

	public Object getValue() {
		return d_field.getValue();
	}

	/** Asks modally for a UnitDouble; null when cancelled. */
	public static UnitDouble getUnitDouble(Frame owner, String title, String prompt, UnitDouble value) {
		guiInputDlg dlg = new guiInputDlg(owner, title, prompt, new guiUnitDoubleField(value.getUnit()), value,
				UnitDouble.class);
		if (dlg.doModal() != BUTTON_OK)
			return null;
		return (UnitDouble) dlg.getValue();
	}
}
