package eltabex.domain.signals;

/**
 * An out pin that gives a real value; its unit type is a UnitSystem id.
 */
public interface IDoubleOutPin extends IOutPin {
	public int getUnitType();
}
