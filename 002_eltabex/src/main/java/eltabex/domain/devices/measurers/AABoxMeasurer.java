/*
 * A measuring device whose region is an axis-aligned box stored with units. getGeom converts the
 * box into a BlockGeom in the Geometry.LU length unit for display and editing. setGeom converts an
 * edited box back through setBox, so a change event fires. The static helpers filter measurements
 * against output type 4, used as a bit mask.
 */
package eltabex.domain.devices.measurers;

import java.awt.Color;
import java.util.Set;

import eltabex.domain.IGeomSrc;
import eltabex.domain.devices.IAABoxDevice;
import eltabex.domain.measure.Measurement;
import eltabex.domain.measure.Measurements;
import eltabex.geom.Geometry;
import eltabex.geom.PrimProps;

import melvotra.geometry.objs.AABoxGeom;
import melvotra.geometry.objs.BlockGeom;
import melvotra.geometry.objs.IGeom;
import melvotra.units.UnitAABox;

public class AABoxMeasurer extends AMeasuringDevc implements IAABoxDevice {
	static final long serialVersionUID = 1L;
	private UnitAABox d_box;
	public AABoxMeasurer(String name, Measurement measurment, UnitAABox box) {
		super(name, measurment);
		d_box = box;
	}
	
	
	@Override
	public boolean equals(Object obj) {
		// Rejects other types before the cast; the inherited check and the box must both match.
		if (!(obj instanceof AABoxMeasurer)) return false;
		if (super.equals(obj) && 
			d_box.equals(((AABoxMeasurer)obj).d_box))
			return true;
		return false;
	}
	@Override
	public UnitAABox getBox() {
		return d_box;
	}
	public void setBox(UnitAABox box) {
		d_box = box;
		changedEvt();
	}
	
	public static int getOutputType() {
		return 4;
	}
	public static Set<Measurement> getValidMeasurements(Measurements measurements) {
		return measurements.getQuantities(getOutputType());
	}
	public static boolean isMeasurementValid(Measurement msr) {
		// Valid only when every bit of getOutputType is set in the measurement's output types.
		// Because the mask here is a single bit, this is a single bit test.
		if ((msr.getOutputTypes() & getOutputType()) == getOutputType())
			return true;
		return false;
	}
	private static final PrimProps s_primProps = new PrimProps(new Color(1.0f, 1.0f, 0.0f, 0.5f));

	@Override
	public IGeomSrc.DisplayGeom getDisplayGeom(@SuppressWarnings("unused") IGeomSrc.DisplayProps drawProps) {
		return new IGeomSrc.DisplayGeom(getGeom(), s_primProps);
	}
	@Override
	public AABoxGeom getGeom() {
		// Builds a new geometry on each call, so changes to the returned object reach the device
		// only if it is passed back to setGeom.
		return new BlockGeom(d_box.getMin(Geometry.LU), d_box.getMax(Geometry.LU), (short) 0);
	}
	@Override
	public void setGeom(IGeom geom) {
		// Any other geometry kind is ignored silently, and the box is left unchanged.
		if (geom instanceof AABoxGeom) {
			AABoxGeom bg = (AABoxGeom)geom; 
			setBox(new UnitAABox(bg.min,bg.max,Geometry.LU));
		}
	}

}
