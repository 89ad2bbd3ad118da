package eltabex.domain.signals;

import org.jscience.physics.units.Unit;

import eltabex.unitsystem.UnitSystem;

/**
 * An in pin that takes real values; its input unit follows the connected out pins.
 */
public interface IDoubleInPin extends IInPin {
	/**
	 * Sets the input unit from the first connection, looked up in <code>us</code>.
	 */
	public void changeInputUnits(UnitSystem us);

	/**
	 * Makes <code>newUnit</code> the unit of the input.
	 */
	public void updateInputUnit(Unit newUnit);
}
