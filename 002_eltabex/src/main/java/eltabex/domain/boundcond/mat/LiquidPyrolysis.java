/*
 * Models a liquid's pyrolysis: an optional heat of combustion, an initial vapor flux and exactly
 * one LiquidReaction. getReactions wraps that reaction in a one-element list, so it has the same
 * shape as a solid's reaction collection. readResolve fills in a default when a deserialized vapor
 * flux is null.
 */
package eltabex.domain.boundcond.mat;

import java.io.ObjectStreamException;
import java.util.Arrays;
import java.util.Collection;

import eltabex.domain.dependencies.DepSnapshot;
import eltabex.unitsystem.SIUS;
import eltabex.unitsystem.UnitSystem;

import melvotra.units.UnitDouble;
import melvotra.util.theUtil;

public class LiquidPyrolysis implements IPyrolysis
{
	static final long               serialVersionUID = 1L;
	// ---------------------------------------------------------------------- Fields
	public final UnitDouble        d_heatOfCombust;
	public final UnitDouble        d_iniVaporFlux;
	public final LiquidReaction     d_reaction;
	// ---------------------------------------------------------- Construction
	public LiquidPyrolysis()
	{
		// The heat of combustion starts as null; the vapor flux defaults to 0.0005 in the unit
		// system's vapor-flux unit.
		this(null, SIUS.newud(0.0005, UnitSystem.VAPOR_FLUX), new LiquidReaction());
	}
	public LiquidPyrolysis(UnitDouble hoc, UnitDouble liniVap, LiquidReaction reac)
	{
		d_heatOfCombust = hoc;
		d_iniVaporFlux = liniVap;
		d_reaction = reac;
	}
	// --------------------------------------------------------- Impl Interface
	public Collection<LiquidReaction> getReactions()
	{ return Arrays.asList(d_reaction); }
	// --------------------------------------------------------- Impl Methods
	@Override
	public boolean equals(Object o)
	{
		// The heat of combustion can be null, as the default constructor shows, so it goes through
		// theUtil.equal; the other two fields are called directly and must be non-null.
		if (o instanceof LiquidPyrolysis &&
				theUtil.equal(d_heatOfCombust, ((LiquidPyrolysis)o).d_heatOfCombust) &&
				d_iniVaporFlux.equals(((LiquidPyrolysis)o).d_iniVaporFlux) &&
				d_reaction.equals(((LiquidPyrolysis)o).d_reaction))
		{ return true; }
		else return false;
	}
	private Object readResolve() throws ObjectStreamException
	{
		// The fields are final, so a replacement object is built instead of assigning the missing
		// flux.
		final UnitDouble iniVapFlux = (d_iniVaporFlux == null) ? SIUS.newud(0.0005, UnitSystem.VAPOR_FLUX) : d_iniVaporFlux;
		return new LiquidPyrolysis(d_heatOfCombust, iniVapFlux, d_reaction);
	}
	public boolean takeDepSnapshot(DepSnapshot deps)
	{
		// Registers the single reaction as this object's dependency and returns whatever deps.add
		// reports.
		return deps.add(this, d_reaction);
	}
}
