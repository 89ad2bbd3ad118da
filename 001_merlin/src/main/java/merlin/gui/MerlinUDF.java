package merlin.gui;

import java.text.ParseException;

import org.jscience.physics.units.Unit;

import merlin.MerlinApp;
import merlin.unitsystem.UnitSystem;

import melvotra.gui.guiUnitDoubleField;
import melvotra.units.UnitDouble;
import melvotra.util.DoubleVR;
import melvotra.util.Global;
import melvotra.util.ValueRange;

/**
 * A unit-double field that shows and reads its value in the unit of the model's current unit
 * system. Without a unit given, the unit of the first value set is used.
 */
public class MerlinUDF extends guiUnitDoubleField
{
	private Unit d_unit;

	/**
	 * @param columns the width of the field in columns
	 */
	public MerlinUDF(int columns)
	{
		super((Unit) null);
		setColumns(columns);
	}

	public MerlinUDF(Unit unit)
	{
		super(unit);
		d_unit = unit;
	}

	public MerlinUDF(double value, Unit unit)
	{
		this(unit);
		setValue(new UnitDouble(value, unit));
	}

	/**
	 * The range is taken in the given unit.
	 */
	public MerlinUDF(double value, DoubleVR range, Unit unit)
	{
		this(value, unit);
		setRange(range);
	}

	public MerlinUDF(Unit unit, ValueRange range)
	{
		this(unit);
		setRange(range);
	}

	private static Unit displayUnit(Unit unit)
	{
		MerlinApp app = MerlinApp.getApp();
		if (unit == null || app == null || app.getUnitSystem() == null)
			return unit;
		int type = UnitSystem.getType(unit);
		Unit du = type < 0 ? null : app.getUnitSystem().getUnit(type);
		return du != null ? du : unit;
	}

	@Override
	protected UnitDouble parse(String text) throws ParseException
	{
		Unit unit = displayUnit(d_unit);
		UnitDouble v = Global.parseUnitDouble(text, unit);
		return v == null || unit == null ? v : v.convert(unit);
	}

	@Override
	protected String format(UnitDouble value)
	{
		if (d_unit == null)
			d_unit = value.getUnit();
		return Global.format(value.convert(displayUnit(value.getUnit())));
	}
}
