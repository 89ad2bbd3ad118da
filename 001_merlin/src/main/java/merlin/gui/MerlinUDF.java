package merlin.gui;

import java.text.ParseException;

import org.jscience.physics.units.Unit;

import merlin.MerlinApp;
import merlin.unitsystem.SIUS;
import merlin.unitsystem.UnitSystem;

import melvotra.gui.guiUnitDoubleField;
import melvotra.units.UnitDouble;
import melvotra.util.DoubleVR;
import melvotra.util.Global;
import melvotra.util.ValueRange;

/**
 * A unit-double field that shows and reads its value in the model's current unit system. The
 * kind of quantity is given as a {@link UnitSystem} type (LENGTH, TIME, ...) or as a unit of that
 * kind; a DoubleVR range is taken in SI (or the given unit).
 */
public class MerlinUDF extends guiUnitDoubleField
{
	/** The unit type; null while the base class constructs, which shows the value in its own unit. */
	private Integer d_type;

	/** @param type a {@link UnitSystem} unit type */
	public MerlinUDF(int type)
	{
		this(0, SIUS.unit(type));
		d_type = type;
		setValue(new UnitDouble(0, SIUS.unit(type)));
	}

	public MerlinUDF(double value, DoubleVR range, int type)
	{
		this(type);
		setRange(range);
		setValue(new UnitDouble(value, SIUS.unit(type)));
	}

	public MerlinUDF(Unit unit, ValueRange range)
	{
		this(0, unit);
		setRange(range);
	}

	public MerlinUDF(double value, Unit unit)
	{
		super(unit);
		d_type = UnitSystem.getType(unit);
		setValue(new UnitDouble(value, unit));
	}

	public MerlinUDF(double value, DoubleVR range, Unit unit)
	{
		this(value, unit);
		setRange(range);
	}

	/** The unit of the model's unit system for this field's quantity. */
	private Unit displayUnit()
	{
		MerlinApp app = MerlinApp.getApp();
		Unit unit = d_type < 0 || app == null || app.getUnitSystem() == null ? null : app.getUnitSystem().getUnit(d_type);
		return unit != null ? unit : getDisplayUnit();
	}

	@Override
	protected UnitDouble parse(String text) throws ParseException
	{
		UnitDouble v = Global.parseUnitDouble(text, displayUnit());
		return v == null ? null : v.convert(displayUnit());
	}

	@Override
	protected String format(UnitDouble value)
	{
		return Global.format(d_type == null ? value : value.convert(displayUnit()));
	}
}
