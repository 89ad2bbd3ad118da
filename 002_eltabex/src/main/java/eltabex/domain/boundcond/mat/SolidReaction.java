/*
 * A solid's reaction: byproducts from Reaction plus a Rate made of a temperature exponent, a
 * mass-fraction exponent, a threshold temperature and a rate specification. The specification sits
 * behind the ISpecification marker. AESpec gives it as a pre-exponential factor and an activation
 * energy. RefSpec gives it as a reference temperature, a pyrolysis range and a heating rate.
 * Equality goes field by field down through Rate and the chosen specification, and RefSpec fills
 * in missing fields when deserialized.
 */
package eltabex.domain.boundcond.mat;

import java.io.ObjectStreamException;
import java.io.Serializable;

import org.jscience.physics.units.NonSI;
import org.jscience.physics.units.SI;

import eltabex.unitsystem.SIUS;
import eltabex.unitsystem.UnitSystem;

import melvotra.units.UnitDouble;
import melvotra.util.theUtil;

/**
 * A Solid Reaction.
 * Immutable.
 */
public class SolidReaction extends Reaction
{
	// ---------------------------------------------------------------- Nested Types
	public static class Rate implements Serializable
	{
		static final long serialVersionUID = 1L;
		// ----------------------------------------------- Fields
		public final double      	    d_tempExponent;
		public final double      	    d_massFracExponent;
		public final UnitDouble  	    d_thresholdTemp;
		public final ISpecification   d_spec;
		// ----------------------------------------------- Construction
		public Rate()
		{
			// The constructor takes the mass-fraction exponent before the temperature exponent, so
			// this default sets d_massFracExponent to 1 and d_tempExponent to 0. The threshold
			// defaults to absolute zero and the specification to a default RefSpec.
			this(1., 0., new UnitDouble(-273.15, SI.CELSIUS), new RefSpec());
		}
		public Rate(double massFracExp, double tempExp, UnitDouble thresTemp,
				ISpecification spec)
		{
			d_tempExponent = tempExp;
			d_massFracExponent = massFracExp;
			d_thresholdTemp = thresTemp;
			d_spec = spec;
		}
		// ---------------------------------------------- Impl methods
		@Override
		public boolean equals(Object o)
		{
			if (!(o instanceof Rate)) return false;
			Rate r = (Rate) o;
			// Exponents compare with ==. The threshold goes through theUtil.equal, while the
			// specification is called directly and must be non-null.
			if (d_tempExponent == r.d_tempExponent &&
					d_massFracExponent == r.d_massFracExponent &&
					theUtil.equal(d_thresholdTemp, r.d_thresholdTemp) &&
					d_spec.equals(r.d_spec))
			{
				return true;
			}
			else return false;
		}
		// ---------------------------------------------- Nested Types
		public interface ISpecification extends Serializable
		{

		}
		public static class AESpec implements ISpecification
		{
			static final long serialVersionUID = 1L;
			// ----------------------------------------------- Fields
			public final UnitDouble d_a;
			public final UnitDouble d_e;
			// ----------------------------------------------- Construction
			public AESpec()
			{
				// The pre-exponential factor defaults to 1e13 and the activation energy to 0, both
				// in the unit system's units.
				this(SIUS.newud(1.E13, UnitSystem.PRE_EXPONENTIAL_FACTOR), SIUS.newud(0., UnitSystem.ACTIVATION_ENERGY));
			}
			public AESpec(UnitDouble a, UnitDouble e)
			{
				d_a = a;
				d_e = e;
			}
			// ------------------------------------------------------ Impl methods
			@Override
			public boolean equals(Object o)
			{
				if (!(o instanceof AESpec)) return false;
				AESpec spec = (AESpec)o;
				if (d_a.equals(spec.d_a) && d_e.equals(spec.d_e)) return true;
				else return false;
			}
		}
		public static class RefSpec implements ISpecification
		{
			// ------------------------------------------------------ Constants
			static final long serialVersionUID = 1L;
			// ------------------------------------------------------ Fields
			public final UnitDouble d_refTemp;
			public final UnitDouble d_pyrolysisRange;
			public final UnitDouble d_heatingRate;
			// ----------------------------------------------- Construction
			public RefSpec()
			{
				// Defaults: a reference temperature of 100 °C, a pyrolysis range of 80 °C and a
				// heating rate of 5 K per minute.
				this(new UnitDouble(100., SI.CELSIUS), new UnitDouble(80., SI.CELSIUS),
					new UnitDouble(5., SI.KELVIN.divide(NonSI.MINUTE)));
			}
			public RefSpec(UnitDouble refT, UnitDouble range, UnitDouble heatingRate) {
				d_refTemp = refT;
				d_pyrolysisRange = range;
				d_heatingRate = heatingRate;
			}
			// ------------------------------------------------------ Impl methods
			@Override
			public boolean equals(Object o)
			{
				if (!(o instanceof RefSpec)) return false;
				RefSpec spec = (RefSpec)o;
				if (d_refTemp.equals(spec.d_refTemp) &&
						d_pyrolysisRange.equals(spec.d_pyrolysisRange) &&
						d_heatingRate.equals(spec.d_heatingRate))
				{
					return true;
				}
				return false;
			}
			private Object readResolve() throws ObjectStreamException
			{
				// If either the range or the heating rate is null after reading, both are replaced
				// by the defaults. Example: a stream with range 60 °C and no heating rate comes
				// back with 80 °C and 5 K/min. The reference temperature is kept as read.
				UnitDouble range = d_pyrolysisRange;
				UnitDouble heatingRate = d_heatingRate;
				if ((range == null) || (heatingRate == null)) {
					RefSpec defSpec = new RefSpec();
					range = defSpec.d_pyrolysisRange;
					heatingRate = defSpec.d_heatingRate;
				}
				// The fields are final, so a new object is returned in place of the one just read.
				return new RefSpec(d_refTemp, range, heatingRate);
			}

		}
	}
	static final long                serialVersionUID = 1L;
	// ---------------------------------------------------------------------- Fields
	public final Rate                d_rate;
	// --------------------------------------------------------------- Construction
	public SolidReaction()
	{
		// The default rate is paired with Reaction's default byproducts, whose heat is null.
		this(new Rate(), new ReacByproducts());
	}
	public SolidReaction(Rate rate, ReacByproducts prods)
	{
		super(prods);
		d_rate = rate;
	}
	// ------------------------------------------------------------- Impl Methods
	@Override
	public boolean equals(Object o)
	{
		if (!(o instanceof SolidReaction)) return false;
		SolidReaction reac = (SolidReaction)o;
		// super.equals compares the byproducts; the type check above stops a LiquidReaction with
		// the same byproducts from matching.
		if (super.equals(o) &&
				d_rate.equals(reac.d_rate))
		{
			return true;
		}
		else return false;
	}
}
