/*
 * A solid point measurer fixed to the gauge heat flux measurement that also keeps a gauge
 * temperature. Equality adds a theUtil.equal comparison of the temperatures to the base check.
 */
package eltabex.domain.devices.measurers;

import eltabex.domain.geom.AttachedPointLoc;
import eltabex.domain.measure.Measurements;

import melvotra.units.UnitDouble;
import melvotra.util.theUtil;

public class GaugeHeatFluxMeasurer extends SolidPointMeasurer {

	static final long serialVersionUID = 1L;
	
	private UnitDouble d_gaugeTemperature;
	
	public GaugeHeatFluxMeasurer(String name, UnitDouble gaugeTemperature, AttachedPointLoc loc) { 
		super(name, Measurements.GAUGE_HEAT_FLUX, loc);
		d_gaugeTemperature = gaugeTemperature;
	}
	
	@Override
	public boolean equals(Object obj) {
		if ( (obj instanceof GaugeHeatFluxMeasurer) && super.equals(obj)
				&& theUtil.equal(d_gaugeTemperature, 
						((GaugeHeatFluxMeasurer)obj).d_gaugeTemperature)) { return(true); } 
		else { return(false); }
	}

	/**
	 * Changing the temperature fires changedEvt so listeners see the edit.
	 */
	public void setGaugeTemperature(UnitDouble temp) { d_gaugeTemperature = temp;  changedEvt(); }
	public UnitDouble getGaugeTemperature() { return d_gaugeTemperature; }
	
}
