/*
 * Logic inverter control with one logic input and one logic output, named by the Intl "invert"
 * key. It never latches, gives a clone its own pins, and bases equality and hashing on the base
 * state plus its input pin.
 */
package eltabex.domain.controls;

import java.util.Arrays;
import java.util.List;

import lombok.SneakyThrows;

import eltabex.Intl;
import eltabex.domain.signals.IInPin;
import eltabex.domain.signals.ILatchable;
import eltabex.domain.signals.ILogicOutPin;
import eltabex.domain.signals.IOutPin;
import eltabex.domain.signals.LogicOutPin;
import eltabex.domain.signals.OneLogicInPin;

/**
 * A 'not' operator. This has 1 input and 1 output.
 * <p>
 * Essentially trivial, it rides on the logic pin system.
 */
public class NotOp extends AControl implements ILatchable {
	static final long serialVersionUID = 0x1;
	
	/** Our input. */
	private IInPin d_inPin;
	/** Our output. */
	private IOutPin d_outPin;	
	
	public NotOp() {
		d_inPin = new OneLogicInPin(this);
		d_outPin = new LogicOutPin(this);
	}

	protected String getDefaultName() {
		return Intl.__("invert");
	}

	public boolean latches(ILogicOutPin out) {
		// Returns false for whichever pin is asked about.
		return false;
	}
	
	public List<? extends IOutPin> getOutputPins() {
		return Arrays.asList(d_outPin);
	}


	public IInPin getInputPin() {
		return d_inPin;
	}


	@SneakyThrows
	public Object clone() {
		NotOp clone = (NotOp) super.clone();
		// Each pin is cloned with the new control as owner, so the copy no longer refers to this
		// control's pins.
		clone.d_inPin = (IInPin) d_inPin.clone(clone);
		clone.d_outPin = (IOutPin) d_outPin.clone(clone);
		return clone;
	}

	public boolean equals(Object o) {
		if(!(o instanceof NotOp)) {
			return false;
		}
		
		NotOp op = (NotOp) o;
		if(super.equals(o) && d_inPin.equals(op.d_inPin)) {
			return true;
		}
		
		return false;
	}
	public int hashCode() {
		return super.hashCode() + 5517967 + d_inPin.hashCode();
	}

}
