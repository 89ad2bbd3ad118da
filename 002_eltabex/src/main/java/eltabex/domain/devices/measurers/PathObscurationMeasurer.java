/*
 * A beam measurer fixed to the path obscuration measurement. setMeasurement keeps nothing; it only
 * asserts that the argument is that same measurement.
 */
package eltabex.domain.devices.measurers;

import eltabex.domain.measure.Measurement;
import eltabex.domain.measure.Measurements;

import melvotra.units.UnitLineSeg3D;

public class PathObscurationMeasurer extends ABeamMeasurer {

	static final long serialVersionUID = 1L;

	public PathObscurationMeasurer(String name, UnitLineSeg3D beam) { 
		super(name, Measurements.PATH_OBSCURATION, beam);
	}
	
	@Override
	public boolean equals(Object obj) {
		if ( (obj instanceof PathObscurationMeasurer) && super.equals(obj)) 
			{ return(true); }
		else { return(false); }
	}
	
	public void setMeasurement(Measurement m) {
		assert(m.equals(Measurements.PATH_OBSCURATION));
	}
}
