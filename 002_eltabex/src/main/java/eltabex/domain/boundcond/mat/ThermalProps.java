/*
 * Holds a material's thermal properties in final fields: conductivity and specific heat as
 * heat-based values, plus density, absorption coefficient and emissivity. equals requires all five
 * to match.
 */
package eltabex.domain.boundcond.mat;

import java.io.Serializable;

import eltabex.domain.IHeatBasedValue;
import eltabex.unitsystem.SIUS;
import eltabex.unitsystem.UnitSystem;

import melvotra.units.UnitDouble;

/**
 * Thermal Properties of a material.
 */
public class ThermalProps implements Serializable
{
	static final long       serialVersionUID = 1L;
	// ----------------------------------------------- Fields
	public final IHeatBasedValue d_conductivity;
	public final IHeatBasedValue d_specificHeat;
	public final UnitDouble d_density;
	public final UnitDouble d_absorptionCoeff;
	public final double d_emissivity;
	// ----------------------------------------------- Construction
	public ThermalProps()
	{
		// Defaults: constant conductivity 0.1, density 500, constant specific heat 1, emissivity
		// 0.9 and absorption coefficient 50000, each in the unit system's unit for that quantity.
		this(new IHeatBasedValue.Constant(SIUS.newud(0.1, UnitSystem.CONDUCTIVITY)), SIUS.newud(500., UnitSystem.DENSITY), new IHeatBasedValue.Constant(SIUS.newud(1., UnitSystem.SPECIFIC_HEAT)), 0.9, SIUS.newud(50000., UnitSystem.ABSORPTION_COEFFICIENT));
	}
	/** Ctor. */
	public ThermalProps(IHeatBasedValue kThermFun,
			   	      	UnitDouble rho,
			   	      	IHeatBasedValue cFun,
			   	      	double epsilon,
			   	      	UnitDouble kappa
	)
	{
		// The parameters come in the order conductivity, density, specific heat, emissivity,
		// absorption coefficient, which differs from the field order. Swapping two arguments of
		// the same type still compiles.
		d_conductivity = kThermFun;
		d_specificHeat = cFun;
		d_density = rho;
		d_emissivity = epsilon;
		d_absorptionCoeff = kappa;
	}
	// ----------------------------------------------- Impl methods
	@Override
	public boolean equals(Object o)
	{
		if (!(o instanceof ThermalProps)) return false;
		ThermalProps tp = (ThermalProps)o;
		// Emissivity compares with ==; the other four fields are called directly and must be
		// non-null.
		if (d_emissivity == tp.d_emissivity &&
				d_density.equals(tp.d_density) &&
				d_absorptionCoeff.equals(tp.d_absorptionCoeff) &&
				d_conductivity.equals(tp.d_conductivity) &&
				d_specificHeat.equals(tp.d_specificHeat))
		{
			return true;
		}
		else return false;
	}

}
