/*
 * The base for devices that publish one measurement as output signals. The constructor creates a
 * QuantOutPin whose source is this device and wraps it in a MeasureOutInfo stored in d_outPin.
 * Streams older than version 29 hold the bare pin there, and readObject wraps it after loading.
 * takeDepSnapshot records the measurement's source as this device's dependency. setMeasurement
 * passes a new unit to dependent double input pins before storing the measurement. When a
 * dependency is replaced, MeasureReplacer either rebinds the measurement or removes the device.
 */
package eltabex.domain.devices.measurers;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import org.jscience.physics.units.Unit;

import eltabex.Intl;
import eltabex.domain.APyroObject;
import eltabex.domain.IPyroObject;
import eltabex.domain.dependencies.DepSnapshot;
import eltabex.domain.dependencies.IDirectDependent;
import eltabex.domain.devices.ASourceDevice;
import eltabex.domain.measure.Measurement;
import eltabex.domain.measure.MeasurementReplacer;
import eltabex.domain.signals.IDoubleInPin;
import eltabex.domain.signals.IDoubleOutPin;
import eltabex.domain.signals.ILogicOutPin;
import eltabex.domain.signals.IOutPin;
import eltabex.domain.signals.ISignalSource;
import eltabex.domain.tasks.AReplaceRefTask;
import eltabex.io.EltaBexObjectInputStream;

import melvotra.util.EmptyTask;
import melvotra.util.Task;

public abstract class AMeasuringDevc extends ASourceDevice implements IDirectDependent,IMeasurer {
	static final long serialVersionUID = 1L;
	/**
	 * Typed Object because older streams stored a QuantOutPin here and newer ones a
	 * MeasureOutInfo; every other method casts to MeasureOutInfo.
	 */
	private Object d_outPin;
	private Measurement d_measurement;
	
	
	public AMeasuringDevc(String name, Measurement measurment) {
		super(name);
		d_measurement = measurment;
		d_outPin = createOutInfo(new QuantOutPin());
	}
	@Override
	public boolean latches(@SuppressWarnings("unused") ILogicOutPin pin) {
		// Latching is decided by the output info rather than by trip flags.
		return getMsrInfo().latches();
	}


	private MeasureOutInfo createOutInfo(QuantOutPin outPin) {
		return new MeasureOutInfo(this,true, outPin,Intl.__("ALARM"));
	}
	private void readObject(ObjectInputStream stream) throws IOException,ClassNotFoundException{
		 stream.defaultReadObject();
		// Only the project's own stream reports a version. A plain ObjectInputStream gets no
		// conversion, so d_outPin keeps whatever was stored.
		if (stream instanceof EltaBexObjectInputStream
				&& ((EltaBexObjectInputStream)stream).getVersion()<29) {
			assert d_outPin instanceof QuantOutPin;
			d_outPin = createOutInfo((QuantOutPin)d_outPin);
		}
	}

	public Object clone(){
		try {
			AMeasuringDevc	clone = (AMeasuringDevc) super.clone();
			// The output info is cloned against the copy so that its pins belong to the new
			// device; a shallow copy would leave them attached to the original.
			clone.d_outPin = ((MeasureOutInfo)d_outPin).clone(clone);
			return clone;
		} catch (Throwable ex) {
			throw rethrow(ex);
		}
	}
	
	public boolean equals(Object obj){
		if (obj == this) return true;
		if (!(obj instanceof AMeasuringDevc)) return false;
		AMeasuringDevc devc = (AMeasuringDevc) obj;
		if (super.equals(devc) &&
			d_measurement.equals(devc.d_measurement) &&
			d_outPin.equals(devc.d_outPin))
			return true;

		return false;
	}
	public boolean isMixFracOnly(){
		return getMeasurement().isMixFracOnly();
	}

	/**
	 * The pin carrying the measured value. Its unit type is read from the enclosing device's
	 * current measurement on each call, so it follows setMeasurement automatically.
	 */
	private class QuantOutPin extends APyroObject implements IDoubleOutPin{
		static final long serialVersionUID = 1L;
		private ISignalSource d_source;
		public QuantOutPin() {
			d_source = AMeasuringDevc.this;
		}
		private void readObject(ObjectInputStream in) throws IOException,ClassNotFoundException{
			in.defaultReadObject();
			// A pin loaded without a source is reattached to its enclosing device.
			if (d_source == null)
				d_source = AMeasuringDevc.this;
		}
		public ISignalSource getAttachedSource() {
			return d_source;
		}
		public String getName(){
			return Intl.__("OUT");
		}
		public Task taskSetName(@SuppressWarnings("unused") String id){
			// The pin's name is fixed, so renaming yields a task that does nothing.
			return new EmptyTask();
		}
		public int getUnitType(){
			return d_measurement.getUnitType();
		}

		public boolean equals(Object obj){
			// Pins are equal when their attached sources are equal, which matches hashCode below.
			if (obj instanceof QuantOutPin &&
				this.getAttachedSource().equals(
						((QuantOutPin)obj).getAttachedSource()))
				return true;

			return false;
		}
		public Object clone(ISignalSource newSource) {
			try{
				// Shallow copy first, then rebinding, so the copy reports the new source.
				QuantOutPin pin = (QuantOutPin) super.clone();
				pin.d_source = newSource;
				return pin;
			} catch(Throwable ex){ throw rethrow(ex);}
		}
		public void setSource(ISignalSource source){
			d_source = source;
		}
		public int hashCode(){
			return 160596815 + 
				this.getAttachedSource().hashCode(); 
		}
	}
	
	@Override
	public List<? extends IOutPin> getOutputPins(){
		// The output info decides which pins appear and adds them to a fresh list on each call.
		List<IOutPin> pins = new ArrayList<IOutPin>();
		((MeasureOutInfo)d_outPin).getPins(pins);
		return pins;
	}
	@Override
	public int getNumMeasurements() {
		return 1;
	}	
	

	public Measurement getMeasurement(){
		return d_measurement;
	}
	@Override
	public Measurement getMeasurement(@SuppressWarnings("unused") int num) {
		return getMeasurement();
	}
	
	public void setMeasurement(Measurement m, Unit newUnit){
		assert m != null;
		// An equal measurement changes nothing: no pin is updated and no event fires.
		if(!d_measurement.equals(m)){
			// Without a domain there are no dependents to update, but the measurement is still
			// replaced.
			if (getDomain() != null) {
				DepSnapshot ds = getDomain().getReverseDependencies(this);
				Set<IDirectDependent> deps = ds.getDependents(this);
				for (IDirectDependent dep : deps) {
					if (dep instanceof IDoubleInPin) {
						IDoubleInPin pin = (IDoubleInPin) dep;
						// Only dependents that are double input pins receive newUnit; other
						// dependents are left alone.
						pin.updateInputUnit(newUnit);
					}
				}				
			}
			d_measurement = m;
			changedEvt();
		}
	}
	
	public MeasureOutInfo getMsrInfo(){
		return (MeasureOutInfo) d_outPin;
	}
	@Override
	public MeasureOutInfo getMsrInfo(@SuppressWarnings("unused") int num) {
		return getMsrInfo();
	}

	@Override
	public boolean takeDepSnapshot(DepSnapshot deps) {
		assert d_measurement != null;
		// Registers this device as depending on the measurement's source.
		return deps.add(this, d_measurement.getSource());
	}

	@Override
	public <T extends IPyroObject> void removeInvalidReplacements(T old,Set<T> objs) {
		MeasureReplacer replacer = new MeasureReplacer();
		replacer.removeInvalidReplacements(old,objs);
	}

	@Override
	public Task taskReplaceDep(IPyroObject old,IPyroObject replacement) {
		MeasureReplacer replacer = new MeasureReplacer();
		return replacer.taskReplaceDep(old, replacement);
	}
	private class MeasureReplacer extends MeasurementReplacer {

		public MeasureReplacer() {
			super(AMeasuringDevc.this.getDomain(), AMeasuringDevc.this);
		}
		@Override
		protected boolean monitorsMeasure(Measurement m) {
			// Only the current measurement counts as monitored.
			return d_measurement.equals(m);
		}
		@Override
		protected Task taskReplaceMsr(Measurement oldMsr,Measurement newMsr) {
			// A null replacement removes the device from its domain's devices, or returns an empty
			// task when there is no domain. Otherwise the returned task's set callback stores the
			// measurement it is given and fires a change event.
			if (newMsr == null) {
				if (AMeasuringDevc.this.getDomain() != null)
					return AMeasuringDevc.this.getDomain().getDevices().taskRemove(AMeasuringDevc.this, null);
			} else
				return new AReplaceRefTask<Measurement>(oldMsr, newMsr) {
					protected void set(Measurement obj) {
						d_measurement = obj;
						AMeasuringDevc.this.changedEvt();
					}
			};
			return EmptyTask.INSTANCE;
		}	
	}

	// rethrows any throwable without declaring it
	@SuppressWarnings("unchecked")
	  private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T{
		  throw (T) thrown;
	  }

}
