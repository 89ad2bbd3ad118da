package melvotra.units;

import org.jscience.physics.units.Unit;

import melvotra.util.AValueRange;
import melvotra.util.DoubleVR;
import melvotra.util.Global;

/**
 * A range of quantities; values in any compatible unit are compared with its bounds.
 */
@SuppressWarnings("rawtypes")
public class UnitDoubleVR extends AValueRange<UnitDouble> {
	private static final long serialVersionUID = 1L;

	public static final UnitDoubleVR UNBOUNDED = new UnitDoubleVR(null, null, true, true);

	private UnitDoubleVR(UnitDouble min, UnitDouble max, boolean minInclusive, boolean maxInclusive) {
		super(min, max, minInclusive, maxInclusive);
	}

	public static UnitDoubleVR above(UnitDouble min, boolean inclusive) {
		return new UnitDoubleVR(min, null, inclusive, true);
	}

	public static UnitDoubleVR above(double min, Unit unit, boolean inclusive) {
		return above(new UnitDouble(min, unit), inclusive);
	}

	public static UnitDoubleVR between(UnitDouble min, UnitDouble max, boolean minInclusive, boolean maxInclusive) {
		return new UnitDoubleVR(min, max, minInclusive, maxInclusive);
	}

	/** The range of vr, whose bounds are taken in unit. */
	public static UnitDoubleVR from(DoubleVR vr, Unit unit) {
		Double min = vr.getMinValue(), max = vr.getMaxValue();
		return new UnitDoubleVR(min == null ? null : new UnitDouble(min, unit), max == null ? null
				: new UnitDouble(max, unit), vr.isMinInclusive(), vr.isMaxInclusive());
	}

	/** This range in plain numbers of unit. */
	public DoubleVR getDoubleRange(Unit unit) {
		Double min = d_min == null ? null : d_min.getValue(unit);
		Double max = d_max == null ? null : d_max.getValue(unit);
		if (min == null && max == null)
			return DoubleVR.UNBOUNDED;
		if (max == null)
			return DoubleVR.above(min, d_minInclusive);
		if (min == null)
			return DoubleVR.below(max, d_maxInclusive);
		return DoubleVR.between(min, max, d_minInclusive, d_maxInclusive);
	}

	@Override
	protected String format(UnitDouble value) {
		return Global.format(value);
	}
}
