package merlin.data.stat;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.Random;

import org.jscience.physics.units.SI;
import org.jscience.physics.units.Unit;
import org.junit.Test;

import melvotra.units.UnitDouble;

public class CurveUtilTest
{
	/**
	 * Switching a profile's speed curve keeps its centre and range: a uniform 1..3 m/s becomes a
	 * normal curve of mean 2 and deviation 0.5 within 1..3, and back a constant 2 m/s.
	 */
	@Test
	public void conversionsKeepCentreAndRange()
	{
		UniformCurve uniform = new UniformCurve(new UnitDouble(1, SI.METER.divide(SI.SECOND)),
			new UnitDouble(3, SI.METER.divide(SI.SECOND)));
		StdNormCurve normal = CurveUtil.toStdNormCurve(uniform);
		assertEquals(2.0, normal.getAvg().getValueNoUnit(), 1e-12);
		assertEquals(0.5, normal.getStdDev().getValueNoUnit(), 1e-12);
		assertEquals(1.0, normal.getMin().getValueNoUnit(), 1e-12);
		assertEquals(3.0, normal.getMax().getValueNoUnit(), 1e-12);
		assertEquals(2.0, CurveUtil.toConstantCurve(normal).getValue(new Random()).getValueNoUnit(), 1e-12);
		assertEquals(uniform, CurveUtil.toUniformCurve(normal));
	}

	/** A uniform 1..3 m/s speed draws a value in m/s within that range. */
	@Test
	public void uniformDrawKeepsUnitAndRange()
	{
		Unit mps = SI.METER.divide(SI.SECOND);
		UnitDouble v = new UniformCurve(new UnitDouble(1, mps), new UnitDouble(3, mps)).getValue(new Random(1));
		assertEquals(mps, v.getUnit());
		assertTrue(v.getValueNoUnit() >= 1 && v.getValueNoUnit() < 3);
	}
}
