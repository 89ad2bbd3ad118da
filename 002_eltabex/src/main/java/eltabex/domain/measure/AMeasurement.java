/*
 * Answers measurement queries from a capabilities record: its name, quantity type, unit type and
 * output-type bit flags. The record is transient, so it is not serialized; subclasses supply
 * retrieveCaps and can install a record through setCaps. By default a measurement has ID -1 and no
 * source.
 */
package eltabex.domain.measure;

import eltabex.Intl;
import eltabex.domain.APyroObject;
import eltabex.unitsystem.UnitSystem;

public abstract class AMeasurement extends APyroObject implements Measurement {
	static final long serialVersionUID = 1L;
	
	
/** Fields **/
	
	private transient MsrCaps d_caps;
	
	
/** Constructors **/
	
	public AMeasurement(MsrCaps caps) {
		d_caps = caps;
	}
	
	
/** Getters **/
	
	protected abstract MsrCaps retrieveCaps();
	
	protected MsrCaps getCaps() {
		return d_caps;
	}
	
	protected void setCaps(MsrCaps caps) {
		d_caps = caps;
		// The non-null check runs only when assertions are enabled.
		assert d_caps != null : "The capabilities could not be retrieved.  Even deprecated measurements " +
				"need to be able to retrieve their caps at the time of deprecation.";
	}
	

/** Measurement implementation **/
	
	public String getName() {
		// getName reads through the overridable getCaps, while the other getters read the field
		// directly.
		return getCaps().name;
	}
	
	public boolean isMixFracOnly() {
		return d_caps.mixFracOnly;
	}
	
	public boolean isSpecMassFraction() {
		if (d_caps.unitType==UnitSystem.MASS_FRACTION)  return true;
		return false;
	}
	
	public int getID() {
		return -1;
	}
	
	public IMsrProducer getSource() {
		return null;
	}
	
	public int getType() {
		return d_caps.quantityType;
	}
	
	public int getUnitType() {
		return d_caps.unitType;
	}
	
	public int getOutputTypes() {
		return d_caps.outputTypes;
	}
	
	public boolean isOneOf(int... quantityTypes) {
		// Called with no arguments, this returns false.
		for (int q : quantityTypes) if (d_caps.quantityType==q)  return true;
		return false;
	}

	public boolean canOutputAll(int types) {
		// With outputTypes 0b0110, asking for 0b0010 gives true and asking for 0b0011 gives false.
		// Asking for 0 always gives true here, but false in canOutputAny.
		if ((d_caps.outputTypes & types) == types)  return true;
		return false;
	}
	
	public boolean canOutputAny(int types) {
		if ((d_caps.outputTypes & types) != 0)  return true;
		return false;
	}
	
	public String getDescription() {
		// Mixture-fraction-only measurements get a localized suffix after the name.
		return !isMixFracOnly() ? getName() : getName() + Intl.__(" (Mixture Fraction)");
	}
	
	public String toString() {
		return getDescription();
	}

}
