/*
 * A liquid's reaction: the byproducts inherited from Reaction plus a Rate that holds only a
 * boiling temperature, 100 °C by default. Two liquid reactions are equal only when both the
 * byproducts and the boiling temperature match.
 */
package eltabex.domain.boundcond.mat;

import java.io.Serializable;

import org.jscience.physics.units.SI;

import eltabex.unitsystem.SIUS;
import eltabex.unitsystem.UnitSystem;

import melvotra.units.UnitDouble;

/**
 * Immutable
 */
public class LiquidReaction extends Reaction
{
	// ---------------------------------------------------------------- Nested Types
	public static class Rate implements Serializable
	{
		static final long serialVersionUID = 1L;
		// ----------------------------------------------- Fields
		public final UnitDouble   d_boilingTemp;
		// ----------------------------------------------- Construction
		public Rate() { this(new UnitDouble(100., SI.CELSIUS)); }
		public Rate(UnitDouble boilingTemp)
		{
			d_boilingTemp = boilingTemp;
		}
		// ---------------------------------------------- Impl methods
		@Override
		public boolean equals(Object o)
		{
			if (o instanceof Rate &&
					d_boilingTemp.equals(((Rate) o).d_boilingTemp))
			{
				return true;
			}
			else return false;
		}
	}
	static final long               serialVersionUID = 1L;
	// ---------------------------------------------------------------------- Fields
	public final Rate                d_rate;
	// --------------------------------------------------------------- Construction
	public LiquidReaction()
	{
		// The default byproducts have zero fuel, water and residue fractions, no residue material
		// and a zero heat of reaction, which satisfies the non-null heat check in the next
		// constructor.
		this(new Rate(), new ReacByproducts(0., 0., 0., null, SIUS.newud(0., UnitSystem.HEAT_OF_REACTION)));
	}
	public LiquidReaction(Rate rate, ReacByproducts prods)
	{
		super(prods);
		// Checked only when assertions are enabled; Reaction's own default byproducts carry a null
		// heat, so passing those here fails the check.
		assert d_byproducts.d_heat != null;
		d_rate = rate;
	}
	// ------------------------------------------------------------- Impl Methods
	@Override
	public boolean equals(Object o)
	{
		if (!(o instanceof LiquidReaction)) return false;
		LiquidReaction lr = (LiquidReaction)o;
		if (super.equals(o) &&
				d_rate.equals(lr.d_rate))
		{
			return true;
		}
		else return false;
	}
}
