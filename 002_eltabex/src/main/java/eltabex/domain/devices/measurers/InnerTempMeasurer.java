/*
 * A solid point measurer fixed to the inside-wall temperature measurement that also keeps a
 * measuring depth. The short constructor defaults the depth to 0 metres.
 */
package eltabex.domain.devices.measurers;

import org.jscience.physics.units.SI;

import eltabex.domain.geom.AttachedPointLoc;
import eltabex.domain.measure.Measurements;

import melvotra.units.UnitDouble;

public class InnerTempMeasurer extends SolidPointMeasurer {

	static final long serialVersionUID = 1L;
	
	private UnitDouble d_depth;
	
	public InnerTempMeasurer(String name, AttachedPointLoc loc) {
		this(name, new UnitDouble(0.0, SI.METER), loc);
	}
	
	public InnerTempMeasurer(String name, UnitDouble depth, AttachedPointLoc loc) { 
		super(name, Measurements.INSIDE_WALL_TEMPERATURE, loc);
		d_depth = depth;
	}
	
	@Override
	public boolean equals(Object obj) {
		// Besides the base check, the depths must be equal.
		if ( (obj instanceof InnerTempMeasurer) && super.equals(obj) 
				&& d_depth.equals( ((InnerTempMeasurer)obj).d_depth)) { return(true); }
		else { return(false); }
	}
		
	public UnitDouble getDepth() { return d_depth; }
	/**
	 * Changing the depth fires changedEvt.
	 */
	public void setDepth(UnitDouble depth) { d_depth = depth; changedEvt(); }
}
