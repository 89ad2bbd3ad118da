package eltabex.domain.controls;

import java.util.Arrays;
import java.util.List;

import lombok.SneakyThrows;

import eltabex.Intl;
import eltabex.domain.signals.IInPin;
import eltabex.domain.signals.IOutPin;
import eltabex.domain.signals.IntOutPin;
import eltabex.domain.signals.MultiLogicInPin;

/**
 * A simple control that sums all its (logic) inputs.
 * Internally, multiple logic inputs are grouped together so 
 * this is connected once to a device or control.
 * <p>
 * The output is an int (0 for no input, else 1 onwards).
 */
public class SumOp extends AControl {
	static final long serialVersionUID = 0x1;
	
	/** Out pin. */
	private IOutPin d_outPin;
	/** In pin. */
	private IInPin d_inPin;

	/**
	 * Constructor.
	 */
	public SumOp() {
		// Using Integer.MAX_VALUE as the limit leaves the number of logic inputs effectively
		// unbounded.
		d_inPin = new MultiLogicInPin(this, Integer.MAX_VALUE);
		d_outPin = new IntOutPin(this);
	}

	/**
	 * @return	"Sum"
	 */
	@Override
	protected String getDefaultName() {
		return Intl.__("sum");
	}

	@Override
	@SneakyThrows
	public Object clone() {
		SumOp clone = (SumOp) super.clone();
		// Pins are cloned against the clone so they belong to the new control, not this one.
		clone.d_inPin = (IInPin) d_inPin.clone(clone);
		clone.d_outPin = (IOutPin) d_outPin.clone(clone);
		return clone;
	}
	
	@Override
	public boolean equals(Object o) {
		if(!(o instanceof SumOp)) {
			return false;
		}
		
		SumOp op = (SumOp) o;
		// The output pin is left out of equality and hashing; only base state and the input pin
		// count.
		if(super.equals(o) && d_inPin.equals(op.d_inPin)) {
			return true;
		}
		
		return false;
	}
	
	@Override
	public int hashCode() {
		return super.hashCode() + 19412815 + d_inPin.hashCode();
	}

	@Override
	public List<? extends IOutPin> getOutputPins() {
		return Arrays.asList(d_outPin);
	}

	@Override
	public IInPin getInputPin() {
		return d_inPin;
	}
}
