/*
 * Holds the source point and spread rate of a fire. Two instances are equal when both fields are
 * equal by value, and an instance is always equal to itself.
 */
package eltabex.domain.geom;

import java.io.Serializable;

import melvotra.units.UnitDouble;
import melvotra.units.UnitPoint3D;

public class FireSpread implements Serializable
{
	static final long serialVersionUID = 1; 
	
	public final UnitPoint3D d_source;
	public final UnitDouble d_spreadRate;
	
	public FireSpread(UnitPoint3D source, UnitDouble spreadRate)
	{
		d_source = source;
		d_spreadRate = spreadRate;
	}
	
	public boolean equals(Object obj)
	{
		if (obj == this)
			return true;
		if (!(obj instanceof FireSpread))
			return false;
		FireSpread fs = (FireSpread)obj;
		if (d_source.equals(fs.d_source) && d_spreadRate.equals(fs.d_spreadRate))
			return true;
		else
			return false;
	}
}
