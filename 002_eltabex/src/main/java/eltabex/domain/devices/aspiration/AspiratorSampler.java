/*
 * A point measurer that samples soot density and reports it through one measure output info whose
 * alarm logic pin can latch. Aspirators hold lines to instances of this class by identity. The
 * clone, equals and deserialization code keep the output info owned by the right instance and in
 * its current form.
 */
package eltabex.domain.devices.aspiration;

import java.awt.Color;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.util.ArrayList;
import java.util.List;

import eltabex.Intl;
import eltabex.domain.ExSpec;
import eltabex.domain.devices.APointSrcDevc;
import eltabex.domain.devices.measurers.IMeasurer;
import eltabex.domain.devices.measurers.MeasureOutInfo;
import eltabex.domain.geom.FreePointLoc;
import eltabex.domain.measure.Measurement;
import eltabex.domain.measure.Measurements;
import eltabex.domain.signals.DoubleOutPin;
import eltabex.domain.signals.IDoubleOutPin;
import eltabex.domain.signals.ILatchable;
import eltabex.domain.signals.ILogicOutPin;
import eltabex.domain.signals.IOutPin;
import eltabex.geom.PrimProps;
import eltabex.io.EltaBexObjectInputStream;
import eltabex.unitsystem.UnitSystem;

public class AspiratorSampler extends APointSrcDevc implements IMeasurer, ILatchable {
	static final long serialVersionUID = 1L;
	
	/**
	 * Declared as Object so that an older serialized bare pin can be read before readObject wraps
	 * it in a MeasureOutInfo.
	 */
	private Object d_outPin;

	public AspiratorSampler(String name, FreePointLoc loc) {
		super(name, loc);
		// The pin's unit type is soot density, matching the measurement that getMeasurement
		// returns.
		d_outPin = createOutInfo(new DoubleOutPin(this, UnitSystem.SOOT_DENSITY));
	}
	
	/**
	 * Ignores which pin is asked about; the single output info decides latching.
	 */
	public boolean latches(ILogicOutPin pin) {
		return getMsrInfo().latches();
	}
	
	private MeasureOutInfo createOutInfo(IDoubleOutPin outPin) {
		return new MeasureOutInfo(this, true, outPin, Intl.__("ALARM"));
	}
	
	/**
	 * When the stream reports a version below 29, the bare double pin found in the field is
	 * wrapped here, because the getters cast to MeasureOutInfo.
	 */
	private void readObject(ObjectInputStream stream) throws IOException, ClassNotFoundException {
		stream.defaultReadObject();
		//upgrade older files
		if (stream instanceof EltaBexObjectInputStream
				&& ((EltaBexObjectInputStream)stream).getVersion() < 29) 
		{
			assert d_outPin instanceof IDoubleOutPin;
			d_outPin = createOutInfo((IDoubleOutPin)d_outPin);
		}
	}
	
	@Override
	public Object clone() {
		AspiratorSampler clone = (AspiratorSampler)super.clone();
		// Cloned with the new sampler as its owner, so the copy gets its own output info.
		clone.d_outPin = ((MeasureOutInfo)d_outPin).clone(clone);
		return clone;
	}

	@Override
	public boolean equals(Object obj) {
		if (obj == this) {
			return true;
		} if (!(obj instanceof AspiratorSampler)) {
			return false;
		} else if (super.equals(obj) && d_outPin.equals(((AspiratorSampler)obj).d_outPin)) {
			return true;
		} else {
			return false;
		}
	}
	
	@Override
	public boolean isMixFracOnly() {
		return getMeasurement().isMixFracOnly();
	}

	public int getNumMeasurements() {
		return 1;
	}

	public Measurement getMeasurement() {
		// Looked up on each call from the soot species and its density measure.
		return Measurements.getExSpecMsr(ExSpec.ID_SOOT, ExSpec.MSR_DENSITY);
	}
	
	public Measurement getMeasurement(int ix) {
		return getMeasurement();
	}

	public MeasureOutInfo getMsrInfo() {
		return (MeasureOutInfo)d_outPin;
	}

	public MeasureOutInfo getMsrInfo(int ix) {
		return getMsrInfo();
	}

	public List<? extends IOutPin> getOutputPins() {
		List<IOutPin> pins = new ArrayList<IOutPin>(2);
		// Filled by the output info, which may add both the value pin and the alarm pin.
		getMsrInfo().getPins(pins);
		return pins;
	}

	/**
	 * Light gray, to tell samplers apart from the dark gray aspirators.
	 */
	private static final PrimProps s_primProps = PrimProps.pointPrimProps(Color.LIGHT_GRAY);
	
	@Override
	protected PrimProps getPrimProps() {
		return s_primProps;
	}
	
}
