package eltabex.domain.measure;

import eltabex.domain.IPyroObject;

/**
 * A quantity FDS can measure (an output quantity), either fixed or produced by a model object
 * such as a species, a material or a particle.
 */
public interface Measurement extends IPyroObject {
	/**
	 * @return the id of the quantity within its source, or -1 for a fixed quantity
	 */
	public int getID();

	public String getName();

	public String getDescription();

	/**
	 * @return the producing object, or null for a fixed quantity
	 */
	public IMsrProducer getSource();

	/**
	 * @return the quantity type (gas, solid, ...)
	 */
	public int getType();

	/**
	 * @return the UnitSystem id of the quantity's unit
	 */
	public int getUnitType();

	/**
	 * @return the bit set of the outputs (slice, boundary, device, ...) the quantity can go to
	 */
	public int getOutputTypes();

	public boolean isOneOf(int... quantityTypes);

	public boolean canOutputAll(int types);

	public boolean canOutputAny(int types);

	public boolean isSpecMassFraction();

	public Object clone();
}
