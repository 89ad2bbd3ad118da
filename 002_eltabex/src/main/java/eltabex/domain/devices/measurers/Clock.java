/*
 * A single shared device that measures time at a free point location, reached only through
 * INSTANCE because both constructors are private. Its equals returns true for itself, for any
 * Clock, and for any measurer whose first measurement is TIME.
 */
package eltabex.domain.devices.measurers;

import eltabex.Intl;
import eltabex.domain.geom.FreePointLoc;
import eltabex.domain.measure.Measurements;

public class Clock extends GasPointMeasurer {
	static final long serialVersionUID = 1L;
	public static final Clock INSTANCE = new Clock();
	private Clock() {
		this(Intl.__("TIME"));
	}
	private Clock(String name) {
		super(name,  Measurements.TIME, new FreePointLoc());
	}
	
	
	
	@Override
	public boolean equals(Object obj) {
		if (obj != this){
			if (!isClock(obj)) 
				return false;
		}
		return true;
	}
	public static boolean isClock(Object obj) {
		// False only when the object is neither a Clock nor an IMeasurer whose measurement at
		// index 0 equals Measurements.TIME.
		if (!(obj instanceof Clock) && !(obj instanceof IMeasurer && 
				((IMeasurer)obj).getMeasurement(0).equals(Measurements.TIME)))
			return false;
		return true;
	}
	
	

}
