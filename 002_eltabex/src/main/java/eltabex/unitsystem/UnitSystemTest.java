/*
 * Checks that the SIUS and EnglishUS singletons give a unit for every public field of UnitSystem
 * and that the two systems agree. Each field is read reflectively with get(null) and used as an
 * Integer unit id. The id is looked up in both systems, which must give compatible units whose
 * values match once converted to the system unit.
 */
package eltabex.unitsystem;

import java.lang.reflect.Field;

import junit.framework.TestCase;

import org.jscience.physics.units.Unit;

public class UnitSystemTest extends TestCase {
	
	/**
	 * Tests to make sure each unit system completely defines the UnitSystem interface
	 */
	public void testSIComplete() {
		testUnitSystemComplete(SIUS.getInstance());
	}
	
	public void testEnglishComplete() {
		testUnitSystemComplete(EnglishUS.getInstance());
	}
	
	private void testUnitSystemComplete(UnitSystem us) {
		try {
			for (Field field : UnitSystem.class.getFields()) {
				// get(null) reads the field without an instance, which works only for static
				// fields; a field holding a non-Integer value makes the cast throw.
				Integer unitId = (Integer)field.get(null);
				if (unitId != null) {
					Unit u = us.getUnit(unitId);
					assertNotNull("Each UnitSystem must contain a unit for " + unitId + ".", u);
				}
			}
		} catch (IllegalAccessException iae) {
			fail();
		}
	}
	
	/**
	 * Tests to make sure there is a 1-1 mapping between the SI and English
	 * unit systems.
	 */
	public void testCompatibility() {
		
		EnglishUS eus = EnglishUS.getInstance();
		SIUS sius = SIUS.getInstance();
		
		try {
			for (Field field : UnitSystem.class.getFields()) {
				Integer unitId = (Integer)field.get(null);

				if (unitId == null) continue;
				Unit eu = eus.getUnit(unitId);
				Unit siu = sius.getUnit(unitId);

				// Compatibility is asserted first because getConverterTo needs compatible units.
				assertTrue(String.format("Unit Error (%s): %s is not compatible with %s.", field.getName(), eu, siu), eu.isCompatible(siu));

				// quick check for unit values
				double sival = 3.0;
				// A fixed SI value of 3.0 goes into the English unit, then each side is mapped to
				// its own system unit. If the two units measure the same quantity, both paths land
				// on the same system value.
				double eval = siu.getConverterTo(eu).convert(sival);

				double sysSIVal = eu.getConverterTo(eu.getSystemUnit()).convert(eval);
				double sysEVal = siu.getConverterTo(siu.getSystemUnit()).convert(sival);

				// Uses an absolute tolerance of 1E-9 rather than a relative one.
				assertTrue(Math.abs(sysSIVal - sysEVal) < 1E-9);
			}
		} catch (IllegalAccessException iae) {
			fail();
		}
	}
}
