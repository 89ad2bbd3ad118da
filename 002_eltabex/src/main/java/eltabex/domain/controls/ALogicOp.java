/*
 * Base for multi-input logic devices: the input pin is a MultiLogicInPin and the single output is
 * a LogicOutPin, both owned by this op. clone rebinds both pins to the copy, and equality rests on
 * the name and input pin only.
 */
package eltabex.domain.controls;

import java.util.Arrays;
import java.util.List;

import lombok.SneakyThrows;

import eltabex.domain.signals.IInPin;
import eltabex.domain.signals.IOutPin;
import eltabex.domain.signals.LogicOutPin;
import eltabex.domain.signals.MultiLogicInPin;

/**
 * Abstract multi-input logic device.
 */
public abstract class ALogicOp
    extends AControl
{
    static final long serialVersionUID = 1L;

    /** Input pin(s). */
    private IInPin d_inPin = new MultiLogicInPin(this, Integer.MAX_VALUE);

    /** Output pin. */
    private IOutPin d_outPin;

    /**
     * Constructor.
     */
    public ALogicOp() {
        d_outPin = new LogicOutPin(this);
    }

    // Object

    @SneakyThrows
    public Object clone() {
        ALogicOp clone = (ALogicOp) super.clone();
        // The pins are cloned with the copy as owner, so the copy's pins belong to the copy rather
        // than to this op.
        clone.d_inPin = (IInPin) d_inPin.clone(clone);
        clone.d_outPin = (IOutPin) d_outPin.clone(clone);
        return clone;
    }

    public boolean equals(Object obj) {
        if (!(obj instanceof ALogicOp))
            return false;
        ALogicOp op = (ALogicOp) obj;
        if (super.equals(obj) &&
            d_inPin.equals(op.d_inPin)) {
            return true;
        } else {
            return false;
        }
    }

    public int hashCode() {
        return super.hashCode() + 0x993F + d_inPin.hashCode();
    }

    // IControl

    public IInPin getInputPin() {
        return d_inPin;
    }

    /**
     * Returns a fixed-size one-element list; callers cannot add or remove pins through it.
     */
    public List< ? extends IOutPin> getOutputPins() {
        return Arrays.asList(new IOutPin[] { d_outPin });
    }
}
