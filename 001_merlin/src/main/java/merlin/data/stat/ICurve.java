package merlin.data.stat;

import java.io.Serializable;
import java.util.Random;

import melvotra.units.UnitDouble;

/**
 * A distribution of values (speed, delay, size) that occupants draw from.
 */
public interface ICurve extends Serializable
{
	public UnitDouble getValue(Random r);

	/** The largest value the curve can give. */
	public UnitDouble getMax();
}
