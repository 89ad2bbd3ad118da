/*
 * A sprayer that also owns one logic input pin bound to itself; the pin takes part in cloning,
 * equality and dependency snapshots on top of what ASprayer handles.
 */
package eltabex.domain.devices.sprayers;

import eltabex.domain.dependencies.DepSnapshot;
import eltabex.domain.devices.ISinkDevice;
import eltabex.domain.geom.FreePointLoc;
import eltabex.domain.signals.IInPin;
import eltabex.domain.signals.OneLogicInPin;

public class Nozzle extends ASprayer implements ISinkDevice
{
	static final long serialVersionUID = 1L;

    public Nozzle( String name, SprayModel desc) {
        this( name, desc, new FreePointLoc());
    }

    public Nozzle( String name, SprayModel desc, FreePointLoc loc) {
        super( name, desc, loc);
    }

    @Override
    public Object clone() {
        try {
            Nozzle clone = (Nozzle) super.clone();
            // The copy gets a pin cloned for it instead of sharing this nozzle's pin.
            clone.d_inPin = (IInPin)d_inPin.clone( clone);
            return clone;
        } catch ( Throwable t) {
            throw sneakyThrow( t);
        }
    }

    @Override
    public IInPin getInputPin() {
        return d_inPin;
    }

    @Override
    public boolean takeDepSnapshot( DepSnapshot deps) {
        boolean result = super.takeDepSnapshot( deps);
        // The compound |= still calls deps.add even when the spray model was already recorded; the
        // result is true if either call returned true.
        result |= deps.add( this, d_inPin);
        return result;
    }

    @Override
    public boolean equals( Object obj) {
        if ( !( obj instanceof Nozzle)) {
            return false;
        } else {
            Nozzle nozzle = (Nozzle) obj;
            // Both the sprayer fields and the input pin must match.
            if ( super.equals( obj) && d_inPin.equals( nozzle.d_inPin)) {
                return true;
            } else {
                return false;
            }
        }
    }

    // rethrows any exception unchanged, checked or not
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow( Throwable thrown) throws T {
        throw (T) thrown;
    }

    private IInPin d_inPin = new OneLogicInPin( this);
}
