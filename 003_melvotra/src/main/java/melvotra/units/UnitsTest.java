package melvotra.units;

import java.text.ParseException;

import junit.framework.TestCase;

import org.jscience.physics.units.NonSI;
import org.jscience.physics.units.SI;

import melvotra.util.Global;

/**
 * The unit rules the editors rest on: conversion, arithmetic in the receiver's unit, comparison
 * across units, parsing and formatting.
 */
public class UnitsTest extends TestCase {
	public void testConversion() {
		UnitDouble ud = new UnitDouble(10, NonSI.FOOT);
		assertEquals(3.048, ud.getValue(SI.METER), 1e-9);
		assertEquals(120, ud.convert(NonSI.INCH).getValueNoUnit(), 1e-9);
		assertEquals(0.3048, UnitDouble.convert(1, NonSI.FOOT, SI.METER), 1e-12);
		UnitDouble sum = ud.add(new UnitDouble(0.3048, SI.METER));
		assertEquals(NonSI.FOOT, sum.getUnit());
		assertEquals(11, sum.getValueNoUnit(), 1e-9);
	}

	public void testComparison() {
		UnitDouble foot = new UnitDouble(1, NonSI.FOOT);
		UnitDouble inches = new UnitDouble(12, NonSI.INCH);
		assertEquals(0, foot.compareTo(inches));
		assertTrue(foot.compareTo(new UnitDouble(1, SI.METER)) < 0);
		assertFalse(foot.equals(inches));
		assertTrue(foot.epsilonEquals(inches, 1e-9));
	}

	public void testParseAndFormat() throws ParseException {
		assertEquals(new UnitDouble(3, NonSI.FOOT), Global.parseUnitDouble("3 ft", SI.METER));
		assertEquals(new UnitDouble(2.5, SI.METER), Global.parseUnitDouble("2.5", SI.METER));
		assertEquals("2.5 m", new UnitDouble(2.5, SI.METER).toString());
		try {
			Global.parseUnitDouble("3 s", SI.METER);
			fail("an incompatible unit must be refused");
		} catch (ParseException e) {
			// expected
		}
	}

	public void testRangeAcrossUnits() {
		UnitDoubleVR vr = UnitDoubleVR.above(0, SI.METER, false);
		assertTrue(vr.checkValue(new UnitDouble(1, NonSI.INCH)));
		assertFalse(vr.checkValue(new UnitDouble(0, NonSI.FOOT)));
		assertEquals(0.0, vr.getDoubleRange(NonSI.FOOT).getMinValue(), 0);
	}
}
