/*
 * Named control that passes one logic input to one logic output. It reports itself a no-op and
 * asks Util whether its input latches. When renamed, it also renames the control feeding its
 * input, so the two names stay in step. clone gives the copy its own pins, and equality rests on
 * the name and input pin.
 */
package eltabex.domain.controls;

import java.util.Arrays;
import java.util.List;

import lombok.SneakyThrows;

import eltabex.Intl;
import eltabex.domain.INamed;
import eltabex.domain.signals.IInPin;
import eltabex.domain.signals.ILatchable;
import eltabex.domain.signals.ILogicOutPin;
import eltabex.domain.signals.IOutPin;
import eltabex.domain.signals.ISignalSource;
import eltabex.domain.signals.LogicOutPin;
import eltabex.domain.signals.OneLogicInPin;

import melvotra.util.CompositeTask;
import melvotra.util.Task;

/**
 * Control signal bridge / wire.
 */
public class ControlBridge
    extends AControl
    implements INamed, ILatchable
{
    static final long serialVersionUID = 1L;

    /** Input pin. */
    private IInPin d_inPin = new OneLogicInPin(this);

    /** Output pin. */
    private IOutPin d_outPin = new LogicOutPin(this);

    /**
     * Constructor.
     */
    public ControlBridge(String name) {
        super(name);
    }

    //
    // AControl
    //
    
    protected String getDefaultName() { return Intl.__("bridge"); }

    //
    // ILatchable
    //

    public boolean latches(ILogicOutPin pin) {
        // The pin argument is not consulted; the answer depends only on what is wired to this
        // bridge's input.
        return Util.inputLatches(d_inPin);
    }

    //
    // IControl
    //

    public List< ? extends IOutPin> getOutputPins() {
        return Arrays.asList(new IOutPin[] { d_outPin });
    }

    public IInPin getInputPin() {
        return d_inPin;
    }

    // Object

    @SneakyThrows
    public Object clone() {
        ControlBridge clone = (ControlBridge) super.clone();
        clone.d_inPin = (IInPin) d_inPin.clone(clone);
        clone.d_outPin = (IOutPin) d_outPin.clone(clone);
        return clone;
    }

    public boolean equals(Object obj) {
        if (obj == this)
            return true;
        if (!(obj instanceof ControlBridge))
            return false;
        ControlBridge op = (ControlBridge) obj;
        if (super.equals(obj) && d_inPin.equals(op.d_inPin)) {
            return true;
        } else {
            return false;
        }
    }

    public int hashCode() {
        return super.hashCode() + 0x92938FA + d_inPin.hashCode();
    }

    // IDirectDependent

    public boolean isNoop() {
        // Always a no-op, whatever is wired to the input, unlike AControl, which counts valid
        // inputs.
        return true;
    }

    //
    // IDomainObject
    //

    public Task taskSetName(String name) {
        // Also renames the control feeding this bridge, if there is one.
        ISignalSource src = !d_inPin.getConnections().isEmpty() ?
            d_inPin.getConnectedSources().iterator().next()
            : null;
        // Only the first connected source is looked at; with no connections src is null, null
        // instanceof fails, and just this bridge is renamed.
        if (src instanceof IControl) {
            // Both renames go into one CompositeTask on this bridge's domain, so they are returned
            // as a single task.
            CompositeTask ct = new CompositeTask(getDomain());
            ct.addTask(super.taskSetName(name));
            ct.addTask(((IControl) src).taskSetName(name));
            return ct;
        } else {
            return super.taskSetName(name);
        }
    }
}
