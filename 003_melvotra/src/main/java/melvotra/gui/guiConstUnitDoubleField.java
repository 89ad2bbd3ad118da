package melvotra.gui;

import java.text.ParseException;

import org.jscience.physics.units.Unit;

import melvotra.units.UnitDouble;
import melvotra.util.DoubleVR;
import melvotra.util.Global;
import melvotra.util.ValueRange;

/**
 * A field holding a UnitDouble in one fixed unit: the number alone is shown and typed (the unit
 * is usually labelled beside it). A DoubleVR range is taken in that unit.
 */
public class guiConstUnitDoubleField extends guiValueField<UnitDouble> {

	private Unit d_unit;

	public guiConstUnitDoubleField(Unit unit) {
		super();
		d_unit = unit;
	}

	public guiConstUnitDoubleField(Unit unit, ValueRange range) {
		this(unit);
		setRange(range);
	}

	public guiConstUnitDoubleField(Unit unit, UnitDouble value) {
		this(unit);
		setValue(value);
		setModified(false);
	}

	public guiConstUnitDoubleField(Unit unit, double value, ValueRange range) {
		this(unit);
		setValue(new UnitDouble(value, unit));
		setModified(false);
		setRange(range);
	}

	public guiConstUnitDoubleField(Unit unit, UnitDouble value, ValueRange range) {
		this(unit, value);
		setRange(range);
	}

	public Unit getUnit() {
		return d_unit;
	}

	/** Changes the unit; a valid value is shown converted to it. */
	public void setUnit(Unit unit) {
		Object value = getValue();
		d_unit = unit;
		if (value instanceof UnitDouble)
			setValue(value);
	}

	@SuppressWarnings("unchecked")
	protected boolean inRange(ValueRange range, UnitDouble value) {
		if (range instanceof DoubleVR)
			return range.checkValue(Double.valueOf(value.getValue(d_unit)));
		return range.checkValue(value);
	}

	protected UnitDouble parse(String text) throws ParseException {
		return new UnitDouble(Global.parseDouble(text), d_unit);
	}

	protected String format(UnitDouble value) {
		return Global.format(value.getValue(d_unit));
	}
}
