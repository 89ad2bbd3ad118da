/*
 * Base for comparison devices with one double-valued input pin, one logic output pin and a cutoff
 * n that carries a unit. The constructor builds an anonymous input pin whose unit callbacks
 * rewrite n on whichever op the pin is attached to. Both callbacks go through setN, so changedEvt
 * fires. clone gives each copy its own pins bound to the copy, and equals and hashCode combine the
 * name, input pin and n.
 */
package eltabex.domain.controls;

import java.util.Arrays;
import java.util.List;

import lombok.SneakyThrows;

import org.jscience.physics.units.Unit;

import eltabex.domain.signals.AOneDoubleInPin;
import eltabex.domain.signals.IInPin;
import eltabex.domain.signals.IOutPin;
import eltabex.domain.signals.LogicOutPin;

import melvotra.units.UnitDouble;

/**
 * Abstract comparison device for double values.
 */
public abstract class ADblCompareOp
    extends AControl
{
    static final long serialVersionUID = 1L;

    /** Input pin. */
    private IInPin d_inPin;

    /** Device comparison cutoff value 'n'. */
    private UnitDouble d_n;

    /** Output pin. */
    private IOutPin d_outPin;

    /**
     * Constructor.
     *
     * @param n    'n' value.
     */
    public ADblCompareOp(UnitDouble n) {
        d_n = n;
        d_inPin = new AOneDoubleInPin(this) {
            static final long serialVersionUID = 8732835046670516414L;
            public void updateInputUnit(Unit newUnit) {
                // The owner is taken from the sink, which clone(ISignalSink) sets to the copy.
                ADblCompareOp op = (ADblCompareOp) getAttachedSink();
                op.setN(op.d_n.reinterpret(newUnit));
            }
            protected void changeInputUnit(Unit unit) {
                ADblCompareOp op = (ADblCompareOp) getAttachedSink();
                // Keeps the bare number and only swaps its unit, so a cutoff of 5 stays 5 in the
                // new unit; updateInputUnit instead passes n through reinterpret.
                op.setN(new UnitDouble(op.d_n.getValueNoUnit(), unit));
            }
        };
        d_outPin = new LogicOutPin(this);
    }

    // Object

    @SneakyThrows
    public Object clone() {
        ADblCompareOp clone = (ADblCompareOp) super.clone();
        // Each pin is cloned with the copy as its owner, so the copy gets pins of its own that
        // report to it.
        clone.d_inPin = (IInPin) d_inPin.clone(clone);
        clone.d_outPin = (IOutPin) d_outPin.clone(clone);
        return clone;
    }

    public boolean equals(Object obj) {
        if (!(obj instanceof ADblCompareOp))
            return false;
        ADblCompareOp op = (ADblCompareOp) obj;
        if (super.equals(obj) &&
            d_inPin.equals(op.d_inPin) &&
            d_n.equals(op.d_n)) {
            return true;
        } else {
            return false;
        }
    }

    public int hashCode() {
        return super.hashCode() + 0x2348FEF + d_inPin.hashCode() +
            d_n.hashCode();
    }

    // IControl

     public UnitDouble getN() {
        return d_n;
    }

    /**
     * Fires changedEvt on every call, even when n is unchanged.
     */
    public void setN(UnitDouble n) {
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
