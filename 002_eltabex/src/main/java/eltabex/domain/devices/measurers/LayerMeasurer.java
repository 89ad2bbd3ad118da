/*
 * A beam-shaped source device that reports up to three layer quantities: height, lower temperature
 * and upper temperature. Each quantity is held in a MeasureOutInfo that owns a value pin, an alarm
 * pin and an enabled flag. The output pins are gathered from the three infos in the index order of
 * getMeasurement and getMsrInfo: 0 height, 1 lower, 2 upper. The beam is stored as a unit line
 * segment and is converted to and from a LineSeg in Geometry.LU units by getGeom and setGeom.
 */
package eltabex.domain.devices.measurers;

import java.awt.Color;
import java.util.ArrayList;
import java.util.List;

import lombok.SneakyThrows;

import org.jscience.physics.units.SI;

import eltabex.Intl;
import eltabex.domain.IGeomSrc;
import eltabex.domain.devices.ASourceDevice;
import eltabex.domain.devices.IBeamDevice;
import eltabex.domain.measure.Measurement;
import eltabex.domain.measure.Measurements;
import eltabex.domain.signals.DoubleOutPin;
import eltabex.domain.signals.ILogicOutPin;
import eltabex.domain.signals.IOutPin;
import eltabex.domain.signals.ISignalSource;
import eltabex.geom.Geometry;
import eltabex.geom.PrimProps;

import melvotra.geometry.objs.IGeom;
import melvotra.geometry.objs.LineSeg;
import melvotra.units.UnitLineSeg3D;

public class LayerMeasurer extends ASourceDevice implements IBeamDevice, IMeasurer {

	static final long serialVersionUID = 1L;
	
	/**
	 * Pin names come from Intl lookups of these keys.
	 */
	public static final String HEIGHT_ID = Intl.__("HEIGHT");
	public static final String LOWERTEMP_ID = Intl.__("LTEMP");
	public static final String UPPERTEMP_ID = Intl.__("UTEMP");
	
	private UnitLineSeg3D d_beam;

	private MeasureOutInfo d_height;
	private MeasureOutInfo d_upperTemp;
	private MeasureOutInfo d_lowerTemp;
	
	/**
	 * By default only height is measured, on a beam 3 m long running up Z from the origin.
	 */
	public LayerMeasurer(String name) {
		this(name, true, false, false, 
				new UnitLineSeg3D(0, 0, 0, 0, 0, 3, SI.METER));
	}
	
	
	public LayerMeasurer(String name, boolean measureHeight, 
			boolean measureUpperTemp, boolean measureLowerTemp,
			UnitLineSeg3D beam) {
		super(name);
		d_beam = beam;
		d_height = new MeasureOutInfo(this, measureHeight, new LayerPin(this, HEIGHT_ID,
				Measurements.LAYER_HEIGHT), Intl.__("HT_ALARM"));
		d_upperTemp = new MeasureOutInfo(this, measureUpperTemp, new LayerPin(this, UPPERTEMP_ID,
				Measurements.UPPER_TEMPERATURE), Intl.__("UT_ALARM"));
		d_lowerTemp = new MeasureOutInfo(this, measureLowerTemp, new LayerPin(this, LOWERTEMP_ID,
				Measurements.LOWER_TEMPERATURE),Intl.__("LT_ALARM"));
	}
	
	@Override
	public boolean latches(ILogicOutPin pin) {
		// Pins are matched by identity against each alarm pin. A pin that matches none of them
		// does not latch.
		if (pin == d_height.getAlarmPin()) return d_height.latches();
		if (pin == d_upperTemp.getAlarmPin()) return d_upperTemp.latches();
		if (pin == d_lowerTemp.getAlarmPin()) return d_lowerTemp.latches();
		return false;
	}
	
	/**
	 * A double output pin tagged with its measurement, whose unit type comes from that
	 * measurement.
	 */
	public static class LayerPin extends DoubleOutPin {
		static final long serialVersionUID = 5796923347439345807L;
		public final Measurement d_measurement;
		
		public LayerPin(ISignalSource src, String name, Measurement msr) {
			super(src, name, msr.getUnitType());
			d_measurement = msr;
		}
		
		@Override
		public boolean equals(Object obj) {
			if ( (obj instanceof LayerPin) && super.equals(obj) 
					&& d_measurement.equals(((LayerPin)obj).d_measurement)) { return(true); }
			else { return(false); }
		}
		
		@Override
		public int hashCode() {
			// The measurement's hash is added to the base hash because equals also compares the
			// measurement.
			return super.hashCode() - 1719520006 + d_measurement.hashCode();
		}
	}
	
	@Override
	@SneakyThrows
	public Object clone() {
		// super.clone copies the info references as they are. Without the three cloning steps
		// below, the copy would share its infos and pins with this device. Each info clone builds
		// its pins with the copy as their source.
		LayerMeasurer clone = (LayerMeasurer) super.clone();
		clone.d_height = (MeasureOutInfo) d_height.clone(clone);
		clone.d_upperTemp = (MeasureOutInfo) d_upperTemp.clone(clone);
		clone.d_lowerTemp = (MeasureOutInfo) d_lowerTemp.clone(clone);
		return clone;
	}
	
	@Override
	public boolean equals(Object obj) {
		if ( !(obj instanceof LayerMeasurer)) { return(false); }
		LayerMeasurer layer = (LayerMeasurer) obj;
		if (!super.equals(obj) || !d_height.equals(layer.d_height) ||
				!d_lowerTemp.equals(layer.d_lowerTemp) || 
				!d_upperTemp.equals(layer.d_upperTemp) ||
				!d_beam.equals(layer.d_beam)) {
			return(false);
		}
		return(true);
	}
	
	@Override
	public int getNumMeasurements() { return 3; }
	
	@Override
	public Measurement getMeasurement(int ix) {
		switch (ix) {
		// This index order differs from the height, upper, lower order used in the constructor.
		case 0: return Measurements.LAYER_HEIGHT;
		case 1: return Measurements.LOWER_TEMPERATURE;
		case 2: return Measurements.UPPER_TEMPERATURE;
		default: return null;
		}
	}
	
	
	@Override
	public MeasureOutInfo getMsrInfo(int ix) {
		switch (ix) {
		case 0: return d_height;
		case 1: return d_lowerTemp;
		case 2: return d_upperTemp;
		default: return null;
		}
	}
	
	public MeasureOutInfo getHeightInfo() { return d_height; }
	public MeasureOutInfo getLowerTempInfo() { return d_lowerTemp; }
	public MeasureOutInfo getUpperTempInfo() { return d_upperTemp; }

	@Override
	public List<? extends IOutPin> getOutputPins() {
		// At most six pins: each enabled info adds its value pin, and also its alarm pin when
		// alarm info is set. The 3 is only a starting capacity.
		List<IOutPin> pins = new ArrayList<IOutPin>(3);
		d_height.getPins(pins);
		d_lowerTemp.getPins(pins);
		d_upperTemp.getPins(pins);
		return pins;
	}
	
	public void setMeasures(boolean height, boolean lowerTemp, boolean upperTemp) {
		// Each setEnabled call that makes a change fires changedEvt. Pausing groups the three
		// calls into one update.
		pauseUpdates();
		d_height.setEnabled(height);
		d_lowerTemp.setEnabled(lowerTemp);
		d_upperTemp.setEnabled(upperTemp);
		resumeUpdates();
	}
	
	public boolean measureHeight() { return d_height.isEnabled(); }
	public boolean measureLowerTemp() { return d_lowerTemp.isEnabled(); }
	public boolean measureUpperTemp() { return d_upperTemp.isEnabled(); }
	
	public void setBeam(UnitLineSeg3D beam) { d_beam = beam; changedEvt(); }
	
	/* (non-Javadoc)
	 * @see eltabex.domain.devices.IBeamDevice#getBeam()
	 */
	public UnitLineSeg3D getBeam() { return d_beam; }

	private static final PrimProps s_primProps = PrimProps.linePrimProps(new Color(0.7f, 0.7f, 0.0f));
	@Override
	public IGeomSrc.DisplayGeom getDisplayGeom(IGeomSrc.DisplayProps drawProps) {
		return new IGeomSrc.DisplayGeom(getGeom(), s_primProps);
	}
	
	@Override
	public IGeom getGeom() {
		return new LineSeg(d_beam.getP1(Geometry.LU), d_beam.getP2(Geometry.LU));
	}
	
	@Override
	public void setGeom(IGeom geom) {
		// Geometry of any other kind is ignored.
		if (geom instanceof LineSeg) {
			LineSeg ls = (LineSeg) geom;
			setBeam(new UnitLineSeg3D(ls.p1, ls.p2, Geometry.LU));
		}
	}
}
