/*
 * Describes how a quantity varies over time, as one of three immutable kinds: a tanh curve or a
 * t-squared curve, each set by one time value, or a custom curve given as a Ramp. The base class
 * holds that single parameter in val and bases equality and hashing on it. Each subclass narrows
 * equality to its own type and adds its own constant to the hash, so kinds with equal parameters
 * stay distinct. newDefault supplies a TanH with a one-second time.
 */
package eltabex.domain;

import java.io.Serializable;

import org.jscience.physics.units.SI;

import melvotra.units.UnitDouble;

/**
 * Immutable.
 */
public abstract class TimeFunction<ValType> implements Serializable
{
	static final long serialVersionUID = 1L;
	// --------------------------------------------------------------- Nested Types
	public static class TanH extends TimeFunction<UnitDouble>
	{
		static final long   serialVersionUID = 1L;
		/**
		 * The no-argument form uses a time parameter of one second.
		 */
		public TanH() { this(new UnitDouble(1., SI.SECOND)); }
		public TanH(UnitDouble t) { super(t); }
		@Override
		public boolean equals(Object o)
		{
			// The type check comes first, so a TSquared or Custom with an equal val is never equal
			// to a TanH.
			if (!(o instanceof TanH) || !super.equals(o)) return false;
			return true;
		}
		@Override
		public int hashCode()
		{
			// The base hash gets a different constant in each kind, so a TanH and a TSquared with
			// the same val never share a hash code.
			return super.hashCode() + 337972;
		}
	}

	public static class TSquared extends TimeFunction<UnitDouble>
	{
		static final long   serialVersionUID = 1L;
		public TSquared() { this(new UnitDouble(1., SI.SECOND)); }
		public TSquared(UnitDouble t) { super(t); }
		@Override
		public boolean equals(Object o)
		{
			if (!(o instanceof TSquared) || !super.equals(o)) return false;
			return true;
		}
		@Override
		public int hashCode()
		{
			return super.hashCode() + 36999738;
		}
	}

	public static class Custom extends TimeFunction<Ramp>
	{
		static final long   serialVersionUID = 1L;
		public Custom(Ramp r) {
			super(r);
			// An invalid ramp is only reported on standard error; the object is still built and
			// keeps that ramp.
			if (!isRampValid(r, true))
				System.err.println("Invalid ramp.  Detected but not fixed.");
		}
		/**
		 * Checks the ramp's unit types (time against dimensionless) and,
		 * if required, that it has an entry at t = 0.
		 */
		public static boolean isRampValid(Ramp r, boolean mustStartAtZero)
		{
			// Both unit-type codes must match, or the ramp fails whatever mustStartAtZero says.
			if (!((r.getTUnitType() == 2) && (r.getFUnitType() == 28)))
				return false;
			if (!mustStartAtZero) return true;
			else {
				UnitDouble zero = new UnitDouble(0., SI.SECOND);
				// One record whose t equals zero seconds is enough; a ramp with no records fails
				// when a zero start is required.
				for (Ramp.Entry entry : r.getRecords())
					if (entry.t.equals(zero)) return true;
			}
			return false;
		}
		@Override
		public boolean equals(Object o)
		{
			if (!(o instanceof Custom) || !super.equals(o)) return false;
			return true;
		}
		@Override
		public int hashCode()
		{
			return super.hashCode() + 374809418;
		}
	}
	// ---------------------------------------------------------------------- Fields
	public final ValType val;
	// --------------------------------------------------------------- Construction
	public TimeFunction(ValType val)
	{
		this.val = val;
	}
	// ------------------------------------------------------------------ Interface
	public static TimeFunction newDefault()
	{
		return new TanH();
	}
	// --------------------------------------------------------------- Impl Methods
	@Override
	public boolean equals(Object o)
	{
		if (!(o instanceof TimeFunction)) return false;
		TimeFunction tf = (TimeFunction)o;
		// val must be non-null here and in hashCode, since both call methods on it.
		return val.equals(tf.val);
	}
	@Override
	public int hashCode()
	{
		return 9581714+val.hashCode();
	}
}
