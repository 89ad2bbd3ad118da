package melvotra.gui;

import java.text.ParseException;

import org.jscience.physics.units.Unit;

import melvotra.units.UnitDouble;
import melvotra.util.DoubleVR;
import melvotra.util.Global;
import melvotra.util.ValueRange;

/**
 * A field holding a UnitDouble. The value shows in the display unit, with its symbol; a number
 * typed with another compatible unit ("3 ft") is read in that unit, one typed without a unit in
 * the display unit. getValue returns it in the display unit. A DoubleVR range is taken in the
 * display unit.
 */
public class guiUnitDoubleField extends guiValueField<UnitDouble> {

	private Unit d_unit;

	/** A field showing 0 in the display unit. */
	public guiUnitDoubleField(Unit displayUnit) {
		super();
		d_unit = displayUnit;
		setValue(new UnitDouble(0, displayUnit));
		setModified(false);
	}

	public guiUnitDoubleField(UnitDouble value) {
		this(value.getUnit());
		setValue(value);
		setModified(false);
	}

	public guiUnitDoubleField(double value, Unit displayUnit) {
		this(displayUnit);
		setValue(new UnitDouble(value, displayUnit));
		setModified(false);
	}

	public guiUnitDoubleField(Unit displayUnit, ValueRange range) {
		this(displayUnit);
		setRange(range);
	}

	public guiUnitDoubleField(UnitDouble value, ValueRange range) {
		this(value);
		setRange(range);
	}

	public guiUnitDoubleField(double value, DoubleVR range, Unit displayUnit) {
		this(value, displayUnit);
		setRange(range);
	}

	public Unit getDisplayUnit() {
		return d_unit;
	}

	public void setValueRange(DoubleVR range) {
		setRange(range);
	}

	@SuppressWarnings("unchecked")
	protected boolean inRange(ValueRange range, UnitDouble value) {
		if (range instanceof DoubleVR)
			return range.checkValue(Double.valueOf(value.getValue(d_unit)));
		return range.checkValue(value);
	}

	protected String describeRange(ValueRange range) {
		if (range instanceof DoubleVR)
			return range.describeRange() + " " + d_unit;
		return range.describeRange();
	}

	/** Reads a number followed by no unit, the display unit as shown, or another unit. */
	protected UnitDouble parse(String text) throws ParseException {
		String shown = d_unit.toString();
		if (shown.length() > 0 && text.endsWith(shown)) {
			try {
				return new UnitDouble(Global.parseDouble(text.substring(0, text.length() - shown.length()).trim()), d_unit);
			} catch (ParseException e) {
				// not the display unit after all ("mm" against "m"): read it as another unit
			}
		}
		return Global.parseUnitDouble(text, d_unit).convert(d_unit);
	}

	protected String format(UnitDouble value) {
		return Global.format(value.convert(d_unit));
	}

	public UnitDouble getValue() {
		return (UnitDouble) super.getValue();
	}
}
