/*
 * Base for comparison devices with a single integer input pin, one logic output pin and a plain
 * int cutoff n with no unit, so no unit callbacks are needed. clone rebinds both pins to the copy.
 * equals and hashCode cover the name, input pin and n, but not the output pin.
 */
package eltabex.domain.controls;

import java.util.Arrays;
import java.util.List;

import lombok.SneakyThrows;

import eltabex.domain.signals.IInPin;
import eltabex.domain.signals.IOutPin;
import eltabex.domain.signals.LogicOutPin;
import eltabex.domain.signals.OneIntInPin;

/**
 * Abstract comparison device for integer values.
 */
public abstract class AIntCompareOp
    extends AControl
{
    static final long serialVersionUID = 1L;

    /** Input pin. */
    private IInPin d_inPin;

    /** Device comparison cutoff value 'n'. */
    private int d_n;

    /** Output pin. */
    private IOutPin d_outPin;

    /**
     * Constructor.
     *
     * @param n    'n' value.
     */
    public AIntCompareOp(int n) {
        d_n = n;
        d_inPin = new OneIntInPin(this);
        d_outPin = new LogicOutPin(this);
    }

    // Object

    @SneakyThrows
    public Object clone() {
        AIntCompareOp clone = (AIntCompareOp) super.clone();
        // Cloning each pin with the copy as owner gives the copy pins of its own rather than ones
        // tied to this op.
        clone.d_inPin = (IInPin) d_inPin.clone(clone);
        clone.d_outPin = (IOutPin) d_outPin.clone(clone);
        return clone;
    }

    public boolean equals(Object obj) {
        if (!(obj instanceof AIntCompareOp))
            return false;
        AIntCompareOp op = (AIntCompareOp) obj;
        if (super.equals(obj) &&
            d_inPin.equals(op.d_inPin) &&
            d_n == op.d_n) {
            return true;
        } else {
            return false;
        }
    }

    public int hashCode() {
        // Sums the same fields that equals compares, so equal ops hash alike; int overflow just
        // wraps.
        return super.hashCode() + 0x93FEEAD + d_inPin.hashCode() + d_n;
    }

    // IControl

     public int getN() {
        return d_n;
    }

    public void setN(int n) {
        d_n = n;
        changedEvt();
    }

    public List< ? extends IOutPin> getOutputPins() {
        return Arrays.asList(new IOutPin[] { d_outPin });
    }

    public IInPin getInputPin() {
        return d_inPin;
    }
}
