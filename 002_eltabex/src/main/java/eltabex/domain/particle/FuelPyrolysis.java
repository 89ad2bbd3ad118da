/*
 * Pyrolysis for fuel particles: it adds a heat of combustion to the melting and vaporisation data.
 * Evaporation is turned on and no vapour species is set. The heat of combustion takes part in
 * equals and hashCode.
 */
package eltabex.domain.particle;

import eltabex.unitsystem.SIUS;
import eltabex.unitsystem.UnitSystem;

import melvotra.units.UnitDouble;

public class FuelPyrolysis extends Pyrolysis
{
	static final long serialVersionUID = 1L;

	public final UnitDouble d_heatOfCombustion;

	/**
	 * Implicitly runs Pyrolysis() first, so it inherits that constructor's default temperatures
	 * and heat of vaporisation; the heat of combustion defaults to 500 in the unit system's
	 * heat-of-combustion unit.
	 */
	public FuelPyrolysis()
	{
		d_heatOfCombustion = SIUS.newud(500., UnitSystem.HEAT_OF_COMBUSTION);
	}

	public FuelPyrolysis(final UnitDouble meltingTemp, final UnitDouble vapTemp,
			final UnitDouble heatOfVap, final UnitDouble heatOfCombustion)
	{
		// Evaporation is forced on, so the base assertion requires vapTemp and heatOfVap to be
		// non-null; the vapour species is left null.
		super(meltingTemp, true, vapTemp, heatOfVap, null);
		this.d_heatOfCombustion = heatOfCombustion;
	}

	@Override
	public boolean equals(Object obj)
	{
		if(!(obj instanceof FuelPyrolysis) || !super.equals(obj))
			return false;
		if(!d_heatOfCombustion.equals(((FuelPyrolysis)obj).d_heatOfCombustion))
			return false;
		return true;
	}
	@Override
	public int hashCode()
	{
		return super.hashCode() + 268346148 + d_heatOfCombustion.hashCode();
	}
}
