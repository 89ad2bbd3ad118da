package melvotra.gui;

import java.awt.Component;

import javax.vecmath.Point3d;

import org.jscience.physics.units.Unit;

import melvotra.units.UnitDouble;
import melvotra.units.UnitDoubleVR;
import melvotra.util.ValueRange;

/**
 * Property editors for the common value types.
 */
public class PropEditors {

	/** An editor made of a name label followed by fields. */
	private static abstract class APropEditor implements IPropEditor {

		protected final Component[] d_comps;

		protected APropEditor(String name, Component... fields) {
			d_comps = new Component[fields.length + 1];
			d_comps[0] = new guiLabel(name);
			System.arraycopy(fields, 0, d_comps, 1, fields.length);
		}

		public int getNumComponents() {
			return d_comps.length;
		}

		public Component getEditorComponent(int i) {
			return d_comps[i];
		}

		public int getComponentWidth(int i) {
			return 1;
		}
	}

	public static class UnitDoublePropEditor extends APropEditor {

		private final guiUnitDoubleField d_field;

		public UnitDoublePropEditor(String name, guiUnitDoubleField field) {
			super(name, field);
			d_field = field;
			d_field.setColumns(8);
		}

		public Object getValue() {
			return d_field.getValue();
		}

		public void setValue(Object value) {
			d_field.setValue(value);
		}
	}

	public static class StringPropEditor extends APropEditor {

		private final guiTextField d_field;

		public StringPropEditor(String name) {
			this(name, new guiTextField());
		}

		private StringPropEditor(String name, guiTextField field) {
			super(name, field);
			d_field = field;
			d_field.setColumns(16);
		}

		public Object getValue() {
			return d_field.getValue();
		}

		public void setValue(Object value) {
			d_field.setValue(value);
		}
	}

	/** Edits a Point3d held in unit, with one field (of fieldClass) per coordinate. */
	public static class Point3dPropEditor extends APropEditor {

		private final Unit d_unit;
		private final guiUnitDoubleField[] d_fields;

		public Point3dPropEditor(String name, Unit unit, Class<? extends guiUnitDoubleField> fieldClass) {
			this(name, unit, newField(fieldClass, unit), newField(fieldClass, unit), newField(fieldClass, unit));
		}

		private Point3dPropEditor(String name, Unit unit, guiUnitDoubleField... fields) {
			super(name, fields);
			d_unit = unit;
			d_fields = fields;
			for (guiUnitDoubleField f : fields)
				f.setColumns(6);
		}

		/** A field of fieldClass made with its (Unit, range) constructor, unbounded. */
		private static guiUnitDoubleField newField(Class<? extends guiUnitDoubleField> fieldClass, Unit unit) {
			try {
				return fieldClass.getConstructor(Unit.class, ValueRange.class).newInstance(unit, UnitDoubleVR.UNBOUNDED);
			} catch (ReflectiveOperationException e) {
				throw new IllegalStateException(e);
			}
		}

		public Object getValue() {
			double[] v = new double[3];
			for (int i = 0; i < 3; i++) {
				UnitDouble ud = d_fields[i].getValue();
				if (ud == null)
					return null;
				v[i] = ud.getValue(d_unit);
			}
			return new Point3d(v);
		}

		public void setValue(Object value) {
			Point3d p = (Point3d) value;
			double[] v = { p.x, p.y, p.z };
			for (int i = 0; i < 3; i++)
				d_fields[i].setValue(new UnitDouble(v[i], d_unit));
		}
	}

	/** A check box named after the property, over the label and field columns. */
	public static class BoolPropEditor implements IPropEditor {

		private final guiCheckBox d_box;

		public BoolPropEditor(String name) {
			d_box = new guiCheckBox(name);
		}

		public int getNumComponents() {
			return 1;
		}

		public Component getEditorComponent(int i) {
			return d_box;
		}

		public int getComponentWidth(int i) {
			return 2;
		}

		public Object getValue() {
			return Boolean.valueOf(d_box.isSelected());
		}

		public void setValue(Object value) {
			d_box.setSelected(Boolean.TRUE.equals(value));
		}
	}
}
