/*
 * Output settings for particles: age, insertion interval and sampling factor. Instances are
 * immutable and compared by value.
 */
package eltabex.domain.particle;

import java.io.Serializable;

import org.jscience.physics.units.SI;

import melvotra.units.UnitDouble;

public class Output implements Serializable
{
	static final long serialVersionUID = 1;

	public final UnitDouble d_age;
	public final UnitDouble d_dtInsert;
	public final int d_samplingFactor;

	public Output()
	{
		// Defaults: age 60 s, insertion interval 0.01 s and sampling factor -1.
		this(new UnitDouble(60., SI.SECOND), new UnitDouble(0.01, SI.SECOND), -1);
	}

	public Output(final UnitDouble age, final UnitDouble dtInsert,
			final int samplingFactor)
	{
		d_dtInsert = dtInsert;
		d_samplingFactor = samplingFactor;
		d_age = age;
	}

	@Override
	public boolean equals(Object obj)
	{
		if(!(obj instanceof Output))
			return false;

		Output o = (Output)obj;
		if(!d_age		.equals(o.d_age))
			return false;
		if(!d_dtInsert	.equals(o.d_dtInsert))
			return false;
		if(d_samplingFactor != o.d_samplingFactor)
			return false;

		return true;
	}

	@Override
	public int hashCode()
	{
		return -1724929366 + d_age.hashCode() + d_dtInsert.hashCode() + d_samplingFactor;
	}
}
