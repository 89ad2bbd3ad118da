/*
 * Logic delay control holding a UnitDouble delay between one logic input and one logic output. The
 * delay is part of equality and hashing, along with the base state and the input pin, and a zero
 * delay makes the control a no-op. setTimeDelay fires changedEvt after storing the new value,
 * while the constructor does not.
 */
package eltabex.domain.controls;

import java.util.Arrays;
import java.util.List;

import lombok.SneakyThrows;

import org.jscience.physics.units.SI;

import eltabex.Intl;
import eltabex.domain.signals.IInPin;
import eltabex.domain.signals.ILatchable;
import eltabex.domain.signals.ILogicOutPin;
import eltabex.domain.signals.IOutPin;
import eltabex.domain.signals.LogicOutPin;
import eltabex.domain.signals.OneLogicInPin;

import melvotra.units.UnitDouble;

/**
 * A control that delays the switching of the signal of the input.
 * <p>
 * The input is a logic pin and the output also a logic pin.
 */
public class TimeDelayCtrl extends AControl implements ILatchable {
static final long serialVersionUID = 0x1;
	
	/** The time delay. */
	private UnitDouble d_timeDelay;
	/** Input pin. */
	private IInPin d_inPin;
	/** Output pin. */
	private IOutPin d_outPin;
	
	/**
	 * Constructor.
	 * 
	 * @param timeDelay	The time delay
	 */
	public TimeDelayCtrl(UnitDouble timeDelay) {
		// The delay must be non-null, because equals, hashCode and isNoop dereference it without a
		// check.
		d_timeDelay = timeDelay;
		d_inPin = new OneLogicInPin(this);
		d_outPin = new LogicOutPin(this);
	}

	@Override
	protected String getDefaultName() {
		return Intl.__("tdelay");
	}

	public boolean latches(ILogicOutPin out) {
		// Returns false for any pin, unlike LatchCtrl.
		return false;
	}

	@SneakyThrows
	public Object clone() {
		TimeDelayCtrl clone = (TimeDelayCtrl) super.clone();
		clone.d_inPin = (IInPin) d_inPin.clone(clone);
		clone.d_outPin = (IOutPin) d_outPin.clone(clone);
		return clone;
	}

	public boolean equals(Object o) {
		if(!(o instanceof TimeDelayCtrl)) {
			return false;
		}
		
		TimeDelayCtrl ctrl = (TimeDelayCtrl) o;
		if(super.equals(o) && d_timeDelay.equals(ctrl.d_timeDelay)
				&& d_inPin.equals(ctrl.d_inPin)) {
			return true;
		}
		
		return false;
	}

	public int hashCode() {
		return super.hashCode() + 141726698 + d_inPin.hashCode() + 
			   d_timeDelay.hashCode();
	}
	
	public boolean isNoop() {
		// The delay is read in seconds: 0 s returns true whatever the base says, while 5 s returns
		// AControl's isNoop result.
		if (d_timeDelay.getValue(SI.SECOND) != 0.0 && !super.isNoop())
			return false;
		else 
			return true;
	}

	public IInPin getInputPin() {
		return d_inPin;
	}

	public List<? extends IOutPin> getOutputPins() {
		return Arrays.asList(d_outPin);
	}
	
	public void setTimeDelay(UnitDouble timeDelay) {
		d_timeDelay = timeDelay;
		// Called after the assignment, so whatever changedEvt triggers already sees the new value.
		changedEvt();
	}
	
	public UnitDouble getTimeDelay() {
		return d_timeDelay;
	}
}
