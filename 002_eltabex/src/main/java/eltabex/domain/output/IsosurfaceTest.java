/*
 * Tests Isosurface by building two fixtures in setUp, one with density contours and one with
 * temperature contours of 1.0 and 2.0, and checking what they return and how they compare. The
 * extra vectors hold the same numbers reversed or in the other unit, so testEquals can show that
 * element order, unit and measurement each break equality. Both tests rely on setUp running before
 * each one.
 */
package eltabex.domain.output;

import java.util.List;
import java.util.Vector;

import junit.framework.TestCase;

import org.jscience.physics.units.Unit;

import eltabex.EltaBex;
import eltabex.domain.measure.Measurement;
import eltabex.domain.measure.Measurements;
import eltabex.unitsystem.SIUS;

import melvotra.units.UnitDouble;

/**
 * Test class for Isosurface.
 *
 */
public class IsosurfaceTest extends TestCase {
	
	private Isosurface d_isofRec1;
	private Isosurface  d_isofRec2;
	
	private Vector d_v1;
	private Vector d_v2;
    private Vector d_v3a;
    private Vector d_v3b;
    private Vector d_v4a;
    private Vector d_v4b;
	
	private Unit d_densityUnit;
	private Unit d_tempUnit;
	private Unit d_timeUnit;
	
	static {
	    // Runs once when the class is loaded, before any setUp call reads units from SIUS.
	    new EltaBex();
	    EltaBex.loadLibraries();
	}
	
    
	/**
	 * Constructor
	 * 
	 * @param name
	 */
	public IsosurfaceTest(String name) {
		super(name);
	}
    
	@Override
	protected void setUp() throws Exception {
		super.setUp();
		
        // Every vector below is built from these three units, so a mismatch in a test comes only
        // from the unit chosen, never from a differently obtained unit object.
        d_densityUnit = SIUS.getInstance().getDensityUnit();
        d_tempUnit = SIUS.getInstance().getTempUnit();
        d_timeUnit = SIUS.getInstance().getTimeUnit();
		
		//IsosurfaceRec 1 will consist of density values
		//
		double d1 = 1.0;
		double d2 = 2.0;
		d_v1 = new Vector();
		d_v1.add(new UnitDouble(d1, d_densityUnit));
		d_v1.add(new UnitDouble(d2, d_densityUnit));
		// Fixture 1 is DENSITY with [1.0, 2.0] in the density unit.
		d_isofRec1 = new Isosurface(Measurements.DENSITY, d_v1);
		
		//IsosurfaceRec 2 will consist of temperatures values
		//
		d_v2 = new Vector();
		d_v2.add(new UnitDouble(d1, d_tempUnit));
		d_v2.add(new UnitDouble(d2, d_tempUnit));
		d_isofRec2 = new Isosurface(Measurements.TEMPERATURE, d_v2);
		
		//Create vectors with same values as above but in reverse order,
		//and vectors with the same values in the other unit:
		//
		d_v3a = new Vector();
		// d_v3a is fixture 1's values reversed, [2.0, 1.0]; d_v3b keeps the order [1.0, 2.0] but
		// switches to the temperature unit.
		d_v3a.add(new UnitDouble(d2, d_densityUnit));
		d_v3a.add(new UnitDouble(d1, d_densityUnit));
		d_v3b = new Vector();
        d_v3b.add(new UnitDouble(d1, d_tempUnit));
        d_v3b.add(new UnitDouble(d2, d_tempUnit));
		
		// d_v4a and d_v4b do the same for fixture 2: reversed temperatures, then the same order in
		// the density unit.
		d_v4a = new Vector();
		d_v4a.add(new UnitDouble(d2, d_tempUnit));
		d_v4a.add(new UnitDouble(d1, d_tempUnit));	
		d_v4b = new Vector();
		d_v4b.add(new UnitDouble(d1, d_densityUnit));
		d_v4b.add(new UnitDouble(d2, d_densityUnit));
	}
	
	public void testGetValuesAndQuantity() {
		List<UnitDouble> values;
		Measurement quantity;
		
		//check values for IsosurfaceRec1 (density)
		values = d_isofRec1.getContours();
		// The contours are expected to equal the exact vector passed to the constructor, order
		// included.
		assertEquals(d_v1, values);
	
		//check values for IsosurfaceRec2 (temperature)
		values = d_isofRec2.getContours();
		assertEquals(d_v2, values);
		
		//quantity tests
		//
		quantity = d_isofRec1.getMeasurement();
		assertEquals(quantity, Measurements.DENSITY);
		
		
		assertEquals(d_isofRec1.getContours().size(), 2);
		assertEquals(d_isofRec2.getContours().size(), 2);
	}
	
	public void testEquals() {
		
		Isosurface ir;
		
		//case of unequal value vectors
		//
		ir = new Isosurface(Measurements.DENSITY, d_v3a);
		// Same measurement, same numbers, reversed order: expected unequal, so order matters to
		// equality.
		assertFalse(ir.equals(d_isofRec1));
		
		ir = new Isosurface(Measurements.TEMPERATURE, d_v4a);
		assertFalse(ir.equals(d_isofRec2));
		//
		ir = new Isosurface(Measurements.DENSITY, d_v3b);
		// Numbers and order match fixture 1, but the unit is temperature, so equality must also
		// compare units.
		assertFalse(ir.equals(d_isofRec1));
		
		ir = new Isosurface(Measurements.TEMPERATURE, d_v4b);
		assertFalse(ir.equals(d_isofRec2));
		
		//case of quantity mismatch
		//
		ir = new Isosurface(Measurements.TEMPERATURE, d_v1);
		// The vector is identical, so only the measurement differs here.
		assertFalse(ir.equals(d_isofRec1));
		
		ir = new Isosurface(Measurements.DENSITY, d_v2);
		assertFalse(ir.equals(d_isofRec2));
		
		//case of equality
		//
		ir = new Isosurface(Measurements.DENSITY, d_v1);
		// A separate instance built from the same inputs must be equal, so equality compares
		// content, not identity.
		assertTrue(ir.equals(d_isofRec1));
		
		ir = new Isosurface(Measurements.TEMPERATURE, d_v2);
		assertTrue(ir.equals(d_isofRec2));
	}
	
	
}
