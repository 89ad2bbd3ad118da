/*
 * Static helpers pair a load with a save for names, booleans, colours and double values on a
 * selection of FDSObjects. Loads show the value the selection shares, or a mixed state:
 * UNDETERMINED check boxes or blank number fields. Saves write only when the widget holds a
 * definite value: a state other than UNDETERMINED, a non-empty field or a modified name. This way,
 * mixed values that the user left alone keep each object's own value. The double helpers go
 * through the Field accessor interface and wrap their writes in pauseUpdates and resumeUpdates on
 * the PyroMod.
 */
package eltabex.gui.geom;

import static eltabex.domain.geom.FDSComposite.IObjectProp;
import static eltabex.domain.geom.FDSComposite.NON_UNIFORM;
import static eltabex.domain.geom.FDSComposite.NOT_SUPPORTED;
import static eltabex.domain.geom.FDSComposite.colorProp;
import static eltabex.domain.geom.FDSComposite.getProperty;
import static eltabex.domain.geom.FDSComposite.setProperty;

import java.awt.Color;
import java.util.Arrays;
import java.util.Collection;
import java.util.Iterator;

import eltabex.PyroMod;
import eltabex.domain.GeomUtil;
import eltabex.domain.geom.FDSObject;

import melvotra.gui.colorscheme.ColorButton;
import melvotra.gui.guiDoubleField;
import melvotra.gui.guiMultiStateCheckBox;
import melvotra.gui.guiTextField;

/**
 * A class that extracts values from FDSObject instances and synchronizes
 * them with UI elements.
 */
public class FDSDialogsUtil {

	public static void loadName(Collection<? extends FDSObject> shallowObjs, guiTextField nameField) {
		if (shallowObjs.size() == 1) {
			nameField.setText(shallowObjs.iterator().next().getName());
		} else {
			// For example, three objects show "<3 Objects Selected>".
			nameField.setText("<" + shallowObjs.size() + " Objects Selected>");
		}
	}

	public static void saveName(boolean isNew, Collection<? extends FDSObject> shallowObjs, guiTextField nameField) {
		// Without the modified check, the placeholder text would be written as the name of every
		// selected object.
		if (isNew || nameField.isModified()) {
			for (FDSObject obj : shallowObjs) {
				// taskSetName returns a task, which is run at once for each object.
				obj.taskSetName(nameField.getText()).run();
			}
		}
	}

	public static <ObjT extends FDSObject> void loadBoolean(
		Collection<? extends ObjT> objs,
		guiMultiStateCheckBox checkBox,
		IObjectProp<ObjT, Boolean> prop) {

		// UNDETERMINED is the mixed state. A result that is neither mixed nor Boolean leaves the box as
		// it was.
		Object result = getProperty(prop, objs);
		if (result == NON_UNIFORM) {
			checkBox.setState(guiMultiStateCheckBox.UNDETERMINED);
		} else
			if (result instanceof Boolean) {
			checkBox.setSelected((Boolean) result);
		}
	}

	public static <ObjT extends FDSObject> void saveBoolean(
		PyroMod mediator,
		Collection<? extends ObjT> objs,
		guiMultiStateCheckBox cb,
		IObjectProp<ObjT, Boolean> prop) {

		// An UNDETERMINED state means the user kept the mixed values, so nothing is written.
		if (cb.getState() != guiMultiStateCheckBox.UNDETERMINED) {
			setProperty(prop, cb.isSelected(), objs);
		}
	}

	public static void loadColor(Collection<? extends FDSObject> objs, guiMultiStateCheckBox checkBox, ColorButton button) {

		Object result = getProperty(colorProp, objs);
		if (result == NON_UNIFORM) {
			checkBox.setState(guiMultiStateCheckBox.UNDETERMINED);
		} else if (result != NOT_SUPPORTED) {
			Color[] colors = (Color[]) result;

			// A null colour array counts as uniform and leads to an unchecked box.
			boolean uniform = (colors != null) ? GeomUtil.isUniform(colors) : true;

			if (uniform) {
				// The box is checked only when the first colour is not null, and only then is the
				// button's colour updated.
				checkBox.setSelected(colors != null && colors[0] != null);
				if (colors != null && colors[0] != null) {
					button.setColor(colors[0]);
				}
			} else {
				checkBox.setState(guiMultiStateCheckBox.UNDETERMINED);
			}
		}
	}

	public static void saveColor(PyroMod mediator,
		Collection<? extends FDSObject> objs, guiMultiStateCheckBox checkBox, ColorButton button) {

		if (checkBox.getState() != guiMultiStateCheckBox.UNDETERMINED) {
			// An unchecked box writes a single-element array holding null.
			Color color = checkBox.isSelected() ? button.getColor() : null;
			setProperty(colorProp, new Color[]{color}, objs);
		}
	}

	private static void setDFValue(guiDoubleField field, double value, boolean uniform) {
		if (uniform) {
			field.setValue(value);
		} else {
			// A mixed value is shown as an empty field, which the save methods treat as "leave
			// unchanged".
			field.setText("");
		}
	}

	/**
	 * Each position is compared separately against the first object's array. For example, [1,2]
	 * and [1,3] show 1 in the first field and leave the second blank.
	 */
	public static <T extends FDSObject> void loadDoubles(
		Collection<? extends T> deepObjs,
		Field<double[], T> loader,
		guiDoubleField... fields) {
		if (deepObjs.isEmpty()) {
			return;
		}
		Iterator<? extends T> it = deepObjs.iterator();

		T first = it.next();

		double[] vals = new double[fields.length];
		double[] firstVals = loader.getValue(first);
		assert firstVals.length == fields.length;

		for (int m = 0; m < vals.length; m++) {
			vals[m] = firstVals[m];
		}

		boolean[] valsUniform = new boolean[vals.length];
		Arrays.fill(valsUniform, true);
		while (it.hasNext()) {
			T next = it.next();
			double[] vals2 = loader.getValue(next);
			assert vals2.length == vals.length;
			for (int m = 0; m < vals.length; m++) {
				// Exact != comparison, so values that differ by rounding still count as mixed.
				if (valsUniform[m] && vals2[m] != vals[m]) {
					valsUniform[m] = false;
				}
			}
		}

		for (int m = 0; m < fields.length; m++) {
			setDFValue(fields[m], vals[m], valsUniform[m]);
		}
	}

	public static <T extends FDSObject> void saveDoubles(
		PyroMod mediator,
		Collection<? extends T> deepObjs,
		Field<double[], T> saver,
		guiDoubleField... fields) {

		// Each object starts from its own current array, and only non-empty fields overwrite their
		// positions. A blank field keeps each object's own value for that position.
		mediator.pauseUpdates();
		for (T obj : deepObjs) {
			double[] val = saver.getValue(obj);

			assert val.length == fields.length;
			boolean modified = false;
			for (int m = 0; m < val.length; m++) {
				if (!fields[m].isEmpty()) {
					val[m] = (Double) fields[m].getValue();
					modified = true;
				}
			}

			saver.setValue(obj, val);
		}
		mediator.resumeUpdates();
	}

	/**
	 * Stops at the first value that differs from the first object's value and leaves the field
	 * blank; otherwise it shows the shared value.
	 */
	public static <T extends FDSObject> void loadDouble(
		Collection<? extends T> deepObjs,
		Field<Double, T> loader,
		guiDoubleField field) {
		if (deepObjs.isEmpty()) {
			return;
		}
		Iterator<? extends T> it = deepObjs.iterator();

		T first = it.next();
		Double val = loader.getValue(first);

		while (it.hasNext()) {
			T next = it.next();
			Double val2 = loader.getValue(next);

			if (!val.equals(val2)) {
				setDFValue(field, val, false);
				return;
			}
		}

		setDFValue(field, val, true);

	}

	public static <T extends FDSObject> void saveDouble(
		PyroMod mediator,
		Collection<? extends T> deepObjs,
		Field<Double, T> saver,
		guiDoubleField field) {
		// An empty field means mixed or untouched, so no object is written.
		if (field.isEmpty()) {
			return;
		}

		mediator.pauseUpdates();
		for (T obj : deepObjs) {
			saver.setValue(obj, (Double) field.getValue());
		}
		mediator.resumeUpdates();
	}

	/**
	 * Accessor pair through which the double helpers read a value from an object and write it
	 * back.
	 */
	public static interface Field<DataType, ObjType extends FDSObject> {

		public DataType getValue(ObjType obj);

		public void setValue(ObjType obj, DataType value);
	}
}
