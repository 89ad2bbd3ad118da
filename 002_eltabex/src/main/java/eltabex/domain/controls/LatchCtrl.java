/*
 * Logic control with one logic input and one logic output that reports itself as latching on every
 * output. isNoop looks one step upstream and treats the latch as redundant when its single source
 * is a Timer, another LatchCtrl, or a CustomCtrl with one trip value that is fed only by a Clock;
 * in every other case AControl decides. Equality and hashing cover the base state and the input
 * pin, but not the output pin.
 */
package eltabex.domain.controls;

import java.util.Arrays;
import java.util.List;

import lombok.SneakyThrows;

import eltabex.Intl;
import eltabex.domain.devices.detectors.Timer;
import eltabex.domain.devices.measurers.Clock;
import eltabex.domain.signals.IInPin;
import eltabex.domain.signals.ILatchable;
import eltabex.domain.signals.ILogicOutPin;
import eltabex.domain.signals.IOutPin;
import eltabex.domain.signals.ISignalSource;
import eltabex.domain.signals.LogicOutPin;
import eltabex.domain.signals.OneLogicInPin;

/**
 * A control that holds its last trip value (in essence turning a 
 * change-value latching device into a latching device per se).
 * It can be connected to the output of a bang-bang/change value 
 * control.
 */
public class LatchCtrl extends AControl implements ILatchable {
	static final long serialVersionUID = 0x1;
	
	private IInPin d_inPin;
	private LogicOutPin d_outPin;
	
	public LatchCtrl() {
		d_inPin = new OneLogicInPin(this);
		d_outPin = new LogicOutPin(this);
	}

	@Override
	protected String getDefaultName() {
		return Intl.__("latch");
	}

	@Override
	public boolean latches(ILogicOutPin out) {
		return true;
	}

	@Override
	public boolean isNoop() {
		// Only a single upstream connection is inspected; with zero or several connections the
		// base rule applies.
		if(getInputPin().getConnections().size() == 1) {
			// If timer connected, then a no-op
			ISignalSource src = getInputPin().getConnectedSources().iterator().next();
			if (src instanceof Timer) {
				return true;
			} else if (src instanceof CustomCtrl) {
				CustomCtrl custom = (CustomCtrl) src;
				if(custom.getTripValues().size() == 1) {
					if (custom.getInputPin().getConnections().size() == 1) {
						ISignalSource bangSrc = custom.getInputPin().getConnectedSources().iterator().next();
						if (bangSrc instanceof Clock)
							return true;
					}
				}
				
			} else if (src instanceof LatchCtrl) {
				return true;
			}
		}
		
		return super.isNoop();
	}

	@Override
	@SneakyThrows
	public Object clone() {
		LatchCtrl clone = (LatchCtrl) super.clone();
		// Each pin is rebuilt for the copy with the copy as owner, so the clone no longer holds
		// this control's pin objects.
		clone.d_inPin = (IInPin) d_inPin.clone(clone);
		clone.d_outPin = (LogicOutPin) d_outPin.clone(clone);
		return clone;
	}

	@Override
	public boolean equals(Object o) {
		if(!(o instanceof LatchCtrl)) {
			return false;
		}
		
		LatchCtrl op = (LatchCtrl) o;
		// The output pin is left out of equality, which matches hashCode below.
		if(super.equals(o) && d_inPin.equals(op.d_inPin)) {
			return true;
		}
		
		return false;
	}

	@Override
	public int hashCode() {
		return super.hashCode() + 210174 + d_inPin.hashCode();
	}

	@Override
	public IInPin getInputPin() {
		return d_inPin;
	}

	@Override
	public List<? extends IOutPin> getOutputPins() {
		return Arrays.asList(d_outPin);
	}
}
