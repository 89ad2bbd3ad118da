/*
 * Checks that a PlanarSlice keeps its plane, location, measurement and flow-vector flag, and that
 * equality depends on each of these four attributes. The fixture slice built in setUp is the
 * reference that every test compares against.
 */
package eltabex.domain.output;

import junit.framework.TestCase;

import org.jscience.physics.units.SI;

import eltabex.EltaBex;
import eltabex.domain.measure.Measurement;
import eltabex.domain.measure.Measurements;

import melvotra.units.UnitDouble;

public class SliceTest extends TestCase
{
	/**
	 * Fixture rebuilt before each test: a slice on plane X at 1 m showing DENSITY, with the flow
	 * vector included.
	 */
	private PlanarSlice d_slcfRec;

	static {
		// Creating a EltaBex when the class loads makes that construction happen once, before any
		// fixture or test runs.
		new EltaBex();
	}

	public SliceTest(final String name)
	{
		super(name);
	}

	/**
	 * Sets up the test fixture. Called before every test method.
	 */
	@Override
	protected void setUp() throws Exception
	{
		super.setUp();
		d_slcfRec = new PlanarSlice(PlanarSlice.X, new UnitDouble(1., SI.METER),
				Measurements.DENSITY, true);
	}

	/**
	 * Reads each attribute back and checks it against the value passed in setUp; the location is
	 * converted to metres, so 1.0 must come back exactly (tolerance 0.0).
	 */
	public void testGetAttributes()
	{
		int xyz = d_slcfRec.getPlane();
		assertSame(PlanarSlice.X, xyz);

		double value = d_slcfRec.getLocation().getValue(SI.METER);
		assertEquals(1.0, value, 0.0);

		Measurement quantity = d_slcfRec.getMeasurement();
		assertEquals(Measurements.DENSITY, quantity);

		boolean includeFlow = d_slcfRec.includeFlowVector();
		assertSame(true, includeFlow);
	}


	/**
	 * Builds slices that differ from the fixture in exactly one attribute (plane, location,
	 * measurement, flow flag) and expects each to be unequal; the final slice repeats every
	 * fixture argument and must be equal.
	 */
	public void testEquals()
	{
		PlanarSlice sr = new PlanarSlice(PlanarSlice.Y, new UnitDouble(1., SI.METER),
				Measurements.DENSITY, true);
		assertFalse(sr.equals(d_slcfRec));

		sr = new PlanarSlice(PlanarSlice.X, new UnitDouble(2., SI.METER),
				Measurements.DENSITY, true);
		assertFalse(sr.equals(d_slcfRec));

		sr = new PlanarSlice(PlanarSlice.X, new UnitDouble(1., SI.METER),
				Measurements.TEMPERATURE, true);
		assertFalse(sr.equals(d_slcfRec));

		sr = new PlanarSlice(PlanarSlice.X, new UnitDouble(1., SI.METER),
				Measurements.DENSITY, false);
		assertFalse(sr.equals(d_slcfRec));

		sr = new PlanarSlice(PlanarSlice.X, new UnitDouble(1., SI.METER),
				Measurements.DENSITY, true);
		assertTrue(sr.equals(d_slcfRec));
	}
}
