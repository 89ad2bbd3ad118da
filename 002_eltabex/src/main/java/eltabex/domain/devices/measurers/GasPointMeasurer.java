/*
 * A measuring device at a free point location, limited to measurements with quantity type 0 whose
 * output mask includes bit 1. getGeom wraps the stored location together with a shared base point
 * in a FreePointGeom. setGeom reads only the location back out of such a wrapper and stores it,
 * which fires changedEvt.
 */
package eltabex.domain.devices.measurers;

import java.awt.Color;
import java.util.Set;

import javax.vecmath.Point3d;

import eltabex.domain.IGeomSrc;
import eltabex.domain.devices.FreePointGeom;
import eltabex.domain.devices.IFreePointDevice;
import eltabex.domain.geom.FreePointLoc;
import eltabex.domain.measure.Measurement;
import eltabex.domain.measure.Measurements;
import eltabex.geom.PrimProps;

import melvotra.geometry.objs.IGeom;
import melvotra.geometry.objs.Point;

public class GasPointMeasurer extends AMeasuringDevc implements IFreePointDevice {

	static final long serialVersionUID = 1L;
	
	private FreePointLoc d_location;

	public GasPointMeasurer(String name, Measurement measurement, FreePointLoc loc) { 
		super(name, measurement);
		d_location = loc;
	}
	
	@Override
	public boolean equals(Object obj) {
		// Equal only to another GasPointMeasurer that passes the base equality check and has an
		// equal location.
		if ( (obj instanceof GasPointMeasurer) && super.equals(obj) 
				&& d_location.equals(((GasPointMeasurer) obj).d_location)){
			return(true);
		}
		else {return(false);}
	}

	public FreePointLoc getLocation() { return d_location; }
	public void setLocation(FreePointLoc loc) { d_location = loc; changedEvt(); }

	public static int getQuantityType() { return 0; }
	public static int getOutputType() { return 1; }
	
	public static Set<Measurement> getValidMeasurements(final Measurements measurements) {		
		return measurements.getQuantities(getOutputType(), getQuantityType());
	}
	
	public static boolean isMeasurementValid(Measurement msr) {
		// Example: an output mask of 3 gives 3 & 1 == 1, so the mask passes, while a mask of 2
		// gives 0 and fails.
		if ( ((msr.getOutputTypes() & getOutputType()) == getOutputType())
				&& (msr.getType() == getQuantityType()) ) { return(true); }
		else { return(false); }
	}
	
	private static final PrimProps s_primProps = PrimProps.pointPrimProps(new Color(0.7f, 0.7f, 0.0f));
	/**
	 * A single point at the origin, shared by every instance and passed with the location to each
	 * FreePointGeom.
	 */
	private static final IGeom s_baseGeom = new Point(new Point3d(0, 0, 0));

	@Override
	public IGeomSrc.DisplayGeom getDisplayGeom(IGeomSrc.DisplayProps drawProps) {
		return new IGeomSrc.DisplayGeom(getGeom(), s_primProps);
	}

	@Override
	public IGeom getGeom() {
		return new FreePointGeom(d_location, s_baseGeom);
	}

	@Override
	public void setGeom(IGeom geom) {
		// Geometry of any other kind is ignored.
		if (geom instanceof FreePointGeom) {
			FreePointGeom p = (FreePointGeom) geom;
			setLocation(p.loc);
		}
	}
}
