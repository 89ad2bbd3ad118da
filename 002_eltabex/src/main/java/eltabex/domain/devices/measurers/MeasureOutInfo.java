/*
 * Pairs a measurement's value pin with a logic alarm pin and keeps an enabled flag and optional
 * alarm settings for one output of a device. Each change that takes effect calls changedEvt on the
 * owning source. The value pin is listed only while the output is enabled, and the alarm pin only
 * when alarm info is also set. Disabling disconnects every dependent input pin from both pins.
 */
package eltabex.domain.devices.measurers;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import eltabex.PyroMod;
import eltabex.domain.dependencies.DepSnapshot;
import eltabex.domain.dependencies.IDirectDependent;
import eltabex.domain.devices.AlarmInfo;
import eltabex.domain.devices.TripFlags;
import eltabex.domain.signals.IDoubleOutPin;
import eltabex.domain.signals.IInPin;
import eltabex.domain.signals.ILatchable;
import eltabex.domain.signals.IOutPin;
import eltabex.domain.signals.ISignalSource;
import eltabex.domain.signals.LogicOutPin;

import melvotra.util.theUtil;

public class MeasureOutInfo implements Serializable, Cloneable {

	static final long serialVersionUID = 1L;
	
	private ILatchable d_src;
	private boolean d_enabled;
	private IDoubleOutPin d_pin;
	private LogicOutPin d_alarmPin;
	private AlarmInfo d_alarmInfo;
	
	public MeasureOutInfo(ILatchable src, boolean enabled, IDoubleOutPin msrPin,
			String logicPinName) {
		d_src = src;
		d_enabled = enabled;
		d_pin = msrPin;
		d_alarmPin = new LogicOutPin(d_src, logicPinName);
	}
	
	public void setAlarmInfo(AlarmInfo ai) {
		// The alarm info is replaced only when AlarmInfo.checkAlarmChange returns true. Otherwise
		// it stays as it is and no event fires.
		if (AlarmInfo.checkAlarmChange(d_src, d_alarmInfo, ai, d_alarmPin)) {
			d_alarmInfo = ai;
			d_src.changedEvt();
		}
	}
	
	public boolean latches() {
		// Without alarm info the output never latches.
		return d_alarmInfo != null ? TripFlags.latch(d_alarmInfo.tripFlags) : false;
	}

	public AlarmInfo getAlarmInfo() { return d_alarmInfo; }
	
	public IDoubleOutPin getPin() { return d_pin; }
	public LogicOutPin getAlarmPin() { return d_alarmPin; }
	
	/**
	 * Legacy path.
	 */
	public void legacySetPin(IDoubleOutPin pin) {
		// The replacement pin gets the owning source set as its source.
		d_pin = pin;
		d_pin.setSource(d_src);
	}
	
	public Object clone(final ISignalSource srcClone) {
		try {
			// The shallow copy shares the alarm info. Only the two pins are cloned, with srcClone
			// given to their clone calls.
			MeasureOutInfo pi = (MeasureOutInfo) super.clone();
			pi.d_pin = (IDoubleOutPin) d_pin.clone(srcClone);
			pi.d_alarmPin = (LogicOutPin) d_alarmPin.clone(srcClone);
			return pi;
		}
		catch (final CloneNotSupportedException ex) {
			return null;
		}
	}

	@Override
	public boolean equals(Object obj) {
		// Only the enabled flag and the alarm info are compared; the pins are not.
		if ((obj != this) &&
				(! (obj instanceof MeasureOutInfo) ||
						(((MeasureOutInfo)obj).d_enabled != d_enabled) || 
						!theUtil.equal(((MeasureOutInfo)obj).d_alarmInfo, d_alarmInfo))) 
				{ return false; }
		else { return true; }
			
	}
	
	public List<IOutPin> getPins() {
		List<IOutPin> pins = new ArrayList<IOutPin>(2);
		getPins(pins);
		return pins;
	}
	
	/**
	 * Appends to the caller's list, value pin first and then the alarm pin.
	 */
	public void getPins(List<IOutPin> pins) {
		if (d_enabled) {
			pins.add(d_pin); 
			if (d_alarmInfo != null) {	
				pins.add(d_alarmPin);
			}
		}
	}
	
	public boolean isEnabled() { return d_enabled; }
	
	public void setEnabled(boolean enabled) {
		// Setting the same value returns early and fires no event.
		if (enabled == d_enabled) { return; }
		d_enabled = enabled;
		// With no domain, disabling skips the disconnect step and only fires the event.
		final PyroMod domain = d_src.getDomain();
		// Disabling drops every connection to this measurement's pins
		if (!d_enabled && domain != null) {
			// Dependents are found through the reverse-dependency snapshot. Only input pins are
			// disconnected, and each from both this output's pins.
			final DepSnapshot dss = domain.getReverseDependencies(d_src);
			final Set<IDirectDependent> deps = dss.getDependents(d_src);
			for (IDirectDependent dep : deps) {
				if (dep instanceof IInPin) {
					IInPin inPin = (IInPin) dep;
					inPin.disconnect(d_pin);
					inPin.disconnect(d_alarmPin);
				}
			}
		}
		d_src.changedEvt();
	}
}
