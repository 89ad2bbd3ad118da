package merlin.data.stat;

import melvotra.units.UnitDouble;

/**
 * Converts a curve to another kind, keeping its centre and spread as far as the kind allows.
 */
public class CurveUtil
{
	/** A constant at the curve's centre. */
	public static ConstantCurve toConstantCurve(ICurve c)
	{
		if (c instanceof ConstantCurve)
			return (ConstantCurve) c;
		if (c instanceof StdNormCurve)
			return new ConstantCurve(((StdNormCurve) c).getAvg());
		UniformCurve u = (UniformCurve) c;
		return new ConstantCurve(mid(u.getMin(), u.getMax()));
	}

	/** A uniform curve over the curve's range; a constant gives a range of one value. */
	public static UniformCurve toUniformCurve(ICurve c)
	{
		if (c instanceof UniformCurve)
			return (UniformCurve) c;
		if (c instanceof StdNormCurve)
			return new UniformCurve(((StdNormCurve) c).getMin(), c.getMax());
		return new UniformCurve(c.getMax(), c.getMax());
	}

	/**
	 * A normal curve: a uniform range [a, b] gives mean (a+b)/2 and standard deviation (b-a)/4
	 * within [a, b]; a constant c gives mean c, deviation c/10 (1 when c is 0) and the range of
	 * two deviations either side, not below 0.
	 */
	public static StdNormCurve toStdNormCurve(ICurve c)
	{
		if (c instanceof StdNormCurve)
			return (StdNormCurve) c;
		if (c instanceof UniformCurve)
		{
			UnitDouble min = ((UniformCurve) c).getMin();
			UnitDouble max = c.getMax().convert(min.getUnit());
			double dev = (max.getValueNoUnit() - min.getValueNoUnit()) / 4;
			if (dev > 0)
				return new StdNormCurve(min, max, mid(min, max), new UnitDouble(dev, min.getUnit()));
		}
		UnitDouble mean = c.getMax();
		double m = mean.getValueNoUnit();
		double dev = m != 0 ? Math.abs(m) / 10 : 1;
		return new StdNormCurve(new UnitDouble(Math.max(0, m - 2 * dev), mean.getUnit()),
			new UnitDouble(m + 2 * dev, mean.getUnit()), mean, new UnitDouble(dev, mean.getUnit()));
	}

	private static UnitDouble mid(UnitDouble a, UnitDouble b)
	{
		return new UnitDouble((a.getValueNoUnit() + b.getValue(a.getUnit())) / 2, a.getUnit());
	}
}
